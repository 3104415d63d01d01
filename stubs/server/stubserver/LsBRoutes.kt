// Stand-in server routes of the school part: the class catalogue and each student's bookings and
// bookings-left count (stubs/data/ls-b/classes.json), class access and join addresses, and the
// student's progress data (stubs/data/ls-b/progress.json): study-time report, encounter summaries,
// learning goals, course progress of the current level, profile and photo. Everything is
// computed per request from the stored state; booking takes a seat and lowers the count,
// cancelling gives both back.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object LsBRoutes {
    private const val API = "/lsapi/api"
    private const val MINUTE = 60_000L
    /** Bookings of Social Club and Complementary classes count against availableCCorSCPerLevel. */
    private val counted = listOf("Social Club", "Complementary Class")

    class SchoolClass(val json: JsonObject, val start: Long, val capacity: Int, val taken: Int) {
        val classId: String get() = json.get("classId").asString
        val refClassId: String get() = json.get("refClassId").asString
        val typeName: String get() = json.get("classTypeName").asString
    }

    class Booking(val classId: String, val bookMode: Int)

    class Student(var available: Int, val bookings: MutableList<Booking>, val accessed: MutableSet<String> = mutableSetOf())

    val classes = LinkedHashMap<String, SchoolClass>()
    val students = HashMap<String, Student>()
    private var progress = JsonObject()

    fun date(millis: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    private fun day(c: Calendar): String = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        .apply { timeZone = c.timeZone }.format(c.time)

    private fun error(code: Int, message: String) = json(code, mapOf("message" to message))

    /** JSON null members are kept (the app reads some keys that may be null). */
    private fun ok(body: JsonElement) = Response(200, body.toString())

    private fun student(account: Account) = students.getOrPut(account.id) { Student(0, mutableListOf()) }

    private fun progressOf(account: Account): JsonObject? = progressOf(account.id)

    /** The stored progress data of a student (tests may change it). */
    fun progressOf(userId: String): JsonObject? = progress.getAsJsonObject(userId)

    private fun taken(c: SchoolClass) = c.taken + students.values.count { s -> s.bookings.any { it.classId == c.classId } }

    private fun classJson(c: SchoolClass, account: Account, booking: Booking?): JsonObject = JsonObject().apply {
        listOf("classId", "refClassId", "classTypeName", "isOnline", "description").forEach { k -> c.json.get(k)?.let { add(k, it) } }
        addProperty("startDate", date(c.start))
        addProperty("centerName", if (c.json.get("isOnline").asBoolean) null else account.state.get("centerName")?.asString)
        c.json.get("unitNumber")?.let { add("unitNumber", it); add("classUnit", it) }
        addProperty("isBooked", booking != null)
        addProperty("bookMode", booking?.bookMode ?: 0)
        addProperty("cancelAvailable", System.currentTimeMillis() < c.start)
        addProperty("availableSeats", (c.capacity - taken(c)).coerceAtLeast(0))
    }

    fun register(server: StubServer) {
        server.route("GET", "$API/bookings/counts") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            json(200, mapOf("availableCCorSCPerLevel" to student(account).available))
        }

        server.route("GET", "$API/bookings") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val list = JsonArray()
            student(account).bookings.mapNotNull { b -> classes[b.classId]?.let { it to b } }
                .sortedBy { it.first.start }.forEach { (c, b) -> list.add(classJson(c, account, b)) }
            ok(list)
        }

        server.route("DELETE", "$API/bookings/([^/]+)") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val s = student(account)
            val booking = s.bookings.firstOrNull { it.classId == req.groups[0] }
                ?: return@route error(404, "You have no booking for this class.")
            val c = classes.getValue(booking.classId)
            if (System.currentTimeMillis() >= c.start) return@route error(400, "A class that has started cannot be canceled.")
            s.bookings.remove(booking)
            if (c.typeName in counted) s.available++
            Response(200, "")
        }

        server.route("GET", "$API/classes/available") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val type = req.query["classType"] ?: ""
            val now = System.currentTimeMillis()
            val list = JsonArray()
            classes.values.filter { it.typeName == type && it.start > now - 60 * MINUTE }.sortedBy { it.start }
                .forEach { c -> list.add(classJson(c, account, student(account).bookings.firstOrNull { it.classId == c.classId })) }
            ok(list)
        }

        server.route("POST", "$API/classes/([^/]+)/bookings") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val c = classes[req.groups[0]] ?: return@route error(404, "No such class.")
            val s = student(account)
            when {
                s.bookings.any { it.classId == c.classId } -> error(400, "You have already booked this class.")
                System.currentTimeMillis() >= c.start -> error(400, "This class has already started.")
                taken(c) >= c.capacity -> error(400, "This class is full.")
                c.typeName in counted && s.available <= 0 -> error(400, "You have no bookings left in this level.")
                else -> {
                    s.bookings.add(Booking(c.classId, 0))
                    if (c.typeName in counted) s.available--
                    json(200, mapOf("classId" to c.classId, "status" to "Booked"))
                }
            }
        }

        server.route("GET", "$API/classes/([^/]+)/access") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            json(200, mapOf("classAccessed" to (req.groups[0] in student(account).accessed)))
        }

        // The class room address of a booked class (recorded as accessed).
        server.route("GET", ".*/scheduledClasses/([^/]+)/Student/Url") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            join(account, req.groups[0])
        }

        server.route("POST", "$API/classes/([^/]+)/students/([^/]+)/join") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            if (account.state.get("ssdsRefId")?.asString != req.groups[1]) return@route error(403, "Not this student.")
            join(account, req.groups[0])
        }

        server.route("GET", "$API/students/me/studyReport") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            ok(studyReport(progressOf(account), req.query["date"]))
        }

        server.route("GET", "$API/students/([^/]+)/levelSummary") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            if (req.groups[0] != account.id) return@route error(403, "Not this student.")
            val byLevel = sortedMapOf<Int, JsonArray>()
            encounters(account).forEach { e ->
                val attempts = e.getAsJsonArray("attempts")
                byLevel.getOrPut(e.get("level").asInt) { JsonArray() }.add(JsonObject().apply {
                    addProperty("unitNumber", e.get("unit").asInt)
                    addProperty("unitId", unitId(e))
                    add("encounterSummary", if (attempts.size() == 0) JsonNull.INSTANCE else attempt(attempts.last().asJsonObject))
                })
            }
            val elements = JsonArray()
            byLevel.forEach { (level, units) -> elements.add(JsonObject().apply { addProperty("levelNumber", level); add("units", units) }) }
            ok(JsonObject().apply { add("elements", elements) })
        }

        server.route("GET", "$API/students/([^/]+)/units/([^/]+)/lessonSummary") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            if (req.groups[0] != account.id) return@route error(403, "Not this student.")
            val e = encounters(account).firstOrNull { unitId(it) == req.groups[1] } ?: return@route error(404, "No such unit.")
            val list = JsonArray()
            e.getAsJsonArray("attempts").forEach { list.add(attempt(it.asJsonObject)) }
            ok(JsonObject().apply { add("encountersSummaries", list) })
        }

        server.route("GET", "$API/registrations/([^/]+)/goals/([^/]+)") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val registrations = account.state.getAsJsonArray("registration")
            if (registrations == null || registrations.none { it.asJsonObject.get("id").asString == req.groups[0] })
                return@route error(403, "Not this student's registration.")
            ok(goals(progressOf(account), req.groups[1], req.query["fieldsInclude"] == "skill"))
        }

        server.route("GET", "$API/students/me/progress") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            ok(courseProgress(account))
        }

        server.route("GET", "$API/students/me/profile") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val p = progressOf(account)?.getAsJsonObject("profile")?.deepCopy() ?: return@route error(404, "No profile.")
            val photo = p.remove("photo")
            p.addProperty("photoUri", if (photo == null || photo.isJsonNull) null else "${StubServer.baseUrl}/lsb/photos/${photo.asString}")
            ok(p)
        }

        server.route("GET", "/lsb/photos/([^/]+\\.png)") { req ->
            Response(200, StubServer.dataBytes("ls-b/${req.groups[0]}"), "image/png")
        }
        reset()
    }

    private fun join(account: Account, refClassId: String): Response {
        val c = classes.values.firstOrNull { it.refClassId == refClassId } ?: return error(404, "No such class.")
        if (student(account).bookings.none { it.classId == c.classId }) return error(403, "You have not booked this class.")
        student(account).accessed.add(refClassId)
        return json(200, mapOf("url" to "${StubServer.baseUrl}/classroom/$refClassId?activityId=${c.classId}"))
    }

    private fun encounters(account: Account): List<JsonObject> =
        progressOf(account)?.getAsJsonArray("encounters")?.map { it.asJsonObject } ?: emptyList()

    private fun unitId(e: JsonObject) = "unit-L${e.get("level").asInt}-U${e.get("unit").asInt}"

    private fun attempt(a: JsonObject): JsonObject = JsonObject().apply {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.add(Calendar.DATE, -a.get("daysAgo").asInt)
        c.set(Calendar.HOUR_OF_DAY, a.get("hour").asInt); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0)
        addProperty("dateCompletion", date(c.timeInMillis))
        add("score", a.get("score"))
        add("teacherFullName", a.get("teacherFullName"))
        add("feedback", a.get("feedback"))
        add("result", a.get("result"))
    }

    /** Monday-to-Sunday weeks of the month of [day] (default today), minutes per activity type. */
    fun studyReport(p: JsonObject?, day: String?): JsonObject {
        val utc = TimeZone.getTimeZone("UTC")
        val month = Calendar.getInstance(utc)
        if (day != null) month.time = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply { timeZone = utc }.parse(day)
        month.set(Calendar.DAY_OF_MONTH, 1)
        val sessions = (p?.getAsJsonArray("sessions") ?: JsonArray()).map { it.asJsonObject }.map { s ->
            val c = Calendar.getInstance(utc); c.add(Calendar.DATE, -s.get("daysAgo").asInt)
            Triple(day(c), s.get("activityType").asInt, s.get("duration").asInt)
        }
        val week = month.clone() as Calendar
        while (week.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) week.add(Calendar.DATE, -1)
        val weeks = JsonArray()
        val target = month.get(Calendar.MONTH)
        do {
            val start = day(week)
            val days = (0..6).map { val c = week.clone() as Calendar; c.add(Calendar.DATE, it); day(c) }
            week.add(Calendar.DATE, 6)
            val end = day(week)
            val perType = sortedMapOf<Int, Int>()
            sessions.filter { it.first in days }.forEach { perType[it.second] = (perType[it.second] ?: 0) + it.third }
            weeks.add(JsonObject().apply {
                addProperty("weekStartDate", start)
                addProperty("weekEndDate", end)
                add("studentStudyWeeklyDetails", JsonArray().apply {
                    perType.forEach { (type, minutes) -> add(JsonObject().apply { addProperty("activityType", type); addProperty("duration", minutes) }) }
                })
            })
            week.add(Calendar.DATE, 1)
        } while (week.get(Calendar.MONTH) == target)
        return JsonObject().apply { add("weeklyStudyReport", weeks) }
    }

    /** The goals of one skill; with [withSkills] also completed/total counts of every skill. */
    fun goals(p: JsonObject?, skill: String, withSkills: Boolean): JsonObject {
        val all = (p?.getAsJsonArray("goals") ?: JsonArray()).map { it.asJsonObject }
        val skills = JsonArray()
        if (withSkills) listOf("communication" to "Communication", "vocabulary" to "Vocabulary", "grammar" to "Grammar").forEach { (key, name) ->
            val of = all.filter { it.get("skill").asString == key }
            skills.add(JsonObject().apply {
                addProperty("skillName", name)
                addProperty("completedGoals", of.count { it.get("completed").asBoolean })
                addProperty("noOfGoals", of.size)
            })
        }
        val goals = JsonArray()
        all.filter { it.get("skill").asString == skill }.forEach { goals.add(it) }
        return JsonObject().apply { add("studentSkills", skills); add("studentGoals", goals) }
    }

    /**
     * Course progress of the current level from the stored lesson results: units with their lesson
     * percentages and the checkpoint; null hierarchy once the last level's checkpoint is passed.
     */
    fun courseProgress(account: Account): JsonObject {
        val p = progressOf(account) ?: JsonObject()
        val levelInfo = account.state.getAsJsonObject("studentLevelInfo") ?: JsonObject()
        val registration = account.state.getAsJsonArray("registration")?.firstOrNull { it.asJsonObject.get("isCurrent")?.asBoolean == true }
            ?.asJsonObject?.deepCopy() ?: JsonObject()
        p.getAsJsonObject("course")?.entrySet()?.forEach { (k, v) -> registration.add(k, v) }
        val current = levelInfo.get("currentLevel")?.asString?.filter { it.isDigit() }?.toIntOrNull() ?: 1
        val end = levelInfo.get("endLevel")?.asString?.filter { it.isDigit() }?.toIntOrNull() ?: current
        val checkpoint = p.get("checkpoint")?.asInt ?: 0
        val lessons = p.getAsJsonObject("lessons") ?: JsonObject()
        val hierarchy: JsonElement = if (current == end && checkpoint >= 100) JsonNull.INSTANCE else JsonObject().apply {
            addProperty("levelNumber", current)
            add("units", JsonArray().apply {
                lessons.entrySet().sortedBy { it.key.toInt() }.forEach { (unit, percents) ->
                    add(JsonObject().apply { addProperty("unitNumber", unit.toInt()); add("lessons", percents) })
                }
            })
            add("checkpoint", JsonObject().apply { addProperty("percentage", checkpoint) })
        }
        return JsonObject().apply {
            add("userHierarchyData", hierarchy)
            add("bookmarks", account.state.getAsJsonObject("bookmarks") ?: JsonObject())
            add("registration", registration)
            add("userLevelInfo", levelInfo)
        }
    }

    fun reset() {
        classes.clear()
        students.clear()
        val seed = JsonParser.parseString(StubServer.data("ls-b/classes.json")).asJsonObject
        val now = System.currentTimeMillis()
        seed.getAsJsonArray("classes").forEach {
            val c = it.asJsonObject
            val start = c.get("startInMinutes")?.let { m -> now / MINUTE * MINUTE + m.asLong * MINUTE } ?: run {
                val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                cal.timeInMillis = now
                cal.add(Calendar.DATE, c.get("startInDays").asInt)
                cal.set(Calendar.HOUR_OF_DAY, c.get("hour").asInt); cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
                cal.timeInMillis
            }
            classes[c.get("classId").asString] = SchoolClass(c, start, c.get("capacity").asInt, c.get("taken").asInt)
        }
        seed.getAsJsonObject("students").entrySet().forEach { (id, s) ->
            val o = s.asJsonObject
            students[id] = Student(o.get("availableCCorSCPerLevel").asInt,
                o.getAsJsonArray("bookings").map { b -> Booking(b.asJsonObject.get("classId").asString, b.asJsonObject.get("bookMode").asInt) }.toMutableList())
        }
        progress = JsonParser.parseString(StubServer.data("ls-b/progress.json")).asJsonObject.getAsJsonObject("students")
    }
}
