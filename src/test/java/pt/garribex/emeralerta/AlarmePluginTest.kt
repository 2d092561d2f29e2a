/*
 * Robolectric tests that call AlarmePlugin through the real Capacitor bridge, as the web layer
 * does, and check the JSON each call resolves or rejects with. CamadaWeb boots MainActivity, and
 * every call returns the bridge's {success, data|error} reply. dados asserts success and returns
 * data, while erro asserts failure and returns the message. Settings shortcuts are checked through
 * the next activity MainActivity started, and device changes are made by registering activities in
 * the shadow package manager.
 */
package pt.garribex.emeralerta

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.widget.Button
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pt.garribex.emeralerta.stubs.ShadowFirebaseMessaging

@RunWith(RobolectricTestRunner::class)
class AlarmePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val web = CamadaWeb()
    /**
     * This is the first component InicioAutomatico tries; registering it makes the device appear
     * to have a maker autostart screen.
     */
    private val xiaomi = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")

    /**
     * On failure the whole reply becomes the assertion message, so a rejected call shows its
     * error; data is null when a call resolves without data.
     */
    private fun dados(metodo: String, opcoes: JSONObject = JSONObject()) =
        web.chamar(metodo, opcoes).also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data")

    private fun erro(metodo: String, opcoes: JSONObject = JSONObject()) =
        web.chamar(metodo, opcoes).also { assertFalse(it.getBoolean("success")) }.getJSONObject("error").getString("message")

    /**
     * Pops the oldest activity started from MainActivity, so each check consumes exactly one
     * start.
     */
    private fun aberto(): Intent = shadowOf(web.atividade).nextStartedActivity

    @Test
    fun verificarPermissoesDizOEstadoDoTelemovel() {
        val estado = dados("verificarPermissoes")
        listOf("notificacoes", "canalAlarme", "acessoNaoIncomodar", "ecraInteiro", "otimizacaoBateria")
            .forEach { assertTrue(it, estado.has(it)) }
        assertTrue(estado.getBoolean("canalAlarme"))
        // Under Robolectric none of the maker screens resolve by default, and the manufacturer
        // reads as robolectric.
        assertFalse(estado.getBoolean("inicioAutomaticoEcraProprio"))
        assertEquals("robolectric", estado.getString("fabricante"))

        shadowOf(app.packageManager).addActivityIfNotPresent(xiaomi)
        assertTrue(dados("verificarPermissoes").getBoolean("inicioAutomaticoEcraProprio"))
    }

    @Test
    fun abrirInicioAutomaticoPrefereOEcraDoFabricante() {
        // With no maker screen, the fallback opens this app's details page and ecraProprio is
        // false.
        assertFalse(dados("abrirInicioAutomatico").getBoolean("ecraProprio"))
        aberto().let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals(Uri.parse("package:pt.garribex.emeralerta"), it.data)
        }

        shadowOf(app.packageManager).addActivityIfNotPresent(xiaomi)
        assertTrue(dados("abrirInicioAutomatico").getBoolean("ecraProprio"))
        assertEquals(xiaomi, aberto().component)
    }

    @Test
    fun atalhosAbremAsDefinicoes() {
        dados("abrirDefinicoesNotificacoes")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, aberto().action)
        dados("abrirAcessoNaoIncomodar")
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, aberto().action)
        dados("abrirEcraInteiro")
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, aberto().action)

        // Where the direct request can't be opened, the optimisation list is.
        shadowOf(app).checkActivities(true)
        // With checkActivities(true), starting an intent that no activity resolves throws, so the
        // direct request fails; registering only the list intent leaves it as the one target that
        // can open.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Otimizacao" } },
        )
        dados("abrirOtimizacaoBateria")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, aberto().action)
    }

    @Test
    @Config(shadows = [ShadowFirebaseMessaging::class])
    fun obterTokenFcmComFirebase() {
        // With the shadow, getInstance needs no Firebase setup and returns a non-blank generated
        // token.
        assertTrue(dados("obterTokenFcm").getString("token").isNotBlank())
    }

    @Test
    fun obterTokenFcmSemFirebaseRejeita() {
        // Without the shadow, Firebase is not configured in tests, so the call is rejected.
        assertTrue(erro("obterTokenFcm").startsWith("Firebase ainda não está configurado"))
    }

    @Test
    fun tokenDaApiServeAsChamadasNativasAteSerLimpo() {
        apiComSessao().use { api ->
            val servico = Robolectric.buildService(EmerAlertaMessagingService::class.java).create().get()
            // A blank token and an absent token both reject with the same message.
            assertEquals("token em falta.", erro("guardarTokenApi", JSONObject().put("token", " ")))
            assertEquals("token em falta.", erro("guardarTokenApi"))

            dados("guardarTokenApi", JSONObject().put("token", "abc"))
            // onNewToken uploads using the saved API token, so the server sees abc as the Bearer
            // token. After limparTokenApi, a new FCM token sends nothing within half a second.
            servico.onNewToken("fcm-1")
            assertEquals("abc", api.recebidos.poll(5, TimeUnit.SECONDS).token)

            dados("limparTokenApi")
            servico.onNewToken("fcm-2")
            assertNull(api.recebidos.poll(500, TimeUnit.MILLISECONDS))
        }
    }

    @Test
    fun testarAlarmeAbreOEcraDeTesteQueNadaEnvia() = apiComSessao().use { api ->
        dados("testarAlarme")
        val alarme = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Teste: Verificação do alarme", alarme.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Alarme de teste", alarme.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        val ecra = abrirAlarme(shadowOf(alarme.fullScreenIntent).savedIntent).get()
        assertEquals(ContextCompat.getColor(app, R.color.ea_amarelo_refletor), ecra.fundo())
        ecra.findViewById<Button>(R.id.botaoVou).performClick()
        assertTrue(ecra.isFinishing)
        assertNull(api.recebidos.poll(500, TimeUnit.MILLISECONDS))
    }
}
