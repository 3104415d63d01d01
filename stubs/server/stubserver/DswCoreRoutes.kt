// Stand-in for the workbook server: each account's level progress (stubs/data/dsw-core/levels.json), the table of
// contents of a level (toc.json, with the lesson files in lessons/), saved activity results (seeded from
// results.json) read back per account, lesson progress and scores computed from the saved results, and lesson
// completion. The lesson files are served as the content host would serve them.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.math.roundToInt

object DswCoreRoutes {
    private const val API = "/dsw/api"
    /** The content host the table of contents names; the app fetches its files from its own server setting. */
    private const val CONTENT_HOST = "https://content.workbook.example"
    const val ALREADY_COMPLETED = "The given activity index is already completed."

    /** The saved state of one account. */
    class Progress {
        val results = LinkedHashMap<String, JsonObject>()
        val reviewResults = LinkedHashMap<String, JsonObject>()
        /** Lessons whose end screen was seen (the lesson-complete call). */
        val completedLessons = LinkedHashSet<String>()
    }

    private val progress = HashMap<String, Progress>()

    /** The saved state of an account (tests read it). */
    fun progressOf(userId: String): Progress = progress.getOrPut(userId) { Progress() }

    /** A lesson file of stubs/data/dsw-core/lessons, or of dsw-int/lessons (the lesson with every kind of interaction). */
    private fun lesson(lessonId: String): JsonObject? = listOf("dsw-core", "dsw-int").firstNotNullOfOrNull { dir ->
        try {
            JsonParser.parseString(StubServer.data("$dir/lessons/$lessonId.json")).asJsonObject
        } catch (e: java.io.IOException) {
            null
        }
    }

    private fun contentIds(lessonId: String): List<String> =
        lesson(lessonId)?.getAsJsonArray("activities")?.map { it.asJsonObject.get("contentId").asString } ?: emptyList()

    private fun units(levelId: String): JsonArray? =
        JsonParser.parseString(StubServer.data("dsw-core/toc.json")).asJsonObject.getAsJsonArray(levelId)

    private fun isCompleted(result: JsonObject?): Boolean =
        result?.getAsJsonArray("interactions")?.firstOrNull()?.asJsonObject?.get("completed")?.takeIf { !it.isJsonNull }?.asBoolean == true

    /** The lesson ids of a level in order. */
    private fun lessonIds(levelId: String): List<String> =
        units(levelId)?.flatMap { u -> u.asJsonObject.getAsJsonArray("lessons").map { it.asJsonObject.get("lessonId").asString } } ?: emptyList()

    /** Percentage of the level's activities done; activities of a completed lesson all count. */
    fun levelCompletion(userId: String, levelId: String): Int? {
        val p = progressOf(userId)
        val lessons = lessonIds(levelId).takeIf { it.isNotEmpty() } ?: return null
        var total = 0
        var done = 0
        lessons.forEach { lessonId ->
            val ids = contentIds(lessonId)
            total += ids.size
            done += if (lessonId in p.completedLessons) ids.size else ids.count { isCompleted(p.results[it]) }
        }
        return if (total == 0) 0 else (done * 100.0 / total).roundToInt()
    }

    private fun levels(userId: String): JsonArray {
        val seed = JsonParser.parseString(StubServer.data("dsw-core/levels.json")).asJsonObject.getAsJsonArray(userId) ?: JsonArray()
        seed.forEach { level ->
            val o = level.asJsonObject
            levelCompletion(userId, o.get("id").asString)?.let { o.addProperty("progress", it) }
        }
        return seed
    }

    /**
     * The table of contents. A lesson is completed (status 2) when all its activities are, in progress (1) when
     * some are, and not started (0) otherwise. The student goes on in the first lesson whose end screen was not
     * yet seen: at its first activity not completed, or at its last one when all are completed.
     */
    fun tableOfContents(userId: String, levelId: String): JsonObject {
        val p = progressOf(userId)
        val level = levels(userId).map { it.asJsonObject }.firstOrNull { it.get("id").asString == levelId }
        val review = (level?.get("reviewMode")?.asInt ?: 0) == 1
        val percentage = levelCompletion(userId, levelId) ?: level?.get("progress")?.asInt ?: 0
        val unitsOut = JsonArray()
        val lessons = lessonIds(levelId)
        val continueLesson = lessons.firstOrNull { it !in p.completedLessons } ?: lessons.lastOrNull()
        units(levelId)?.forEach { u ->
            val unit = u.asJsonObject
            val lessonsOut = JsonArray()
            unit.getAsJsonArray("lessons").forEach { l ->
                val lessonId = l.asJsonObject.get("lessonId").asString
                val ids = contentIds(lessonId)
                val done = ids.map { lessonId in p.completedLessons || isCompleted(p.results[it]) }
                val continueAt = if (lessonId != continueLesson) -1
                    else done.indexOfFirst { !it }.takeIf { it >= 0 } ?: ids.lastIndex
                val activities = JsonArray()
                ids.forEachIndexed { i, _ ->
                    activities.add(JsonObject().apply {
                        addProperty("activitySequence", i + 1)
                        addProperty("isLastActivityInLevel", i == continueAt)
                        addProperty("isLastActivityInLesson", i == ids.lastIndex)
                        addProperty("isCompleted", done[i])
                    })
                }
                lessonsOut.add(JsonObject().apply {
                    addProperty("lessonId", lessonId)
                    add("title", l.asJsonObject.get("title"))
                    addProperty("status", when {
                        done.isNotEmpty() && done.all { it } -> 2
                        lessonId == continueLesson || done.any { it } -> 1
                        else -> 0
                    })
                    addProperty("url", "$CONTENT_HOST/dsw/lessons/$lessonId.json")
                    addProperty("activityCount", ids.size)
                    add("activities", activities)
                })
            }
            unitsOut.add(JsonObject().apply {
                add("unitId", unit.get("unitId"))
                add("title", unit.get("title"))
                add("lessons", lessonsOut)
            })
        }
        return JsonObject().apply {
            addProperty("levelCompletionPercentage", percentage)
            addProperty("isReviewMode", review)
            addProperty("showContinueButton", !review && percentage < 100 && continueLesson != null)
            add("units", unitsOut)
        }
    }

    /**
     * The lesson's scores out of 10 per category (the mean of its saved scores, which are percentages) and whether
     * its end screen was seen; null when nothing is stored for the lesson.
     */
    fun lessonProgress(userId: String, lessonId: String): JsonObject? {
        val p = progressOf(userId)
        val results = contentIds(lessonId).mapNotNull { p.results[it] }
        if (results.isEmpty() && lessonId !in p.completedLessons) return null
        fun score(category: String): Double? = results.filter {
            it.getAsJsonArray("interactions")?.firstOrNull()?.asJsonObject?.get("category")?.asString == category
        }.mapNotNull { r -> r.get("score")?.takeIf { !it.isJsonNull }?.asDouble }
            .takeIf { it.isNotEmpty() }?.let { it.average() / 10 }
        return JsonObject().apply {
            addProperty("lessonId", lessonId)
            addProperty("isEndOfLessonViewed", lessonId in p.completedLessons)
            addProperty("vocabularyScore", score("vocabulary"))
            addProperty("grammarScore", score("grammar"))
            addProperty("communicationScore", score("communication"))
        }
    }

    private fun body(element: JsonElement?): Response =
        if (element == null) Response(200, "null") else json(200, element.toString())

    fun register(server: StubServer) {
        server.route("GET", "$API/levels") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            json(200, JsonObject().apply { add("levels", levels(account.id)) }.toString())
        }

        server.route("GET", "$API/levels/(\\d+)/toc") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            json(200, tableOfContents(account.id, req.groups[0]).toString())
        }

        server.route("GET", "$API/lessons/([^/]+)/progress") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            body(lessonProgress(account.id, req.groups[0]))
        }

        server.route("POST", "$API/lessons/([^/]+)/complete") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val lessonId = req.groups[0]
            if (lesson(lessonId) == null) return@route json(404, mapOf("message" to "No lesson $lessonId"))
            progressOf(account.id).completedLessons.add(lessonId)
            Response(200, "Lesson completed")
        }

        for (review in listOf(false, true)) {
            val path = if (review) "$API/review/activityResults" else "$API/activityResults"
            server.route("GET", "$path/([^/]+)") { req ->
                val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
                val p = progressOf(account.id)
                body((if (review) p.reviewResults else p.results)[req.groups[0]])
            }

            server.route("POST", path) { req ->
                val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
                val result = req.json().takeIf { it.isJsonObject }?.asJsonObject
                val contentId = result?.get("contentId")?.takeIf { !it.isJsonNull }?.asString
                if (contentId.isNullOrEmpty()) return@route json(400, mapOf("message" to "contentId is required"))
                val p = progressOf(account.id)
                if (review) {
                    p.reviewResults[contentId] = result
                } else {
                    if (isCompleted(p.results[contentId])) return@route json(400, mapOf("message" to ALREADY_COMPLETED))
                    p.results[contentId] = result
                }
                Response(200, "Activity result saved")
            }
        }

        server.route("GET", "/dsw/lessons/([^/]+)\\.json") { req ->
            val content = lesson(req.groups[0]) ?: return@route json(404, mapOf("message" to "No lesson ${req.groups[0]}"))
            json(200, content.toString())
        }
        reset()
    }

    fun reset() {
        progress.clear()
        val seed = JsonParser.parseString(StubServer.data("dsw-core/results.json")).asJsonObject
        seed.entrySet().forEach { (userId, state) ->
            val p = progressOf(userId)
            val s = state.asJsonObject
            s.getAsJsonArray("results")?.forEach { p.results[it.asJsonObject.get("contentId").asString] = it.asJsonObject }
            s.getAsJsonArray("completedLessons")?.forEach { p.completedLessons.add(it.asString) }
        }
    }
}
