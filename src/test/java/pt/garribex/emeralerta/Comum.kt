/*
 * Shared helpers for the Robolectric tests: a local API server with a saved session, an alarm
 * screen opened on a locked phone, the background colour of the alarm field, and a driver that
 * calls AlarmePlugin through the Capacitor bridge. apiComSessao sets the API base and the session
 * token as process-wide state, so it must run before any code that reads them, and each later call
 * overwrites both.
 */
package pt.garribex.emeralerta

import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.LinearLayout
import com.getcapacitor.MessageHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import pt.garribex.emeralerta.stubs.ApiEmerAlerta
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * The session token that apiComSessao saves; the server records it as the Bearer token of each
 * POST.
 */
const val SESSAO = "sessao-1"

/** A API stand-in, com a app apontada para ela e o token da sessão guardado. */
fun apiComSessao(): ApiEmerAlerta = ApiEmerAlerta().also {
    // A system property points the app at this server's OS-chosen port; each call replaces it, so
    // the newest server wins.
    System.setProperty("emeralerta.api", it.base)
    ApiCliente.guardarToken(RuntimeEnvironment.getApplication(), SESSAO)
}

/** O ecrã que o intent de ecrã inteiro do alarme abre, com o telemóvel bloqueado como quando chega. */
fun abrirAlarme(intent: Intent): ActivityController<AlarmeActivity> {
    // The phone is locked because alarms arrive on a locked phone; setup() then takes the activity
    // through create, start and resume.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java))
        .setKeyguardLocked(true)
    return Robolectric.buildActivity(AlarmeActivity::class.java, intent).setup()
}

/** A cor de fundo do campo do alarme: a paleta real ou de teste. */
fun AlarmeActivity.fundo() = (findViewById<LinearLayout>(R.id.campoAlarme).background as ColorDrawable).color

/** Abre a MainActivity como o Android a abre e chama o AlarmePlugin como a camada web o chama. */
class CamadaWeb {
    val atividade: MainActivity
    /**
     * Gives each call a unique callbackId so its reply can be matched to it.
     */
    private var chamadas = 0

    init {
        // The bridge checks the WebView's version before it starts.
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" }
        )
        atividade = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A resposta da bridge à chamada: {success, data} ou {success, error}. */
    fun chamar(metodo: String, opcoes: JSONObject = JSONObject()): JSONObject {
        val bridge = atividade.bridge
        val webView = shadowOf(bridge.webView)
        val id = (++chamadas).toString()
        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            JSONObject().put("callbackId", id).put("pluginId", "AlarmePlugin")
                .put("methodName", metodo).put("options", opcoes).put("type", "message").toString()
        )
        // The call runs on the bridge's plugin thread; its answer comes back on the main one.
        val feito = CountDownLatch(1)
        // A task queued after the call on the same plugin thread runs only once the call has
        // finished, so the latch marks completion. Idling the main looper then delivers the reply
        // to the WebView.
        bridge.execute { feito.countDown() }
        feito.await(5, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        // The reply is the last JavaScript evaluated, in the form ...fromNative({json}); only the
        // JSON inside the parentheses is parsed.
        val resposta = JSONObject(
            webView.lastEvaluatedJavascript.substringAfter("fromNative(").removeSuffix(")")
        )
        // A mismatch would mean the reply belonged to a different call.
        assertEquals(id, resposta.getString("callbackId"))
        return resposta
    }
}
