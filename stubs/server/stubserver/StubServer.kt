// Stand-in for the app's back-end servers (account/school API, sdk content, workbook API): a small HTTP server on
// 127.0.0.1 and a free port, run in-process by the tests and the launcher. State lives in memory, seeded from the
// plain data files in stubs/data. Each area registers its routes in its own *Routes.kt file.
package stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class Request(val method: String, val path: String, val query: Map<String, String>,
              val headers: Map<String, String>, val body: String, val groups: List<String>) {
    fun json(): JsonElement = JsonParser.parseString(body.ifEmpty { "{}" })
    fun header(name: String): String? = headers[name.lowercase()]
    /** The bearer token of the Authorization header, if any. */
    val token: String? get() = header("authorization")?.removePrefix("Bearer ")?.trim()
}

class Response(val code: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8") {
    constructor(code: Int, body: String, contentType: String = "application/json; charset=utf-8") : this(code, body.toByteArray(), contentType)
}

fun json(code: Int, body: Any?): Response = Response(code, if (body is String) body else com.google.gson.Gson().toJson(body))

object StubServer {
    private class Route(val method: String, val pattern: Regex, val handler: (Request) -> Response)

    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    /** Every request served, "METHOD path", newest last (tests read it). */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** The server's address, e.g. http://127.0.0.1:41234 */
    lateinit var baseUrl: String
        private set

    /** Registers a handler; [pattern] is a regular expression matched against the whole path. */
    fun route(method: String, pattern: String, handler: (Request) -> Response) {
        routes.add(Route(method, Regex(pattern), handler))
    }

    /** Starts the server once per JVM, seeds every area's state and points the app's settings at it. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            EntryRoutes.register(this)
            LsARoutes.register(this)
            LsBRoutes.register(this)
            SdkCoreRoutes.register(this)
            SdkARoutes.register(this)
            DswCoreRoutes.register(this)
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            s.createContext("/") { handle(it) }
            s.executor = java.util.concurrent.Executors.newFixedThreadPool(4)
            s.start()
            server = s
            baseUrl = "http://127.0.0.1:${s.address.port}"
        }
        System.setProperty("app.api.base", baseUrl)
        return baseUrl
    }

    /** Puts every area's state back to its seed (tests call it between cases). */
    fun reset() {
        log.clear()
        EntryRoutes.reset()
        LsARoutes.reset()
        LsBRoutes.reset()
        SdkCoreRoutes.reset()
        SdkARoutes.reset()
        DswCoreRoutes.reset()
    }

    private fun handle(ex: HttpExchange) {
        val res = try {
            val path = ex.requestURI.rawPath
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                val kv = it.split("=", limit = 2)
                URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            log.add("${ex.requestMethod} $path")
            val match = routes.firstNotNullOfOrNull { r ->
                if (r.method != ex.requestMethod) null else r.pattern.matchEntire(path)?.let { r to it }
            }
            if (match == null) json(404, mapOf("message" to "No route for ${ex.requestMethod} $path"))
            else match.first.handler(Request(ex.requestMethod, path, query, headers, body, match.second.groupValues.drop(1)))
        } catch (e: Exception) {
            e.printStackTrace()
            json(500, mapOf("message" to (e.message ?: e.toString())))
        }
        ex.responseHeaders.add("Content-Type", res.contentType)
        ex.sendResponseHeaders(res.code, if (res.body.isEmpty()) -1 else res.body.size.toLong())
        if (res.body.isNotEmpty()) ex.responseBody.use { it.write(res.body) } else ex.close()
    }

    /** Reads a seed file of stubs/data. */
    fun data(name: String): String = File(dataDir, name).readText()

    fun dataBytes(name: String): ByteArray = File(dataDir, name).readBytes()

    /** A file or directory of stubs/data. */
    fun dataFile(name: String): File = File(dataDir, name)

    private val dataDir: File by lazy {
        listOf(File("stubs/data"), File("../stubs/data")).firstOrNull { it.isDirectory } ?: File("stubs/data")
    }
}
