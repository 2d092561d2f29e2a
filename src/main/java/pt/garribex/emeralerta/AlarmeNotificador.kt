package pt.garribex.emeralerta

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.format.DateFormat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Date

/**
 * Mostra o alarme como notificação de alta prioridade (canal "alarme_v1"),
 * em ecrã inteiro (setFullScreenIntent) e com toque na notificação para abrir
 * o ecrã do alarme.
 */
object AlarmeNotificador {

    const val CANAL_ALARME = "alarme_v1"
    // Canal "mensagens/avisos": SEM ecrã de alarme — notificação normal, som de
    // notificação (não o alarme). Para avisos como reuniões.
    private const val CANAL_MENSAGEM = "mensagem_v1"
    // Canal do botão "Diagnóstico" no backoffice: notificação visível, importância normal.
    private const val CANAL_DIAGNOSTICO = "diagnostico_v1"

    // Canal "alarme JÁ ENCERRADO": para alarmes que chegaram atrasados e já
    // tinham sido encerrados no quartel. Notificação informativa, SEM som nem
    // ecrã de alarme — só avisa que não é preciso responder.
    private const val CANAL_ENCERRADO = "encerrado_v1"
    const val ACAO_CANCELAR = "pt.garribex.emeralerta.CANCELAR_ALARME"
    const val EXTRA_OCORRENCIA_ID = "ocorrencia_id"
    const val EXTRA_TIPO = "tipo"
    const val EXTRA_LOCALIDADE = "localidade"
    const val EXTRA_TITULO = "titulo"
    const val EXTRA_COR = "cor"
    const val EXTRA_TESTE = "teste"

    // Vibração em padrão longo e insistente — alerta forte.
    val PADRAO_VIBRACAO = longArrayOf(0, 1000, 500, 1000, 500, 1000)

    fun criarCanal(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channel settings such as sound, vibration and importance are fixed once the channel
        // exists, so this early return keeps the first configuration. Changing any of them only
        // reaches devices that already have the channel if CANAL_ALARME gets a new id.
        if (nm.getNotificationChannel(CANAL_ALARME) != null) return
        // Som próprio do canal = toque de alarme do sistema.
        val som = android.media.RingtoneManager.getActualDefaultRingtoneUri(
            context, android.media.RingtoneManager.TYPE_ALARM
        ) ?: android.media.RingtoneManager.getDefaultUri(
            android.media.RingtoneManager.TYPE_ALARM
        )
        // USAGE_ALARM plays the channel sound on the alarm stream instead of the notification
        // stream.
        val attrs = android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_ALARM)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val ch = NotificationChannel(
            CANAL_ALARME,
            "Alarmes de emergência",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description =
                "Alarmes urgentes — toca mesmo com o telemóvel silencioso ou em Não Incomodar (se autorizado)."
            enableLights(true)
            lightColor = Color.RED
            enableVibration(true)
            // First value is the delay before starting, then on/off pairs: 0 delay, then 1000 on
            // and 500 off, repeated, ending on 1000 on. That is about 4 s in total.
            vibrationPattern = PADRAO_VIBRACAO
            // Contorna o "Não Incomodar" no canal (depende de o Android conceder
            // acesso a NÃO PERTURBAR).
            setBypassDnd(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setSound(
                som,
                attrs
            )
        }
        nm.createNotificationChannel(ch)
    }

    // `teste=true` → alarme de TESTE: cor amarela, subtítulo "Alarme de teste"
    // e título com "Teste:", para o distinguir de uma ocorrência a sério.
    fun mostrar(
        context: Context,
        ocorrenciaId: String,
        tipo: String,
        localidade: String,
        titulo: String,
        cor: String,
        teste: Boolean
    ) {
        // Posting to a channel that doesn't exist shows nothing on Android 8+. This call is cheap
        // after the first run because criarCanal returns early.
        criarCanal(context)

        // Toque abre o ecrã do alarme (vista rápida + Vou).
        val intent = Intent(context, AlarmeActivity::class.java).apply {
            // NEW_TASK is needed when context is not an Activity. CLEAR_TOP plus SINGLE_TOP means
            // an AlarmeActivity already on top gets this intent in onNewIntent instead of a second
            // copy being created.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OCORRENCIA_ID, ocorrenciaId)
            putExtra(EXTRA_TIPO, tipo)
            putExtra(EXTRA_LOCALIDADE, localidade)
            putExtra(EXTRA_TITULO, titulo)
            putExtra(EXTRA_COR, cor)
            putExtra(EXTRA_TESTE, teste)
        }
        // The request code is per occurrence, so each occurrence keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same occurrence arrives again.
        // FLAG_IMMUTABLE is required from Android 12.
        val pi = PendingIntent.getActivity(
            context,
            idNotificacao(ocorrenciaId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Resposta rápida DIRETA da notificação (sem abrir a app), pelo
        // NotificationActionReceiver.
        val vouPi = NotificationActionReceiver.criarPendingIntent(
            context, ocorrenciaId, "vou"
        )
        val naoPossoPi = NotificationActionReceiver.criarPendingIntent(
            context, ocorrenciaId, "nao_posso"
        )

        // Título = tipo; o título real vai em linha separada se for diferente.
        val tipoLabel = tipo.ifBlank { titulo.ifBlank { "Alarme" } }
        // Example: tipo "" and titulo "Incêndio" give tipoLabel "Incêndio" and no extra line. tipo
        // "Incêndio" with titulo "INCÊNDIO" also gives no extra line, because the comparison
        // ignores case.
        val linhaTitulo = if (titulo.isBlank() || titulo.equals(tipoLabel, true)) null else titulo
        // 24-hour local time of the device at the moment the notification is built.
        val hora = DateFormat.format("HH:mm", Date()).toString()
        // Example: "Braga" at 14:05 gives "Braga · 14:05". A blank localidade gives just "14:05".
        val loc = listOfNotNull(localidade.ifBlank { null }, hora).joinToString(" · ")
        val expandido = listOfNotNull(
            linhaTitulo,
            loc,
            "Toca para escolher o tempo de chegada."
        ).joinToString("\n")

        // The colour depends only on teste, and cor only travels in the activity intent. Ongoing
        // means the user can't swipe this away. It leaves the bar on tap (auto-cancel) or through
        // cancelar.
        val notif = NotificationCompat.Builder(context, CANAL_ALARME)
            .setSmallIcon(R.drawable.ic_stat_alarme)
            .setColor(
                ContextCompat.getColor(
                    context,
                    if (teste) R.color.ea_amarelo_refletor else R.color.ea_vermelho_sinal
                )
            )
            .setSubText(if (teste) "Alarme de teste" else "Alarme")
            .setContentTitle((if (teste) "Teste: " else "") + tipoLabel)
            .setContentText(loc)
            .setStyle(NotificationCompat.BigTextStyle().bigText(expandido))
            .setWhen(System.currentTimeMillis()).setShowWhen(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            // Ecrã inteiro com o ecrã do alarme; tocar na notificação abre o mesmo.
            .setFullScreenIntent(pi, true)
            .setContentIntent(pi)
            .addAction(R.drawable.ic_stat_alarme, "Vou (10 min)", vouPi)
            .addAction(0, "Não posso", naoPossoPi)
            .setAutoCancel(true)
            .setOngoing(true) // não se desliza
            .build()

        // Same id as the PendingIntent request code, so a repeat of the same occurrence replaces
        // the alarm already shown.
        NotificationManagerCompat.from(context)
            .notify(idNotificacao(ocorrenciaId), notif)
    }

    /**
     * Aviso NÃO-alarme (ex.: reunião): notificação normal no canal
     * `mensagem_v1` — som de notificação, sem ecrã de alarme.
     * Com botões rápidos: "Vou" (confirma presença) e "Não posso".
     */
    fun mostrarMensagem(
        context: Context,
        ocorrenciaId: String,
        titulo: String,
        corpo: String
    ) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This channel is created lazily here, and its settings are fixed on first creation like
        // the alarm channel. IMPORTANCE_HIGH gives a heads-up with the default notification sound.
        if (nm.getNotificationChannel(CANAL_MENSAGEM) == null) {
            val ch = NotificationChannel(
                CANAL_MENSAGEM,
                "Mensagens e avisos",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Avisos que não são alarme — ex.: reuniões. Som normal, sem ecrã de alarme."
                enableLights(true)
                lightColor = ContextCompat.getColor(context, R.color.ea_azul_sinaletica)
            }
            nm.createNotificationChannel(ch)
        }

        // Tocar abre a app.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Same request code as the alarm for this occurrence, but a different target activity, so
        // the two PendingIntents stay distinct.
        val pi = PendingIntent.getActivity(
            context,
            idNotificacao(ocorrenciaId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Resposta rápida direta da notificação — via
        // NotificationActionReceiver, sem abrir a app.
        val vouPi = NotificationActionReceiver.criarPendingIntent(
            context, ocorrenciaId, "vou", true
        )
        val naoPossoPi = NotificationActionReceiver.criarPendingIntent(
            context, ocorrenciaId, "nao_posso"
        )

        // Not ongoing, unlike the alarm, so the user can swipe it away.
        val notif = NotificationCompat.Builder(context, CANAL_MENSAGEM)
            .setSmallIcon(R.drawable.ic_stat_alarme)
            .setColor(ContextCompat.getColor(context, R.color.ea_azul_sinaletica))
            .setContentTitle(titulo)
            .setContentText(corpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(corpo))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .addAction(0, "Vou", vouPi)
            .addAction(0, "Não posso", naoPossoPi)
            .setAutoCancel(true)
            .build()
        // ID por ocorrência: uma nova mensagem da mesma ocorrência substitui a anterior.
        NotificationManagerCompat.from(context).notify(idNotificacao(ocorrenciaId), notif)
    }

    /**
     * Notificação do botão "Diagnóstico" do backoffice: confirma que este
     * telemóvel está a receber do servidor, sem ecrã de alarme.
     */
    fun mostrarTesteDiagnostico(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CANAL_DIAGNOSTICO) == null) {
            val ch = NotificationChannel(
                CANAL_DIAGNOSTICO,
                "Testes de ligação",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Notificações de teste enviadas pelo Diagnóstico do backoffice."
            }
            nm.createNotificationChannel(ch)
        }
        val hora = DateFormat.format("HH:mm", Date()).toString()
        val notif = NotificationCompat.Builder(context, CANAL_DIAGNOSTICO)
            .setSmallIcon(R.drawable.ic_stat_alarme)
            .setColor(ContextCompat.getColor(context, R.color.ea_ardosia_700))
            .setContentTitle("Ligação ao servidor a funcionar")
            .setContentText("Teste do Diagnóstico · $hora. Este telemóvel recebe alarmes.")
            .setAutoCancel(true)
            .build()
        // ID fixo: um botão, uma notificação (o seguinte substitui o aviso).
        NotificationManagerCompat.from(context).notify(-740386392, notif)
    }

    /**
     * Notificação informativa de "alarme já encerrado": o alarme chegou atrasado
     * e a ocorrência já tinha sido encerrada no quartel. Cancela o alarme em curso
     * e mostra, no mesmo id de notificação, um aviso SILENCIOSO e não-acionável.
     * O técnico não tem de fazer nada.
     */
    fun mostrarEncerrado(context: Context, ocorrenciaId: String, tipo: String) {
        // Derruba o alarme em curso para esta ocorrência.
        cancelar(context, ocorrenciaId)

        // IMPORTANCE_LOW posts without sound and without a heads-up.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CANAL_ENCERRADO) == null) {
            val ch = NotificationChannel(
                CANAL_ENCERRADO,
                "Alarmes já encerrados",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Alarmes que chegaram atrasados e já tinham sido encerrados no quartel. Sem som."
            }
            nm.createNotificationChannel(ch)
        }

        // There is no content intent and there are no actions, so this notification offers nothing
        // to act on.
        val notif = NotificationCompat.Builder(context, CANAL_ENCERRADO)
            .setSmallIcon(R.drawable.ic_stat_alarme)
            .setColor(ContextCompat.getColor(context, R.color.ea_ardosia_700))
            .setContentTitle("Alarme já encerrado: $tipo")
            .setContentText("Chegou atrasado e já foi encerrado no quartel. Não é preciso responder.")
            .setAutoCancel(true)
            .build()

        // The alarm was already cancelled above, so this silent notice takes over the same id. If
        // the order were reversed, cancelar would remove the notice.
        NotificationManagerCompat.from(context)
            .notify(idNotificacao(ocorrenciaId), notif)
    }

    fun cancelar(context: Context, ocorrenciaId: String) {
        // Tira EXPLICITAMENTE esta notificação da barra.
        NotificationManagerCompat.from(context).cancel(idNotificacao(ocorrenciaId))
        // Avisa os recetores da própria app de que o alarme desta ocorrência
        // foi cancelado.
        val i = Intent(ACAO_CANCELAR).apply {
            // setPackage restricts the broadcast to this app's own receivers.
            setPackage(context.packageName)
            putExtra(EXTRA_OCORRENCIA_ID, ocorrenciaId)
        }
        // Delivery is asynchronous: receivers may run after cancelar returns.
        context.sendBroadcast(i)
    }

    // ID da notificação ÚNICO por ocorrência, derivado do ocorrenciaId (mesmo
    // valor em mostrar/cancelar). hashCode do id = estável e dentro do Int.
    fun idNotificacao(ocorrenciaId: String): Int = ocorrenciaId.hashCode()
}
