package pt.garribex.emeralerta

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * Recebe o PUSH da plataforma EmerAlerta via Firebase Cloud Messaging.
 *
 * O servidor envia mensagens de DADOS:
 * - acao = "teste": mostra a notificação de teste de diagnóstico;
 * - acao = "alarme" (ou ausente): dispara a notificação de alarme da ocorrência;
 * - acao = "mensagem": mostra uma mensagem da ocorrência;
 * - acao = "cancelar": remove o alarme correspondente da barra de notificações.
 */
class EmerAlertaMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Se já há sessão na API, atualiza o token do dispositivo.
        if (ApiCliente.tokenGuardado(this) != null) {
            ApiCliente.postAssincrono(
                this,
                "/dispositivo/token-fcm",
                JSONObject().put("token_fcm", token),
            )
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val dados = remoteMessage.data
        // Checked before ocorrencia_id, so test pushes need no id.
        if (dados["acao"] == "teste") {
            AlarmeNotificador.mostrarTesteDiagnostico(this)
            return
        }
        // Every other action without an id is dropped silently.
        val ocorrenciaId = dados["ocorrencia_id"] ?: return
        when (dados["acao"]) {
            "cancelar" -> AlarmeNotificador.cancelar(this, ocorrenciaId)
            "mensagem" -> {
                // Chegada = entregue: confirma a entrega de forma síncrona.
                AlarmeNotificador.mostrarMensagem(
                    this,
                    ocorrenciaId,
                    dados["titulo"] ?: "Sirene Digital",
                    dados["texto"]?.takeIf { it.isNotBlank() } ?: "Toca para responder.",
                )
                // Blocks this callback until the POST returns or fails, which can take up to about
                // 20 s.
                ApiCliente.postSincrono(this, "/ocorrencias/$ocorrenciaId/recebido", null)
            }
            "alarme", null -> {
                // Se a mensagem chegou atrasada, confirma o estado da ocorrência na
                // API: se já não estiver ativa, mostra apenas o encerramento em vez
                // de soar o alarme.
                val notificouEncerrado =
                    if (chegouAtrasado(dados["enviado_em"]) && estadoNaoEAtiva(ocorrenciaId)) {
                        AlarmeNotificador.mostrarEncerrado(
                            this,
                            ocorrenciaId,
                            dados["tipo"]?.takeIf { it.isNotBlank() } ?: dados["titulo"] ?: "Alarme",
                        )
                        true
                    } else {
                        // Mostra o alarme ANTES do POST de entrega.
                        AlarmeNotificador.mostrar(
                            this,
                            ocorrenciaId,
                            dados["tipo"] ?: "",
                            dados["localidade"] ?: "",
                            dados["titulo"] ?: "Alarme",
                            dados["cor"] ?: "#E5342F",
                            dados["teste"] == "1",
                        )
                        false
                    }
                // Chegada = entregue: confirma a entrega de forma síncrona. Não se
                // confirma a entrega de uma notificação "Encerrado".
                if (!notificouEncerrado) {
                    ApiCliente.postSincrono(this, "/ocorrencias/$ocorrenciaId/recebido", null)
                }
            }
            else -> Log.w("EmerAlerta/FCM", "Tipo de mensagem desconhecido, ignorado: ${dados["acao"]}")
        }
    }

    /**
     * Consulta a ocorrência na API e diz se já NÃO está ativa (`estado != "ativa"`),
     * ou seja, se o alarme deve ser suprimido. Devolve `false` se a API devolver
     * `ativa`, um estado vazio ou se houver erro de rede — nesse caso mantém-se o
     * comportamento normal de tocar.
     */
    private fun estadoNaoEAtiva(ocorrenciaId: String): Boolean {
        val resposta = ApiCliente.getSincrono(this, "/ocorrencias/$ocorrenciaId", 3000)
        // optString gives "" for a missing key, so a missing estado counts as active, like a null
        // response.
        val estado = resposta?.optString("estado") ?: return false
        return estado.isNotEmpty() && estado != "ativa"
    }

    /**
     * Indica se a mensagem chegou ATRASADA (mais de 1 minuto após o envio declarado
     * pelo servidor em `enviado_em`). Um `enviado_em` ausente, vazio ou impossível
     * de interpretar conta como não atrasado.
     */
    private fun chegouAtrasado(enviadoEm: String?): Boolean {
        if (enviadoEm.isNullOrBlank()) return false
        return try {
            // The value must carry an offset. A timestamp without one fails to parse and counts as
            // not late.
            val instanteEnvio = OffsetDateTime.parse(enviadoEm).toInstant().toEpochMilli()
            // For example, sent at 12:00:00Z and received at 12:01:30Z gives 90000 ms > 60000, so
            // the message is late. A device clock behind the server gives a negative value, which
            // counts as not late.
            val atrasoMs = System.currentTimeMillis() - instanteEnvio
            atrasoMs > 60_000L
        } catch (e: Exception) {
            false
        }
    }
}
