/*
 * Robolectric tests of the FCM service. Each test builds a data-only RemoteMessage, hands it to
 * onMessageReceived, then checks the notification posted under the occurrence's id and the POSTs
 * the local ApiEmerAlerta server queued. The acao field picks the kind of message: absent or
 * alarme gives an alarm, mensagem a message, cancelar a removal and teste a diagnostic, while
 * anything else shows nothing. Receipts are polled without a timeout, so the service must have
 * sent them before onMessageReceived returns.
 */
package pt.garribex.emeralerta

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pt.garribex.emeralerta.stubs.ApiEmerAlerta.Pedido

@RunWith(RobolectricTestRunner::class)
class EmerAlertaMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = apiComSessao()
    private val servico = Robolectric.buildService(EmerAlertaMessagingService::class.java).create().get()
    private val notificacoes = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun fechar() = api.close()

    /**
     * Only data fields are set, so the notification shown is entirely what the service builds.
     */
    private fun push(vararg dados: Pair<String, String>) =
        servico.onMessageReceived(RemoteMessage.Builder("emeralerta").setData(mapOf(*dados)).build())

    /**
     * Null when nothing is posted under that id, as after a cancel.
     */
    private fun notificacao(id: String) = notificacoes.getNotification(AlarmeNotificador.idNotificacao(id))

    private fun titulo(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /**
     * A receipt is an empty JSON body POSTed to recebido with the session token.
     */
    private fun recebido(id: String) = Pedido("/ocorrencias/$id/recebido", SESSAO, "{}")

    /** Dois minutos antes do relógio que o serviço lê. */
    private fun haDoisMinutos() =
        Instant.ofEpochMilli(System.currentTimeMillis() - 120_000).atOffset(ZoneOffset.UTC).toString()

    @Test
    fun alarmeTocaEmEcraInteiroEConfirmaAEntrega() {
        push("ocorrencia_id" to "42", "tipo" to "Incêndio urbano", "localidade" to "Braga")
        val alarme = notificacao("42")
        assertEquals(AlarmeNotificador.CANAL_ALARME, alarme.channelId)
        assertEquals("Incêndio urbano", titulo(alarme))
        assertEquals(
            AlarmeActivity::class.java.name,
            shadowOf(alarme.fullScreenIntent).savedIntent.component!!.className,
        )
        // The default Vou action carries 10 minutes.
        assertEquals(listOf("Vou (10 min)", "Não posso"), alarme.actions.map { it.title.toString() })
        assertEquals(recebido("42"), api.recebidos.poll())

        // teste=1 prefixes the title with Teste: and still sends a receipt.
        push("acao" to "alarme", "ocorrencia_id" to "43", "tipo" to "Simulacro", "teste" to "1")
        assertEquals("Teste: Simulacro", titulo(notificacao("43")))
        assertEquals(recebido("43"), api.recebidos.poll())
    }

    @Test
    fun alarmeAtrasadoDeOcorrenciaEncerradaSoAvisa() {
        // A push sent two minutes ago makes the service ask the server for the estado. With
        // encerrada, the service only posts a notice on encerrado_v1 and sends no receipt; with
        // ativa, the alarm still rings and the receipt is sent.
        api.ocorrencias["50"] = "encerrada"
        push("ocorrencia_id" to "50", "tipo" to "Incêndio", "enviado_em" to haDoisMinutos())
        val aviso = notificacao("50")
        assertEquals("encerrado_v1", aviso.channelId)
        assertEquals("Alarme já encerrado: Incêndio", titulo(aviso))
        assertTrue(api.recebidos.isEmpty())

        api.ocorrencias["51"] = "ativa"
        push("ocorrencia_id" to "51", "tipo" to "Incêndio", "enviado_em" to haDoisMinutos())
        assertEquals(AlarmeNotificador.CANAL_ALARME, notificacao("51").channelId)
        assertEquals(recebido("51"), api.recebidos.poll())
    }

    @Test
    fun mensagemAbreAAppEConfirmaAEntrega() {
        // A blank text is replaced by a default prompt, and tapping the notification opens
        // MainActivity.
        push("acao" to "mensagem", "ocorrencia_id" to "60", "titulo" to "Reunião", "texto" to " ")
        val mensagem = notificacao("60")
        assertEquals("mensagem_v1", mensagem.channelId)
        assertEquals("Toca para responder.", mensagem.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(
            MainActivity::class.java.name,
            shadowOf(mensagem.contentIntent).savedIntent.component!!.className,
        )
        assertEquals(recebido("60"), api.recebidos.poll())
    }

    @Test
    fun cancelarTiraOAlarmeEDiagnosticoAvisa() {
        push("ocorrencia_id" to "70", "tipo" to "Incêndio")
        push("acao" to "cancelar", "ocorrencia_id" to "70")
        assertNull(notificacao("70"))

        push("acao" to "teste")
        // single() also proves that the cancelled alarm is gone and that the test action posts
        // exactly one notification.
        val diagnostico = notificacoes.allNotifications.single()
        assertEquals("diagnostico_v1", diagnostico.channelId)
        assertEquals("Ligação ao servidor a funcionar", titulo(diagnostico))
    }

    @Test
    fun semIdOuAcaoDesconhecidaNadaMostra() {
        // A push with no ocorrencia_id, or with an unknown acao, shows nothing and sends no
        // receipt.
        push("tipo" to "Incêndio")
        push("acao" to "outra", "ocorrencia_id" to "80")
        assertTrue(notificacoes.allNotifications.isEmpty())
        assertTrue(api.recebidos.isEmpty())
    }

    @Test
    fun novoTokenFcmSoSobeComSessao() {
        // The upload may arrive asynchronously, hence the five-second wait; once the session token
        // is cleared, a new FCM token is not sent.
        servico.onNewToken("fcm-novo")
        assertEquals(
            Pedido("/dispositivo/token-fcm", SESSAO, """{"token_fcm":"fcm-novo"}"""),
            api.recebidos.poll(5, TimeUnit.SECONDS),
        )
        ApiCliente.limparToken(app)
        servico.onNewToken("fcm-outro")
        assertNull(api.recebidos.poll(500, TimeUnit.MILLISECONDS))
    }
}
