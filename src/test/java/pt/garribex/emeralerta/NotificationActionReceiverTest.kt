/*
 * Robolectric tests that fire the PendingIntents of notification action buttons as the system
 * would, and check that each tap dismisses the notification and POSTs the expected answer to the
 * local server.
 */
package pt.garribex.emeralerta

import android.app.NotificationManager
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationActionReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = apiComSessao()
    private val notificacoes = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun fechar() = api.close()

    /** Toca no botão [botao] da notificação da ocorrência, como o sistema o entrega. */
    private fun tocar(id: String, botao: Int): String? {
        // send() delivers the broadcast, and idling the main looper runs the receiver before the
        // removal is checked.
        notificacoes.getNotification(AlarmeNotificador.idNotificacao(id)).actions[botao].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notificacoes.getNotification(AlarmeNotificador.idNotificacao(id)))
        // Null when nothing arrives within five seconds.
        return api.recebidos.poll(5, TimeUnit.SECONDS)
            ?.also { assertEquals("/ocorrencias/$id/resposta", it.caminho) }?.corpo
    }

    @Test
    fun botoesRespondemAApi() {
        AlarmeNotificador.mostrar(app, "42", "Incêndio", "Braga", "", "#E5342F", false)
        assertEquals("""{"resposta":"vou","eta_minutos":10}""", tocar("42", 0))

        // A message's first button replies vou with no ETA, and its second button replies
        // nao_posso.
        AlarmeNotificador.mostrarMensagem(app, "43", "Reunião", "Às 21h")
        assertEquals("""{"resposta":"vou"}""", tocar("43", 0))

        AlarmeNotificador.mostrarMensagem(app, "44", "Reunião", "Às 21h")
        assertEquals("""{"resposta":"nao_posso"}""", tocar("44", 1))

        // A test alarm's button removes the notification but sends nothing.
        AlarmeNotificador.mostrar(app, "teste-1", "Verificação", "", "", "#D9A635", true)
        assertNull(tocar("teste-1", 0))
    }
}
