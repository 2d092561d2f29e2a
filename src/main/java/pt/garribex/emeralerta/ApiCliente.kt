package pt.garribex.emeralerta

import android.content.Context
import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Cliente HTTP mínimo para a API EmerAlerta. Cada chamada é "melhor esforço":
 * se falhar, regista no Logcat.
 */
object ApiCliente {
    private const val TAG = "EmerAlerta/Api"
    // The system property emeralerta.api points the app at another server, such as a stand-in.
    private val API_BASE get() = System.getProperty("emeralerta.api", "https://servidor.example/api/v1")
    private const val PREFS_NOME = "EmerAlertaPrefs"
    private const val CHAVE_TOKEN = "token_api"

    /**
     * Unbounded cached pool: each background call takes an idle thread or a new one, so one slow
     * request never waits behind another.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun tokenGuardado(context: Context): String? =
        context.getSharedPreferences(PREFS_NOME, Context.MODE_PRIVATE)
            .getString(CHAVE_TOKEN, null)

    fun guardarToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS_NOME, Context.MODE_PRIVATE)
            .edit().putString(CHAVE_TOKEN, token).apply()
    }

    fun limparToken(context: Context) {
        context.getSharedPreferences(PREFS_NOME, Context.MODE_PRIVATE)
            .edit().remove(CHAVE_TOKEN).apply()
    }

    /** Envia um POST autenticado em background. Seguro para chamar da main thread. */
    fun postAssincrono(context: Context, caminho: String, corpo: JSONObject?) {
        // The token is read on the caller's thread. Without one, nothing is scheduled and no
        // request is made.
        val token = tokenGuardado(context) ?: run {
            Log.w(TAG, "Sem token guardado — não é possível chamar $caminho")
            return
        }
        executor.execute {
            try {
                post(caminho, token, corpo)
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao chamar $caminho: ${e.message}")
            }
        }
    }

    /**
     * Envia um POST autenticado em background, avisando quando termina.
     * [aoTerminar] é sempre invocado — também quando não há token ou a chamada
     * lança exceção — para o [android.content.BroadcastReceiver.goAsync] nunca
     * ficar pendurado.
     */
    fun postAssincrono(
        context: Context,
        caminho: String,
        corpo: JSONObject?,
        aoTerminar: () -> Unit,
    ) {
        val token = tokenGuardado(context)
        if (token == null) {
            Log.w(TAG, "Sem token guardado — não é possível chamar $caminho")
            aoTerminar()
            return
        }
        executor.execute {
            try {
                post(caminho, token, corpo)
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao chamar $caminho: ${e.message}")
            } finally {
                aoTerminar()
            }
        }
    }

    /**
     * Envia um POST autenticado e bloqueia até terminar. CHAMAR SEMPRE DE UMA
     * THREAD DE BACKGROUND.
     */
    fun postSincrono(context: Context, caminho: String, corpo: JSONObject?) {
        val token = tokenGuardado(context) ?: run {
            Log.w(TAG, "Sem token guardado — não é possível chamar $caminho")
            return
        }
        try {
            post(caminho, token, corpo)
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao chamar $caminho: ${e.message}")
        }
    }

    /**
     * Faz um GET autenticado e bloqueia até terminar, devolvendo o corpo como
     * [JSONObject] ou `null` se não houver token, se a resposta não for 200 ou se
     * a chamada lançar exceção. CHAMAR SEMPRE DE UMA THREAD DE BACKGROUND.
     *
     * Usado pelo FirebaseMessagingService para consultar o estado de uma
     * ocorrência antes de soar um alarme que chegou atrasado.
     */
    fun getSincrono(context: Context, caminho: String, timeoutMs: Int = 5000): JSONObject? {
        // Without a token this returns null before any connection is opened.
        val token = tokenGuardado(context) ?: return null
        val conn = URL(API_BASE + caminho).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            // Reading responseCode sends the request. Any code other than 200, including other 2xx
            // codes, gives null.
            val codigo = conn.responseCode
            Log.i(TAG, "GET $caminho -> $codigo")
            if (codigo == HttpURLConnection.HTTP_OK) {
                // The body must be a single JSON object. An array or an empty body throws here,
                // which is caught and turned into null.
                JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao chamar $caminho: ${e.message}")
            null
        } finally {
            // Runs on every path, including after an exception.
            conn.disconnect()
        }
    }

    /**
     * Returns the status code, but no caller checks it, so error responses are only logged.
     * Network and I/O exceptions reach the caller.
     */
    private fun post(caminho: String, token: String, corpo: JSONObject?): Int {
        val conn = URL(API_BASE + caminho).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")
            // A stalled call can block for about 10 s to connect plus 10 s to read before it
            // throws.
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream).use {
                // A null body is sent as "{}", so the server always receives a JSON object.
                it.write((corpo ?: JSONObject()).toString())
            }
            // Only the status code is used. The response body is never read.
            val codigo = conn.responseCode
            Log.i(TAG, "POST $caminho -> $codigo")
            codigo
        } finally {
            conn.disconnect()
        }
    }
}
