/*
 * Robolectric tests of the full-screen alarm screen, opened the way the alarm notification opens
 * it. Each test posts the notification through AlarmeNotificador, takes its full-screen intent and
 * launches AlarmeActivity with it on a locked phone. Replies are checked through the POSTs that
 * the local ApiEmerAlerta server queued, and the sound through the ShadowMediaPlayer captured when
 * the player is created. apiComSessao supplies the server and the saved session, and fechar closes
 * the server after each test.
 */
package pt.garribex.emeralerta

import android.app.NotificationManager
import android.content.Intent
import android.media.RingtoneManager
import android.os.Looper
import android.os.Vibrator
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlarmeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = apiComSessao()
    /**
     * The create listener sets this each time the activity makes a MediaPlayer, so it always
     * points at the newest player; tests read it with !! because a started alarm must have made
     * one.
     */
    private var leitor: ShadowMediaPlayer? = null

    /**
     * This runs for each test instance before any activity starts, so the shadow player knows the
     * default alarm URI (1000 ms long, no preparation delay) and can reach STARTED instead of
     * failing.
     */
    init {
        // The alarm sound is a known medium, so the player starts.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(1000, 0),
        )
        ShadowMediaPlayer.setCreateListener { _, shadow -> leitor = shadow }
    }

    @After
    fun fechar() = api.close()

    /** O intent de ecrã inteiro que a notificação do alarme leva. */
    private fun intentDoAlarme(id: String, tipo: String, titulo: String, teste: Boolean): Intent {
        // The colour #E5342F and the locality Braga are fixed; only the id, type, title and test
        // flag vary between tests.
        AlarmeNotificador.mostrar(app, id, tipo, "Braga", titulo, "#E5342F", teste)
        val alarme = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(AlarmeNotificador.idNotificacao(id))
        // savedIntent is the intent wrapped in the full-screen PendingIntent, so the activity
        // receives the same extras it would on a device.
        return shadowOf(alarme.fullScreenIntent).savedIntent
    }

    private fun abrir(id: String, tipo: String = "Incêndio", titulo: String = "Fogo em habitação", teste: Boolean = false) =
        abrirAlarme(intentDoAlarme(id, tipo, titulo, teste))

    private fun ActivityController<AlarmeActivity>.texto(id: Int) = get().findViewById<TextView>(id).text.toString()

    private fun ActivityController<AlarmeActivity>.clicar(id: Int) = get().findViewById<Button>(id).performClick()

    /**
     * Waits up to five seconds because the POST may arrive asynchronously; null means nothing
     * arrived, and otherwise the path must be this occurrence's resposta endpoint.
     */
    private fun resposta(id: String) = api.recebidos.poll(5, TimeUnit.SECONDS)
        ?.also { assertEquals("/ocorrencias/$id/resposta", it.caminho) }?.corpo

    @Test
    fun mostraAOcorrenciaNaPaletaRealOuDeTeste() {
        val real = abrir("42")
        assertEquals("Alarme", real.texto(R.id.textoCabecalho))
        assertEquals("Incêndio", real.texto(R.id.textoTipo))
        assertEquals("Fogo em habitação", real.texto(R.id.textoDescricao))
        assertEquals("Braga", real.texto(R.id.textoLocalidade))
        // The time is only matched as HH:mm, since its value depends on when the test runs.
        assertTrue(real.texto(R.id.textoHora).matches(Regex("\\d\\d:\\d\\d")))
        assertEquals(ContextCompat.getColor(app, R.color.ea_vermelho_sinal), real.get().fundo())

        // A test alarm changes the header text and uses the yellow palette instead of the red one.
        val teste = abrir("teste-1", teste = true)
        assertEquals("Teste · não é real", teste.texto(R.id.textoCabecalho))
        assertEquals(ContextCompat.getColor(app, R.color.ea_amarelo_refletor), teste.get().fundo())
    }

    @Test
    fun vouLevaOEtaEscolhidoEFecha() {
        val alarme = abrir("42")
        // The default ETA is 10 minutes. Picking 20 relabels the main button as 20+ and moves the
        // selection, and the last pick, 15, is the value the reply carries.
        assertEquals("Vou · 10 min", alarme.texto(R.id.botaoVou))
        alarme.clicar(R.id.botaoEta20)
        assertEquals("Vou · 20+ min", alarme.texto(R.id.botaoVou))
        assertTrue(alarme.get().findViewById<Button>(R.id.botaoEta20).isSelected)
        assertFalse(alarme.get().findViewById<Button>(R.id.botaoEta10).isSelected)
        alarme.clicar(R.id.botaoEta15)
        alarme.clicar(R.id.botaoVou)
        assertEquals("""{"resposta":"vou","eta_minutos":15}""", resposta("42"))
        assertTrue(alarme.get().isFinishing)

        val outro = abrir("43")
        outro.clicar(R.id.botaoNaoPosso)
        // Declining sends only the answer, with no eta_minutos, and also closes the screen.
        assertEquals("""{"resposta":"nao_posso"}""", resposta("43"))
        assertTrue(outro.get().isFinishing)
    }

    @Test
    fun silenciarParaSomEVibracaoAteOutraOcorrencia() {
        val alarme = abrir("42")
        val vibrador = shadowOf(app.getSystemService(Vibrator::class.java))
        assertEquals(ShadowMediaPlayer.State.STARTED, leitor!!.state)
        assertTrue(vibrador.isVibrating)

        // Silencing releases the player (END, not just paused), stops the vibration and then
        // disables its own button.
        alarme.clicar(R.id.botaoSilenciar)
        assertEquals(ShadowMediaPlayer.State.END, leitor!!.state)
        assertFalse(vibrador.isVibrating)
        val silenciar = alarme.get().findViewById<Button>(R.id.botaoSilenciar)
        assertEquals("Silenciado", silenciar.text.toString())
        assertFalse(silenciar.isEnabled)

        // A second alarm arriving through onNewIntent re-arms the screen: new fields, an enabled
        // Silenciar button and a new player in STARTED, which leitor now points to.
        alarme.newIntent(intentDoAlarme("43", "Acidente", "", false))
        assertEquals("Acidente", alarme.texto(R.id.textoTipo))
        assertEquals("Silenciar", silenciar.text.toString())
        assertTrue(silenciar.isEnabled)
        assertEquals(ShadowMediaPlayer.State.STARTED, leitor!!.state)
    }

    @Test
    fun somIlegivelLibertaOLeitorEVibra() {
        // An IOException registered for the alarm URI makes setting the data source fail; the
        // screen must then release the player and still vibrate.
        ShadowMediaPlayer.addException(
            DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            IOException("som ilegível"),
        )
        abrir("42")
        assertEquals(ShadowMediaPlayer.State.END, leitor!!.state)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun cancelamentoSoFechaASuaOcorrencia() {
        val alarme = abrir("42")
        // Cancelling another occurrence must leave this screen open; idling the main looper lets
        // any posted close run before the check.
        AlarmeNotificador.cancelar(app, "41")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(alarme.get().isFinishing)
        AlarmeNotificador.cancelar(app, "42")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alarme.get().isFinishing)
    }
}
