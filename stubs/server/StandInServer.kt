// Stands in for the site's API server, which the tests cannot reach: HTTPS on 127.0.0.1 answering
// POST /api/<section>/<method>/ with the site's JSON envelope, over in-memory data loaded from
// data.json. Calls are added as routes in the area files (SessionCalls.kt, CommonCalls.kt).
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Ends a call with one of the API codes of ApiConst.API_CODE, and the fields put next to it (an "error" text). */
class ApiError(val code: Int, val fields: JSONObject = JSONObject()) : Exception()

/** A call's handler returns the fields put next to "code"; auth needs a session, ck also a matching CK. */
class Route(val auth: Boolean = false, val ck: Boolean = false, val handle: (Call) -> JSONObject)

class Session(val sid: String, val user: JSONObject) {
    val ck = hex(8)
    val channel = hex(8)
    /** Long-polling events waiting for this session's channel. */
    val events = LinkedBlockingQueue<JSONObject>()

    fun attributes(): JSONObject = JSONObject(user.getJSONObject("attributes").toString())
        .put("sid", sid).put("CK", ck).put("channel_id", channel)
}

/** One request: parameters keyed by lower-case name (one sent twice counts by its last value), the session from the sid param or cookie. */
class Call(val server: StandInServer, val params: Map<String, List<String>>, val sid: String?) {
    val session = sid?.let { server.sessions[it] }
    val cookies = ArrayList<String>()

    fun param(name: String) = params[name.lowercase()]?.lastOrNull()
}

private val routes = sessionRoutes + commonRoutes + filesRoutes + mailRoutes + webRoutes + lentaRoutes + journalRoutes + commentsRoutes + searchRoutes + sharedZoneRoutes +
    servicesRoutes + diaryRoutes + regRoutes + friendsRoutes + blacklistRoutes + appRoutes
private val random = SecureRandom()

fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

class StandInServer(private val dataFile: File = File("stubs/server/data.json")) {
    private lateinit var server: HttpsServer
    /** The site's state; "{host}" in the file becomes this server's host. */
    lateinit var data: JSONObject
        private set
    val sessions = ConcurrentHashMap<String, Session>()
    var appOpens = 0

    val port get() = server.address.port
    /** The value for the app's "Domain" preference. */
    val host get() = "127.0.0.1:$port"

    fun start(port: Int = 0, dir: File = File("target/stand-in")): StandInServer {
        val keys = KeyStore.getInstance("PKCS12")
        trustStandIn(dir).inputStream().use { keys.load(it, STORE_PASS.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, STORE_PASS.toCharArray()) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/api/") { serve(it) }
        server.createContext("/lp/") { serveLongPoll(it) }
        server.createContext("/i/files/") { servePicture(it) }
        server.createContext("/i/menu/") { servePicture(it) }
        server.createContext("/files/download/") { serveDownload(it) }
        server.createContext("/i/music/") { serveTrack(it) }
        // Held long-poll requests must not hold up the other calls
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        data = JSONObject(dataFile.readText().replace("{host}", host))
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val params = HashMap<String, MutableList<String>>()
        exchange.requestURI.rawQuery?.let { form(it, params) }
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val body = exchange.requestBody.readBytes()
        if (type.startsWith("multipart/form-data")) multipart(body, type.substringAfter("boundary=").trim('"'), params)
        else form(String(body), params)
        val cookieSid = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("sid=") }?.substring(4)
        val call = Call(this, params, params["sid"]?.firstOrNull()?.ifEmpty { null } ?: cookieSid)
        val reply = JSONObject()
        try {
            val route = routes[exchange.requestURI.path.removePrefix("/api/").trim('/')] ?: throw ApiError(2)
            if (call.param("Android") != "1") throw ApiError(12)
            if ((route.auth || route.ck) && call.session == null) throw ApiError(1001)
            if (route.ck && call.param("CK") != call.session!!.ck) throw ApiError(8)
            val fields = route.handle(call)
            for (key in fields.keys()) reply.put(key, fields.get(key))
            reply.put("code", 0)
        } catch (e: ApiError) {
            for (key in e.fields.keys()) reply.put(key, e.fields.get(key))
            reply.put("code", e.code)
        } catch (e: Exception) {
            e.printStackTrace()
            reply.put("code", 6)
        }
        val bytes = reply.put("time", System.currentTimeMillis() / 1000).toString().toByteArray()
        call.cookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun form(text: String, into: MutableMap<String, MutableList<String>>) {
        for (pair in text.split('&')) if (pair.isNotEmpty()) {
            val (name, value) = (pair.split('=', limit = 2) + "").map { URLDecoder.decode(it, Charsets.UTF_8) }
            into.getOrPut(name.lowercase()) { ArrayList() }.add(value)
        }
    }

    // File parts keep their bytes, as ISO-8859-1 text
    private fun multipart(body: ByteArray, boundary: String, into: MutableMap<String, MutableList<String>>) {
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            Regex("filename=\"([^\"]*)\"").find(head)?.let { into["$name.filename".lowercase()] = mutableListOf(String(it.groupValues[1].toByteArray(Charsets.ISO_8859_1))) }
            into.getOrPut(name.lowercase()) { ArrayList() }
                .add(if ("filename=" in head) value else String(value.toByteArray(Charsets.ISO_8859_1)))
        }
    }
}
