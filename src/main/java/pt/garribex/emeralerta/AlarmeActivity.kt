package pt.garribex.emeralerta

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.PaintDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.format.DateFormat
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.util.Date

import org.json.JSONObject

/**
 * Ecrã de alarme em tela cheia. Mostra sobre o ecrã bloqueado, toca/vibra até se
 * responder ou silenciar, e permite responder «Vou» (com ETA) ou «Não posso».
 *
 * Se chegar outra ocorrência enquanto esta está aberta, re-usa a mesma Activity
 * (onNewIntent), muda o conteúdo e o fundo conforme o teste/real e volta a tocar
 * se o som estava parado.
 */
class AlarmeActivity : AppCompatActivity() {

    private var leitorSom: MediaPlayer? = null
    private var vibrador: Vibrator? = null
    private lateinit var ocorrenciaId: String
    /**
     * The default matches the 10-minute button, so one button is highlighted from the start.
     */
    private var etaEscolhido = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configurarJanelaSobreEcraBloqueado()
        setContentView(R.layout.activity_alarme)

        mostrarOcorrencia(intent)
        configurarBotoesEta()

        findViewById<Button>(R.id.botaoVou).setOnClickListener { responder("vou") }
        findViewById<Button>(R.id.botaoNaoPosso).setOnClickListener { responder("nao_posso") }
        findViewById<Button>(R.id.botaoSilenciar).setOnClickListener {
            pararAlarme()
            (it as Button).apply {
                text = "Silenciado"
                isEnabled = false
                alpha = 0.7f
            }
        }

        // The receiver is not exported, so only this app's broadcasts reach it. It is unregistered
        // in onDestroy.
        ContextCompat.registerReceiver(
            this, recetorCancelamento,
            IntentFilter(AlarmeNotificador.ACAO_CANCELAR),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        tocarAlarme()
    }

    override fun onNewIntent(novo: Intent) {
        super.onNewIntent(novo)
        // Outra ocorrência enquanto a anterior ainda está aberta: mostra a nova e volta a
        // tocar se o som tinha sido parado.
        val novoId = novo.getStringExtra(AlarmeNotificador.EXTRA_OCORRENCIA_ID) ?: return
        // A repeat delivery of the occurrence already on screen changes nothing, so a silenced
        // alarm stays silent and the button stays disabled.
        if (novoId == ocorrenciaId) return
        // Later getIntent() calls see the current occurrence, not the first one.
        setIntent(novo)
        mostrarOcorrencia(novo)
        // Repõe o botão de silêncio (a ocorrência anterior pode ter sido silenciada).
        findViewById<Button>(R.id.botaoSilenciar).apply {
            text = "Silenciar"
            isEnabled = true
            alpha = 1f
        }
        // A null player means the alarm was silenced or the player failed to start, so a new
        // occurrence always gets another attempt at sound.
        if (leitorSom == null) tocarAlarme()
    }

    // --- Conteúdo: texto, descrição, localidade, hora ----------------------------------------

    /**
     * Preenche o cartão a partir do intent — usado no arranque e em re-uso da Activity para
     * outra ocorrência. Os textos vivem em [pintarTexto]; a palette vive em [pintarCores].
     */
    private fun mostrarOcorrencia(origem: Intent) {
        ocorrenciaId = origem.getStringExtra(AlarmeNotificador.EXTRA_OCORRENCIA_ID) ?: ""
        val teste = origem.getBooleanExtra(AlarmeNotificador.EXTRA_TESTE, false)
        val tipo = origem.getStringExtra(AlarmeNotificador.EXTRA_TIPO).orEmpty()
        val titulo = origem.getStringExtra(AlarmeNotificador.EXTRA_TITULO).orEmpty()
        val localidade = origem.getStringExtra(AlarmeNotificador.EXTRA_LOCALIDADE).orEmpty()

        pintarTexto(tipo, titulo, localidade, teste)
        pintarCores(teste)
    }

    private fun pintarTexto(tipo: String, titulo: String, localidade: String, teste: Boolean) {
        // The fallback order is tipo, then titulo, then "Ocorrência".
        val tipoMostrado = tipo.ifBlank { titulo.ifBlank { "Ocorrência" } }
        findViewById<TextView>(R.id.textoCabecalho).text =
            if (teste) "Teste · não é real" else "Alarme"

        findViewById<TextView>(R.id.textoTipo).text = tipoMostrado

        // A descrição só aparece se trouxer informação nova; senão some para não repetir o tipo.
        findViewById<TextView>(R.id.textoDescricao).apply {
            // When tipo is blank, tipoMostrado is titulo itself, so the description hides.
            val mostrar = titulo.isNotBlank() && !titulo.equals(tipoMostrado, ignoreCase = true)
            text = if (mostrar) titulo else ""
            visibility = if (mostrar) View.VISIBLE else View.GONE
        }

        findViewById<TextView>(R.id.textoLocalidade).apply {
            text = localidade
            visibility = if (localidade.isBlank()) View.GONE else View.VISIBLE
        }

        findViewById<TextView>(R.id.textoHora).text =
            DateFormat.format("HH:mm", Date())
    }

    // --- Palette: tudo o que muda consoante o teste/ real ---------------------------------

    /**
     * Aplica a palette da ocorrência atual ao ecrã inteiro: fundo do campo, faixa de
     * alarme, cor de todo o texto e barra de estado.
     */
    private fun pintarCores(teste: Boolean) {
        val campo = ContextCompat.getColor(
            this, if (teste) R.color.ea_amarelo_refletor else R.color.ea_vermelho_sinal
        )
        val faixa = ContextCompat.getColor(
            this, if (teste) R.color.ea_ardosia_900 else R.color.ea_vermelho_fundo
        )
        // texto: amarelo usa tinta escura; vermelho usa branco.
        val texto = ContextCompat.getColor(
            this, if (teste) R.color.ea_ardosia_900 else android.R.color.white
        )

        // Fundos: o campo, e a barra de estado a combinar.
        findViewById<LinearLayout>(R.id.campoAlarme).setBackgroundColor(campo)
        window.statusBarColor = campo

        // Ícones escuros na status bar só faz sentido com fundo claro (amarelo).
        window.decorView.systemUiVisibility =
            if (teste) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0

        // Todo o texto acompanha o fundo, incluindo os ícones dos textos.
        val cor = ColorStateList.valueOf(texto)
        listOf(
            R.id.textoCabecalho, R.id.textoTipo, R.id.textoDescricao,
            R.id.textoLocalidade, R.id.textoHora,
        ).forEach { id ->
            findViewById<TextView>(id).apply {
                setTextColor(texto)
                compoundDrawableTintList = cor
            }
        }
        findViewById<Button>(R.id.botaoSilenciar).apply {
            setTextColor(texto)
            compoundDrawableTintList = cor
        }

        // Faixa de alarme: riscas diagonais nas cores do campo e da faixa.
        findViewById<View>(R.id.faixaChevron).background = pintarChevrons(campo, faixa)
    }

    /**
     * Riscas diagonais desenhadas num PaintDrawable com um shader de gradiente em modo
     * REPEAT — o quadrado de 24dp tem duas metades sólidas e, repetido em mosaico,
     * produz riscas diagonais.
     */
    private fun pintarChevrons(cor1: Int, cor2: Int): PaintDrawable {
        // This is 24dp in pixels, e.g. 66px at density 2.75. The gradient runs along the square's
        // diagonal with a hard switch at 0.5, so each stripe is half of a 24√2 ≈ 34dp period.
        val tamanho = 24f * resources.displayMetrics.density
        val quadro = PaintDrawable()
        quadro.paint.shader = LinearGradient(
            0f, 0f, tamanho, tamanho,
            intArrayOf(cor1, cor1, cor2, cor2),
            floatArrayOf(0f, 0.5f, 0.5f, 1f),
            Shader.TileMode.REPEAT,
        )
        return quadro
    }

    // --- Janela -----------------------------------------------------------------------------

    private fun configurarJanelaSobreEcraBloqueado() {
        // The Activity methods and the deprecated window flags ask for the same lock screen
        // behaviour. requestDismissKeyguard may still prompt for unlock on a secure keyguard.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
            .requestDismissKeyguard(this, null)
    }

    // --- ETA ---------------------------------------------------------------------------------

    /** Liga os quatro botões de ETA (5/10/15/20+ min). */
    private fun configurarBotoesEta() {
        val etaPorBotao = mapOf(
            5 to R.id.botaoEta5,
            10 to R.id.botaoEta10,
            15 to R.id.botaoEta15,
            20 to R.id.botaoEta20,
        )
        val botaoVou = findViewById<Button>(R.id.botaoVou)

        etaPorBotao.forEach { (minutos, id) ->
            findViewById<Button>(id).setOnClickListener {
                etaEscolhido = minutos
                // Recarrega a UI: destaca o selecionado e atualiza o label do «Vou».
                onEtaEscolhidoMudou(etaPorBotao, botaoVou)
            }
        }
        // Estado inicial após liga-los a todos.
        onEtaEscolhidoMudou(etaPorBotao, botaoVou)
    }

    /** Reflete a nova seleção de ETA na UI, atualizando os botões de escolha. */
    private fun onEtaEscolhidoMudou(etaPorBotao: Map<Int, Int>, botaoVou: Button) {
        etaPorBotao.forEach { (minutos, id) ->
            findViewById<Button>(id).isSelected = minutos == etaEscolhido
        }
        // 20 is shown as "20+", but the body sends eta_minutos as 20.
        botaoVou.text = "Vou · ${if (etaEscolhido >= 20) "20+" else etaEscolhido.toString()} min"
    }

    // --- Resposta ----------------------------------------------------------------------------

    /**
     * Envia a resposta do bombeiro para a API; ocorrências de teste nunca chegam à rede.
     * Encerra o alerta localmente.
     */
    private fun responder(resposta: String) {
        val corpo = if (resposta == "vou") {
            JSONObject().put("resposta", "vou").put("eta_minutos", etaEscolhido)
        } else {
            JSONObject().put("resposta", "nao_posso")
        }

        // Test occurrences are recognised by the "teste-" id prefix, not by the "teste" extra. The
        // local notification is still cancelled for them.
        if (!ocorrenciaId.startsWith("teste-")) {
            ApiCliente.postAssincrono(this, "/ocorrencias/$ocorrenciaId/resposta", corpo)
        }
        // The notification is cancelled and the sound stopped before finish(). pararAlarme runs
        // again in onDestroy.
        AlarmeNotificador.cancelar(this, ocorrenciaId)
        pararAlarme()
        finish()
    }

    // --- Som e vibração ----------------------------------------------------------------------

    private fun tocarAlarme() {
        // If any step throws, the player is released, leitorSom is never assigned and stays null,
        // and vibration below still starts.
        var leitor: MediaPlayer? = null
        try {
            val uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            leitor = MediaPlayer()
            leitorSom = leitor.apply {
                // Toca no canal de alarme.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(this@AlarmeActivity, uri)
                // The sound loops until pararAlarme stops it.
                isLooping = true
                prepare()
                start()
            }
        } catch (_: Exception) {
            // O alerta continua visual/vibratório se o leitor falhar.
            leitor?.release()
        }

        vibrador = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION") getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
        // Repeat index 0 loops the pattern from its start until cancel() in pararAlarme.
        vibrador?.vibrate(
            VibrationEffect.createWaveform(AlarmeNotificador.PADRAO_VIBRACAO, 0)
        )
    }

    private fun pararAlarme() {
        leitorSom?.let {
            // stop() is only valid while playing. release() always runs so the player is freed
            // either way.
            if (it.isPlaying) it.stop()
            it.release()
        }
        // Null is the "silent" state that onNewIntent checks. It also makes the second call from
        // onDestroy skip the already released player.
        leitorSom = null
        vibrador?.cancel()
    }

    // --- Cancelamento e ciclo de vida -------------------------------------------------------

    /** Recebe o pedido de cancelamento do alarme. */
    private val recetorCancelamento = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Só fecha se for MESMO a ocorrência a que esta Activity corresponde — senão um
            // cancelamento obsoleto mataria o alerta da ocorrência nova que já entrou.
            val outro = intent.getStringExtra(AlarmeNotificador.EXTRA_OCORRENCIA_ID)
            // ocorrenciaId falls back to "" rather than null, so a broadcast without an
            // "ocorrencia_id" extra never matches and never closes the screen.
            if (outro == ocorrenciaId) {
                pararAlarme()
                finish()
            }
        }
    }

    override fun onDestroy() {
        pararAlarme()
        unregisterReceiver(recetorCancelamento)
        super.onDestroy()
    }
}
