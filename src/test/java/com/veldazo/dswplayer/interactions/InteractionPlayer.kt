package com.veldazo.dswplayer.interactions

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.dswplayer.lesson.PlayerLessonManager
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer
import com.veldazo.sdk.customView.CustomSnackbar
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Opens the stand-in lesson that has one activity of each kind in the workbook player; finds and taps views. */
object InteractionPlayer {
    val results = HashMap<String, JSONObject>()
    private val manager = object : PlayerLessonManager {
        override fun getActivityResultByActivityReferenceId(activityReferenceId: String, activityResultResponse: (JSONObject) -> Unit, error: (type: CustomSnackbar.Type) -> Unit) {
            activityResultResponse(results[activityReferenceId] ?: JSONObject("{\"response\":\"none\"}"))
        }
        override fun getReviewActivityResultByActivityReferenceId(activityReferenceId: String, activityResultResponse: (JSONObject) -> Unit, error: (type: CustomSnackbar.Type) -> Unit) {}
        override fun saveActivityResultByStudentId(activityResultSaveData: JSONObject, activityResultSaveResponse: (data: String) -> Unit, error: (type: CustomSnackbar.Type, message: String) -> Unit) {
            results[activityResultSaveData.getString("contentId")] = activityResultSaveData; activityResultSaveResponse("ok")
        }
        override fun saveReviewActivityResultByStudentId(activityResultSaveData: JSONObject, activityResultSaveResponse: (data: String) -> Unit, error: (type: CustomSnackbar.Type, message: String) -> Unit) {}
        override fun getLessonProgressByStudentId(lessonId: String, activityResultResponse: (JSONObject) -> Unit, error: (type: CustomSnackbar.Type) -> Unit) {}
        override fun saveLessonCompleteByStudentId(lessonId: String, lessonCompleted: (data: String) -> Unit, error: (type: CustomSnackbar.Type) -> Unit) {}
        override fun navigateToDashBoard() {}
        override fun dswActivityCompleted() {}
    }

    /** The player on activity [index] of the lesson. */
    fun open(index: Int): MainActivityPlayer {
        results.clear()
        LessonFlow.playerLessonManager = manager
        LessonFlow.activityList = arrayListOf()
        LessonFlow.currentLessonJson = JSONObject(File("stubs/data/dsw-int/lesson.json").readText())
        LessonFlow.activityIndex = index
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val player = Robolectric.buildActivity(MainActivityPlayer::class.java, Intent(host, MainActivityPlayer::class.java)).setup().get()
        settle()
        return player
    }

    /** The saved result of an activity as the server keeps it. */
    fun saved(contentId: String): JSONObject? = results[contentId]

    fun interaction(contentId: String): JSONObject = saved(contentId)!!.getJSONArray("interactions").getJSONObject(0)

    fun answers(contentId: String) = interaction(contentId).getJSONArray("userAnswer").getJSONObject(0).getJSONArray("answers")

    fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    fun tap(view: View) {
        view.performClick()
        settle()
    }
}

fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

/** The shown views whose text or content description is [label]. */
fun View.withLabel(label: String): List<View> = allViews().filter {
    it.isShown && ((it is TextView && it.text.toString().trim() == label) || it.contentDescription?.toString() == label)
}

fun View.labelled(label: String): View = withLabel(label).firstOrNull() ?: throw AssertionError("no view \"$label\" in " + texts())

fun View.texts(): List<String> = allViews().filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString().trim() }

val Fragment.root: View get() = requireView()
