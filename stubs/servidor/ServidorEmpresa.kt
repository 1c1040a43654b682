// Stand-in for the company server (a server that commands other machines): com.sun.net.httpserver
// on 127.0.0.1, port from the system property camlink.porta (8080), access code, companies, plate
// ROI and WebRTC config from stubs/servidor/servidor.json. It serves the protocol of the app, plus
// POST /stub/comandos (queues one command), POST /stub/bloqueio {"motivo"} ("" clears) and
// GET /stub/recebidos (uploads with their fields and byte counts, inferences, offers, closes).
package servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class ServidorEmpresa {
    private val dados = JSONObject(File("stubs/servidor/servidor.json").readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", System.getProperty("camlink.porta", "8080").toInt()), 0)
    private val comandos = JSONArray()
    private val respostas = HashMap<String, String>()
    private var bloqueio = ""
    private val recebidos = JSONObject().put("media", JSONArray()).put("checklist", JSONArray())
        .put("inferencias", 0).put("ofertas", 0).put("fechos", 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start() {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val text = exchange.requestBody.bufferedReader().readText()
        val body = JSONObject(text.ifBlank { "{}" })
        val path = exchange.requestURI.path
        val (status, reply) = try {
            when {
                path == "/stub/comandos" -> 200 to JSONObject().also { comandos.put(body) }
                path == "/stub/bloqueio" -> 200 to JSONObject().also { bloqueio = body.optString("motivo") }
                path == "/stub/recebidos" -> 200 to recebidos
                path == "/api/camlink/empresas" -> empresas(body, exchange.requestHeaders.getFirst("Host"))
                else -> empresa(path.removePrefix("/api/camlink/empresas/").split("/"), body, exchange.requestURI.query)
            }
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.message)
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun empresas(body: JSONObject, host: String): Pair<Int, JSONObject> {
        if (body.optString("codigo") != dados.getString("codigo")) return 403 to JSONObject().put("error", "Código inválido")
        val lista = JSONArray()
        val todas = dados.getJSONArray("empresas")
        for (i in 0 until todas.length()) {
            val empresa = todas.getJSONObject(i)
            lista.put(JSONObject(empresa.toString()).put("link", "http://$host/api/camlink/empresas/${empresa.getString("id")}"))
        }
        return 200 to JSONObject().put("empresas", lista)
    }

    private fun empresa(partes: List<String>, body: JSONObject, query: String?): Pair<Int, JSONObject> {
        val todas = dados.getJSONArray("empresas")
        if ((0 until todas.length()).none { todas.getJSONObject(it).getString("id") == partes[0] } || partes.size != 2) {
            return 404 to JSONObject().put("error", "Não encontrado")
        }
        return 200 to when (partes[1]) {
            "comandos" -> JSONObject().put("comandos", JSONArray(comandos.toString())).put("roi", dados.getJSONArray("roi"))
                .also { while (comandos.length() > 0) comandos.remove(0) }
            "media", "checklist" -> JSONObject().also {
                body.put("bytes", Base64.getDecoder().decode(body.remove("dados") as String).size)
                recebidos.getJSONArray(partes[1]).put(body)
            }
            "inferencia" -> {
                require(Base64.getDecoder().decode(body.getString("imagem")).isNotEmpty()) { "Imagem vazia" }
                contar("inferencias")
                if (bloqueio.isBlank()) JSONObject() else JSONObject().put("bloqueado", bloqueio)
            }
            "webrtc" -> webrtc(body, query)
            else -> return 404 to JSONObject().put("error", "Não encontrado")
        }
    }

    private fun webrtc(body: JSONObject, query: String?): JSONObject {
        val generation = query?.removePrefix("generation=") ?: body.optString("generation")
        return when {
            body.optString("action") == "offer" -> JSONObject().also {
                val sdp = body.getJSONObject("description").getString("sdp")
                require("m=video" in sdp) { "Oferta sem vídeo" }
                respostas[generation] = "v=0\r\no=servidor 0 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=recvonly\r\n"
                contar("ofertas")
            }
            body.optString("action") == "close" -> JSONObject().also { respostas.remove(generation); contar("fechos") }
            query == null -> dados.getJSONObject("webrtc")
            else -> JSONObject().apply { respostas[generation]?.let { put("answer", JSONObject().put("type", "answer").put("sdp", it)) } }
        }
    }

    private fun contar(nome: String) {
        recebidos.put(nome, recebidos.getInt(nome) + 1)
    }
}
