package pt.garribex.emeralerta

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Recebe a resposta do utilizador aos botões das notificações de alarme
 * ("Vou" / "Não posso"), encerra a notificação tocada e regista a resposta na
 * API. Corre em background, sem abrir a app.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val ocorrenciaId = intent.getStringExtra(AlarmeNotificador.EXTRA_OCORRENCIA_ID) ?: return
        val resposta = intent.getStringExtra(EXTRA_RESPOSTA) ?: return
        // Defaults to false, so the ETA is sent unless the button explicitly set the flag.
        val semEta = intent.getBooleanExtra(EXTRA_SEM_ETA, false)

        // Any reply other than "vou" is sent as "nao_posso".
        val corpo = if (resposta == "vou") {
            JSONObject().put("resposta", "vou").apply {
                if (!semEta) put("eta_minutos", ETA_OMISSAO)
            }
        } else {
            JSONObject().put("resposta", "nao_posso")
        }

        // Runs before the test check, so test notifications are also removed.
        AlarmeNotificador.cancelar(context, ocorrenciaId)

        // Notificações de teste não têm ocorrência na API.
        if (ocorrenciaId.startsWith("teste-")) return

        // Mantém o receiver vivo até o POST terminar.
        val pendente = goAsync()
        ApiCliente.postAssincrono(
            context,
            "/ocorrencias/$ocorrenciaId/resposta",
            corpo,
        ) {
            // aoTerminar runs on every path, so finish() is always called. Without it the
            // broadcast stays pending until the system times it out.
            pendente.finish()
        }
    }

    companion object {
        private const val ACAO_RESPOSTA =
            "pt.garribex.emeralerta.RESPOSTA_NOTIFICACAO"
        private const val EXTRA_RESPOSTA = "resposta"
        private const val EXTRA_SEM_ETA = "sem_eta"
        private const val ETA_OMISSAO = 10

        /**
         * Constrói o `PendingIntent` de um botão de resposta. O requestCode deriva
         * de `ocorrenciaId + resposta`, para cada botão ter o seu próprio intent.
         */
        fun criarPendingIntent(
            context: Context,
            ocorrenciaId: String,
            resposta: String,
            semEta: Boolean = false,
        ): PendingIntent {
            val intent = Intent(context, NotificationActionReceiver::class.java).apply {
                action = ACAO_RESPOSTA
                // Restricts delivery to this app's own receiver.
                setPackage(context.packageName)
                putExtra(AlarmeNotificador.EXTRA_OCORRENCIA_ID, ocorrenciaId)
                putExtra(EXTRA_RESPOSTA, resposta)
                putExtra(EXTRA_SEM_ETA, semEta)
            }
            return PendingIntent.getBroadcast(
                context,
                (ocorrenciaId + resposta).hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

    }
}
