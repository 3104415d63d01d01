package com.veldazo.ls.lib.features.dashboard.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.utils.HelperDetails
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.ls.lib.webServices.CustomVolley.ErrorMsg
import com.veldazo.ls.lib.webServices.WebServices
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Headline of the home tab: a banner text, or the request to book an encounter. */
data class Banner(val msg: String?, private val booking: Boolean) {
    fun isBooking(): Boolean = booking
}

/** Message about a booked class that is about to start or has started. */
data class EventsData(val msg: String?)

/** A class the student may rate; [isValue] is false when nothing is waiting for a rating. */
data class Feedback(private val value: Boolean, val name: String, val staffName: String, val id: String) {
    fun isValue(): Boolean = value
}

/** Level/unit bar of the home tab; disabled once the objective is reached. */
data class ProgressBarData(private val enabled: Boolean, val level: String, val unit: String, val percent: Int?) {
    fun isEnabled(): Boolean = enabled
}

/** Course progress of the profile's progress tab. */
data class TotalLevelBar(
    val startedLevel: Int,
    val endingLevel: Int,
    val startedDate: String,
    val endingDate: String,
    val averagePercent: Double,
    val currentLevelName: Int,
    val levelPercentage: Int,
    val objectiveReach: Boolean
)

/**
 * Data of the dashboard home tab (banner, next step, level/unit bar, class message, teacher
 * feedback) and of the profile's progress tab. Shared by the fragments of one activity.
 *
 * Profile progress input (see totalLevelPercent): registration = the active registration
 * {startDate, endDate, ...}; userLevelInfo = {startLevel, endLevel, currentLevel} ("L<n>");
 * userHierarchyData = {levelNumber, units: [{unitNumber, lessons: [percent, ...]}], checkpoint:
 * {percentage}}; bookmarks = {unitNumber} (unit in progress; first unfinished unit when absent).
 */
class ProgressViewModel : ViewModel() {

    val loading = MutableLiveData<Boolean>()
    val loadingWhite = MutableLiveData<Boolean>()
    val errorShown = MutableLiveData<ErrorMsg>()
    val eventsData = MutableLiveData<EventsData?>()

    private val banner = MutableLiveData<Banner>()
    val bannerMsg: LiveData<Banner> get() = banner

    private val nextStep = MutableLiveData<NextStepWidget>()
    val nextStepInfo: LiveData<NextStepWidget> get() = nextStep

    private val feedbackInfo = MutableLiveData<Feedback>()
    val feedback: LiveData<Feedback> get() = feedbackInfo

    private val progress = MutableLiveData<ProgressBarData>()
    val progressBar: LiveData<ProgressBarData> get() = progress

    private val totalLevel = MutableLiveData<TotalLevelBar>()
    val totalLevelBar: LiveData<TotalLevelBar> get() = totalLevel

    private val unitsProgress = MutableLiveData<UnitsProgressBar>()
    val unitProgressLevelBar: LiveData<UnitsProgressBar> get() = unitsProgress

    private var courseId = ""
    private var courseEnded = false
    private var disclaimerConfirmed = false
    private var step: JSONObject? = null

    fun isDataLoading(): Boolean? = loading.value

    fun isCourseEnded(): Boolean = courseEnded

    fun isDisclaimerConfirmed(): Boolean = disclaimerConfirmed

    fun setDisclaimerConfirmed(confirmed: Boolean) {
        disclaimerConfirmed = confirmed
    }

    fun getCourseId(): String = courseId

    /** Loads user state, next step, home data, booked classes and teacher feedback, in turn; once shown, the white loader goes. */
    fun bannerData() {
        loading.value = true
        val failed: (ErrorMsg) -> Unit = {
            errorShown.value = it
            loading.value = false
            loadingWhite.value = false
        }
        WebServices.userState({ state ->
            readUserState(state)
            WebServices.nextStep({ next ->
                step = next
                WebServices.homeData({ home ->
                    WebServices.getBookedClassList({ classes ->
                        publish(state, next, home, classes)
                        loadingWhite.value = false
                        feedbackData()
                    }, failed, { failed(ErrorMsg.SyncError) })
                }, failed)
            }, failed)
        }, failed, USER_STATE_FIELDS)
    }

    fun feedbackData() {
        loading.value = true
        WebServices.getFeedback({
            feedbackInfo.value = if (it.has("id")) {
                Feedback(true, it.optString("className"), it.optString("staffName"), it.getString("id"))
            } else {
                Feedback(false, "", "", "")
            }
            loading.value = false
        }, {
            errorShown.value = it
            loading.value = false
        })
    }

    /** Marks the workbook of the current next step as done, then reloads the home data. */
    fun completedWorkbook(completion: () -> Unit, error: (ErrorMsg) -> Unit) {
        val current = step ?: return error(ErrorMsg.SyncError)
        WebServices.completedWorkbook(current.optInt("levelNumber"), current.optInt("unitNumber"), {
            completion()
            bannerData()
        }, error)
    }

    private fun readUserState(state: JSONObject) {
        state.optJSONObject("currentCourse")?.let { course ->
            courseId = course.optString("id")
            val end = parseDate(course.optString("endDate"))
            val now = parseDate(state.optString("serverTime")) ?: Date()
            courseEnded = end != null && end.before(now)
        }
        disclaimerConfirmed = state.optJSONObject("englishAnytime")?.optBoolean("disclaimerAccepted") == true
    }

    private fun publish(state: JSONObject, next: JSONObject, home: JSONObject, classes: JSONArray) {
        val registration = state.optJSONArray("registration")?.let { HelperDetails.getRegistrationData(it) }
        val membership = registration?.optString("typeName").equals("Membership", true)
        val type = next.optString("type")

        nextStep.value = NextStepWidget(
            widget = when {
                membership || type.isEmpty() || courseEnded -> WidgetView.DISABLED
                next.optBoolean("locked") -> WidgetView.ENABLED_LOCK
                else -> WidgetView.ENABLED
            },
            nextInfo = next.optString("title"),
            type = type,
            lesson = next.optString("lessonNumber"),
            unit = next.optString("unitNumber"),
            level = next.optString("levelNumber"),
            membershipStudent = membership,
            digital = SharedContext.isDswEnabledUser()
        )

        val objectiveReached = home.optBoolean("objectiveReached")
        progress.value = ProgressBarData(!objectiveReached && home.has("percentage"),
            home.optString("levelNumber"), home.optString("unitNumber"),
            if (home.has("percentage")) home.getInt("percentage") else null)

        eventsData.value = classMessage(classes)
        val encounterBooked = (0 until classes.length()).any {
            classes.getJSONObject(it).optString("classTypeName").equals("Encounter", true)
        }
        banner.value = Banner(home.optString("banner"), type == "Encounter" && !encounterBooked)
    }

    /** The class that started within the last hour, else the one starting within the next hour. */
    private fun classMessage(classes: JSONArray): EventsData? {
        val now = System.currentTimeMillis()
        var upcoming: EventsData? = null
        for (i in 0 until classes.length()) {
            val item = classes.getJSONObject(i)
            val start = HelperFunctions.getFormattedServerDate(item.optString("startDate"))?.time ?: continue
            val name = item.optString("classTypeName")
            if (start <= now && now - start < HOUR_MS) {
                return EventsData("Your $name has started")
            }
            if (start > now && start - now < HOUR_MS && upcoming == null) {
                upcoming = EventsData("Your $name starts at " +
                        SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(Date(start)))
            }
        }
        return upcoming
    }

    /** Profile progress when the student has completed the last level of the course. */
    fun objectiveReachedLevel(registration: JSONObject, userLevelInfo: JSONObject) {
        val end = levelNumber(userLevelInfo.optString("endLevel"))
        totalLevel.value = TotalLevelBar(levelNumber(userLevelInfo.optString("startLevel")), end,
            displayDate(registration.optString("startDate")), displayDate(registration.optString("endDate")),
            100.0, end, 100, true)
    }

    /**
     * Profile progress: the current level's percentage is the mean of its units' lesson
     * percentages; the course percentage counts the levels before the current one as done.
     */
    fun totalLevelPercent(userHierarchyData: JSONObject, bookmarks: JSONObject, registration: JSONObject,
                          userLevelInfo: JSONObject) {
        val start = levelNumber(userLevelInfo.optString("startLevel"))
        val end = levelNumber(userLevelInfo.optString("endLevel"))
        val current = levelNumber(userLevelInfo.optString("currentLevel"))
        val unitsJson = userHierarchyData.optJSONArray("units") ?: JSONArray()
        val units = (0 until unitsJson.length()).map { unitsJson.getJSONObject(it) }
        val unitPercents = units.map { unit ->
            val lessons = unit.optJSONArray("lessons") ?: JSONArray()
            if (lessons.length() == 0) 0 else (0 until lessons.length()).sumOf { lessons.getInt(it) } / lessons.length()
        }
        val levelPercent = if (unitPercents.isEmpty()) 0 else unitPercents.sum() / unitPercents.size
        val levels = (end - start + 1).coerceAtLeast(1)
        val average = ((current - start) * 100.0 + levelPercent) / levels

        totalLevel.value = TotalLevelBar(start, end, displayDate(registration.optString("startDate")),
            displayDate(registration.optString("endDate")), average, current, levelPercent, false)

        val bookmarked = bookmarks.optInt("unitNumber", 0)
        val currentUnit = units.firstOrNull { it.optInt("unitNumber") == bookmarked }
            ?: units.firstOrNull { u -> unitPercents[units.indexOf(u)] < 100 }
        val lessons = currentUnit?.optJSONArray("lessons") ?: JSONArray()
        unitsProgress.value = UnitsProgressBar(
            units = units.map { it.optInt("unitNumber") },
            completedUnits = unitPercents.map {
                when {
                    it >= 100 -> UnitProgressStatus.COMPLETED
                    it > 0 -> UnitProgressStatus.IN_PROGRESS
                    else -> UnitProgressStatus.NOT_STARTED
                }
            },
            isCheckpoint = unitPercents.isNotEmpty() && unitPercents.all { it >= 100 },
            lessons = (0 until minOf(lessons.length(), 3)).map { lessons.getInt(it) }
        )
    }

    private fun levelNumber(level: String): Int = level.filter { it.isDigit() }.toIntOrNull() ?: 0

    private fun parseDate(text: String?): Date? =
        if (text.isNullOrEmpty()) null else HelperFunctions.getFormattedServerDate(text)

    private fun displayDate(text: String?): String =
        parseDate(text)?.let { SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(it) } ?: ""

    companion object {
        private const val HOUR_MS = 60 * 60 * 1000L
        private const val USER_STATE_FIELDS =
            "?fields=userId,+userName,+serverTime,+registration,+currentCourse,+englishAnytime,+studentLevelInfo"
    }
}
