// Stand-in server routes of the activity player and English Anytime: the content files the player downloads
// (GET /content/<path> serves stubs/data/content/<path>; "{{base}}" in a JSON file becomes this server's address;
// /assets/content/<path> is the same file through the asset address), the speed-test file, and English Anytime:
// the configuration, the next step and hierarchy of the learner's current activity, its can-dos, and the results,
// which are stored per account (seeded from the file's "results") and move the account's bookmark on to the next
// activity of the path (stubs/data/sdk-core/english_anytime.json).
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

object SdkCoreRoutes {
    private const val API = "/lsapi/api"

    /** Each account's position in the English Anytime path. */
    val position = HashMap<String, Int>()
    /** The results posted, per account id, oldest first. */
    val results = HashMap<String, MutableList<JsonObject>>()

    private lateinit var englishAnytime: JsonObject
    private val path: JsonArray get() = englishAnytime.getAsJsonArray("path")

    private fun step(account: Account): JsonObject = path[(position[account.id] ?: 0) % path.size()].asJsonObject

    /** Points the account's bookmark and current content item at its current step. */
    private fun bookmark(account: Account) {
        val step = step(account)
        val bookmarks = account.state.getAsJsonObject("bookmarks") ?: JsonObject().also { account.state.add("bookmarks", it) }
        bookmarks.add("activity", JsonObject().apply {
            addProperty("id", step.get("activityId").asString)
            addProperty("url", StubServer.baseUrl + step.get("url").asString)
        })
        account.state.getAsJsonArray("registration")?.firstOrNull()?.asJsonObject
            ?.addProperty("currentContentItemId", step.get("contentItemId").asString)
    }

    private fun content(relative: String): Response {
        if (relative.split('/').any { it == ".." }) return json(400, mapOf("message" to "Bad path"))
        val file = File(StubServer.dataFile("content"), relative)
        if (!file.isFile) return json(404, mapOf("message" to "No content $relative"))
        val type = when (file.extension.lowercase()) {
            "json" -> "application/json; charset=utf-8"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "wav" -> "audio/wav"
            "mp3" -> "audio/mpeg"
            "mp4" -> "video/mp4"
            "vtt" -> "text/vtt"
            "pdf" -> "application/pdf"
            else -> "application/octet-stream"
        }
        return if (type.startsWith("application/json")) Response(200, file.readText().replace("{{base}}", StubServer.baseUrl), type)
        else Response(200, file.readBytes(), type)
    }

    fun register(server: StubServer) {
        server.route("GET", "/content/speedtest\\.bin") { Response(200, ByteArray(SPEED_TEST_BYTES), "application/octet-stream") }
        server.route("GET", "/content/(.+)") { req -> content(req.groups[0]) }
        server.route("GET", "/assets/content/(.+)") { req -> content(req.groups[0]) }

        server.route("GET", "$API/configuration") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            bookmark(account)
            json(200, englishAnytime.getAsJsonObject("configuration"))
        }
        server.route("GET", "$API/users/me/nextStep") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            json(200, LsARoutes.unitStep(account) ?: step(account).getAsJsonObject("nextStep"))
        }
        server.route("GET", "$API/contentItems/([^/]+)") { req ->
            EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val item = path.map { it.asJsonObject }.firstOrNull { it.get("contentItemId").asString == req.groups[0] }
                ?: return@route json(404, mapOf("message" to "No content item ${req.groups[0]}"))
            json(200, JsonObject().apply {
                addProperty("id", req.groups[0])
                addProperty("description", item.get("description").asString)
                if (req.query["include"] == "hierarchy") add("hierarchy", item.get("hierarchy"))
            })
        }
        server.route("GET", "$API/contentItems/([^/]+)/canDo") { req ->
            EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val item = path.map { it.asJsonObject }.firstOrNull { it.get("contentItemId").asString == req.groups[0] }
                ?: return@route json(404, mapOf("message" to "No content item ${req.groups[0]}"))
            json(200, item.get("canDo"))
        }
        server.route("POST", "$API/englishAnytime/results") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val body = req.json().asJsonObject
            if (body.get("activityId")?.asString != step(account).get("activityId").asString)
                return@route json(409, mapOf("message" to "Not the learner's current activity"))
            results.getOrPut(account.id) { mutableListOf() }.add(body)
            position[account.id] = ((position[account.id] ?: 0) + 1) % path.size()
            bookmark(account)
            Response(200, "")
        }
        reset()
    }

    fun reset() {
        position.clear()
        results.clear()
        englishAnytime = JsonParser.parseString(StubServer.data("sdk-core/english_anytime.json")).asJsonObject
        englishAnytime.getAsJsonObject("results")?.entrySet()?.forEach { (id, stored) ->
            results[id] = stored.asJsonArray.map { it.asJsonObject }.toMutableList()
            position[id] = stored.asJsonArray.size() % path.size()
        }
        // Once the server has its address every account is bookmarked at its place on the path (before that, the
        // configuration call the app makes first does it).
        val started = try { StubServer.baseUrl.isNotEmpty() } catch (e: UninitializedPropertyAccessException) { false }
        if (started) EntryRoutes.accounts.values.forEach { bookmark(it) }
    }

    private const val SPEED_TEST_BYTES = 64 * 1024
}
