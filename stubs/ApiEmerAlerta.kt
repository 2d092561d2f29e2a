// Stand-in for the EmerAlerta API server, which can't be had here: a small working replacement
// on the JDK's HTTP server at 127.0.0.1, with only the calls the app makes. Its occurrences and
// their estado are what its starter gives it; it keeps every POST it gets for its starter to read.
// Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test \
//   -Dexec.mainClass=pt.garribex.emeralerta.stubs.ApiEmerAlertaKt -Dexec.args="8080 42=ativa 43=encerrada"
// then run the app with -Demeralerta.api=http://127.0.0.1:8080/api/v1
package pt.garribex.emeralerta.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

class ApiEmerAlerta(porta: Int = 0) : AutoCloseable {

    /** Um POST recebido: o caminho (sem a base), o token do Bearer e o corpo. */
    data class Pedido(val caminho: String, val token: String, val corpo: String)

    /** Ocorrências que a API conhece: id -> estado. */
    val ocorrencias = ConcurrentHashMap<String, String>()
    val recebidos = LinkedBlockingQueue<Pedido>()

    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)
    val base get() = "http://127.0.0.1:${servidor.address.port}/api/v1"

    init {
        servidor.createContext("/api/v1/") { troca -> troca.use { atender(it) } }
        servidor.start()
    }

    private fun atender(troca: HttpExchange) {
        val caminho = troca.requestURI.path.removePrefix("/api/v1")
        val corpo = troca.requestBody.bufferedReader().readText()
        val token = troca.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        val id = Regex("/ocorrencias/([^/]+)(/recebido|/resposta)?").matchEntire(caminho)
        val (codigo, resposta) = when {
            token.isNullOrBlank() -> 401 to ""
            troca.requestMethod == "GET" && id != null && id.groupValues[2].isEmpty() ->
                ocorrencias[id.groupValues[1]]?.let { 200 to JSONObject().put("estado", it).toString() }
                    ?: (404 to "")
            troca.requestMethod == "POST" && (caminho == "/dispositivo/token-fcm" ||
                (id != null && id.groupValues[2].isNotEmpty())) -> {
                recebidos.add(Pedido(caminho, token, corpo))
                println("POST $caminho $corpo")
                200 to "{}"
            }
            else -> 404 to ""
        }
        val bytes = resposta.toByteArray()
        troca.sendResponseHeaders(codigo, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) troca.responseBody.write(bytes)
    }

    override fun close() = servidor.stop(0)
}

/** Argumentos: a porta, depois as ocorrências como id=estado. */
fun main(args: Array<String>) {
    val api = ApiEmerAlerta(args.firstOrNull()?.toInt() ?: 8080)
    args.drop(1).map { it.split("=", limit = 2) }.forEach { (id, estado) -> api.ocorrencias[id] = estado }
    println("API EmerAlerta (stand-in) em ${api.base}")
}
