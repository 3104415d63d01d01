// Stand-in server routes of the sign-in help and dashboard home part: password recovery, each student's level
// progress (stubs/data/ls-a/progress.json, keyed by user id) with the home banner and the unit's next step
// (workbook, encounter, checkpoint) computed from it, workbook completion, teacher feedback that can be answered
// once, and the English Anytime disclaimer.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLDecoder

object LsARoutes {
    private const val API = "/lsapi/api"

    /** Progress per user id: levelNumber, units[{unitNumber, lessons[percent], workbook, encounter}], feedback[]. */
    val progress = HashMap<String, JsonObject>()

    /** Answers given to teacher feedback: id to rating ("rejected" when declined). */
    val feedbackAnswers = LinkedHashMap<String, String>()

    private fun form(req: Request): Map<String, String> = req.body.split("&").filter { it.isNotEmpty() }.associate {
        val kv = it.split("=", limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    private fun progressOf(account: Account): JsonObject = progress.getOrPut(account.id) {
        JsonObject().apply { addProperty("levelNumber", 1); add("units", JsonArray()); add("feedback", JsonArray()) }
    }

    private fun units(p: JsonObject) = p.getAsJsonArray("units").map { it.asJsonObject }

    private fun lessons(unit: JsonObject) = unit.getAsJsonArray("lessons").map { it.asInt }

    private fun unitPercent(unit: JsonObject): Int = lessons(unit).let { if (it.isEmpty()) 0 else it.sum() / it.size }

    private fun flag(unit: JsonObject, name: String) = unit.get(name)?.asBoolean ?: false

    /**
     * The student's next step as far as the unit's work decides it (SdkCoreRoutes answers the English Anytime
     * path's activity otherwise, and asks this first): once a unit's lessons are done, its workbook, then its
     * encounter; after the last unit the level checkpoint (its remediation when the checkpoint was failed). A
     * trial account may only study its first unit: a later step is locked. Null while lessons are left (or the
     * account has no progress here).
     */
    fun unitStep(account: Account): JsonObject? {
        val p = progress[account.id] ?: return null
        val level = p.get("levelNumber").asInt
        val trial = account.state.get("isTrialUser")?.asBoolean ?: false
        val step = JsonObject()
        step.addProperty("levelNumber", level)
        for (unit in units(p)) {
            val unitNumber = unit.get("unitNumber").asInt
            val lessons = lessons(unit)
            val lesson = lessons.indexOfFirst { it < 100 }
            val (type, title) = when {
                lesson >= 0 -> if (trial && unitNumber > 1) "Activity" to "Lesson ${lesson + 1} of unit $unitNumber" else return null
                !flag(unit, "workbook") -> "Workbook" to "Complete the workbook of unit $unitNumber"
                !flag(unit, "encounter") -> "Encounter" to "Attend the encounter of unit $unitNumber"
                else -> continue
            }
            step.addProperty("type", type)
            step.addProperty("title", title)
            step.addProperty("unitNumber", unitNumber)
            step.addProperty("lessonNumber", if (lesson >= 0) lesson + 1 else lessons.size)
            step.addProperty("locked", trial && unitNumber > 1)
            return step
        }
        val remediation = p.get("checkpoint")?.asString == "failed"
        step.addProperty("type", if (remediation) "Remediation" else "Checkpoint")
        step.addProperty("title", "Level $level checkpoint")
        step.addProperty("locked", trial)
        return step
    }

    fun register(server: StubServer) {
        server.route("POST", "$API/account/recoverPassword") { req ->
            val email = form(req)["email"]?.trim() ?: ""
            val known = EntryRoutes.accounts.values.any { it.state.get("email")?.asString.equals(email, true) }
            if (known) Response(200, "")
            else json(404, mapOf("message" to "We could not find an account with this e-mail address."))
        }

        server.route("GET", "$API/students/me/dashboard") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val p = progressOf(account)
            val all = units(p)
            val current = all.firstOrNull { unitPercent(it) < 100 }
            val home = JsonObject()
            home.addProperty("levelNumber", p.get("levelNumber").asInt)
            if (current != null) {
                home.addProperty("unitNumber", current.get("unitNumber").asInt)
                home.addProperty("percentage", unitPercent(current))
            }
            home.addProperty("objectiveReached", p.get("objectiveReached")?.asBoolean ?: false)
            val name = account.state.get("userName")?.asString ?: ""
            home.addProperty("banner", if (current == null) "Well done, $name! Your level checkpoint is next."
                else "Welcome back, $name! You are on unit ${current.get("unitNumber").asInt}.")
            json(200, home)
        }

        server.route("POST", "$API/students/me/workbooks/complete") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val params = form(req)
            val p = progressOf(account)
            val unit = units(p).firstOrNull { it.get("unitNumber").asInt.toString() == params["unitNumber"] }
            if (unit == null || p.get("levelNumber").asInt.toString() != params["levelNumber"])
                return@route json(404, mapOf("message" to "No such unit"))
            unit.addProperty("workbook", true)
            Response(200, "")
        }

        server.route("GET", "$API/students/me/feedback") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val pending = progressOf(account).getAsJsonArray("feedback").map { it.asJsonObject }
                .firstOrNull { !feedbackAnswers.containsKey(it.get("id").asString) }
            json(200, pending ?: JsonObject())
        }

        server.route("POST", "$API/feedback/([^/]+)") { req ->
            answerFeedback(req, form(req)["rating"]?.toIntOrNull()?.takeIf { it in 1..5 }?.toString())
        }

        server.route("POST", "$API/feedback/([^/]+)/reject") { req -> answerFeedback(req, "rejected") }

        server.route("POST", "$API/students/([^/]+)/courses/([^/]+)/disclaimer") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val course = account.state.getAsJsonObject("currentCourse")?.get("id")?.asString
            if (account.id != req.groups[0] || course != req.groups[1])
                return@route json(404, mapOf("message" to "No such course"))
            val anytime = account.state.getAsJsonObject("englishAnytime")
                ?: JsonObject().also { account.state.add("englishAnytime", it) }
            anytime.addProperty("disclaimerAccepted", true)
            Response(200, "")
        }
    }

    private fun answerFeedback(req: Request, answer: String?): Response {
        val account = EntryRoutes.account(req) ?: return EntryRoutes.unauthorized()
        val id = req.groups[0]
        val known = progressOf(account).getAsJsonArray("feedback").any { it.asJsonObject.get("id").asString == id }
        return when {
            !known -> json(404, mapOf("message" to "No such feedback"))
            answer == null -> json(400, mapOf("message" to "Rating must be 1 to 5"))
            feedbackAnswers.containsKey(id) -> json(409, mapOf("message" to "Feedback already given"))
            else -> {
                feedbackAnswers[id] = answer
                Response(200, "")
            }
        }
    }

    fun reset() {
        progress.clear()
        feedbackAnswers.clear()
        JsonParser.parseString(StubServer.data("ls-a/progress.json")).asJsonObject.entrySet().forEach {
            progress[it.key] = it.value.asJsonObject
        }
    }
}
