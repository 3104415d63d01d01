package com.veldazo.dswplayer.interactions

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veldazo.dsw.signInWorkbookStudent
import com.veldazo.dsw.tableofcontent.TocActivity
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.DswCoreRoutes
import stubserver.StubServer
import testsupport.idleUntil
import testsupport.startServer
import java.time.Duration

/**
 * Opens level 4's lesson (one activity of each kind, stubs/data/dsw-int/lessons/4101.json) from its table of
 * contents for the signed-in student, shows one activity in the player, taps views and reads what the stand-in saved.
 */
object InteractionPlayer {
    private lateinit var player: MainActivityPlayer

    /** The player on activity [index] of the lesson; the server keeps what earlier calls saved unless [fresh]. */
    fun open(index: Int, fresh: Boolean = true): MainActivityPlayer {
        if (fresh) startServer()
        signInWorkbookStudent()
        LessonFlow.activityList = arrayListOf()
        val toc = Robolectric.buildActivity(TocActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), TocActivity::class.java).putExtra("levelId", 4)).setup().get()
        val continueView = toc.findViewById<TextView>(R.id.textProgressStatus)
        idleUntil { continueView.visibility == View.VISIBLE }
        continueView.performClick()
        var started: Intent? = null
        idleUntil { started = shadowOf(toc).nextStartedActivity; started != null }
        var requests = StubServer.log.size
        player = Robolectric.buildActivity(MainActivityPlayer::class.java, started).setup().get()
        awaitSavedResult(requests)
        if (player.lessonViewModel.activityIndex != index) {
            requests = StubServer.log.size
            player.lessonViewModel.jumpToInteraction(index)
            awaitSavedResult(requests)
        }
        return player
    }

    /** Waits until the shown activity has read its saved result, asked for after request number [from]. */
    private fun awaitSavedResult(from: Int) {
        val contentId = player.lessonViewModel.dswActivity!!.contentId
        idleUntil { player.fragment.view != null && StubServer.log.drop(from).any { it.endsWith("/activityResults/$contentId") } && !loading() }
        settle()
    }

    private fun loading() = player.lessonViewModel.loadingScreen.value == true

    /** The saved result of an activity as the stand-in keeps it for the student. */
    fun saved(contentId: String): JSONObject? =
        DswCoreRoutes.progressOf("u1001").results[contentId]?.let { JSONObject(it.toString()) }

    fun interaction(contentId: String): JSONObject = saved(contentId)!!.getJSONArray("interactions").getJSONObject(0)

    fun answers(contentId: String): JSONArray = interaction(contentId).getJSONArray("userAnswer").getJSONObject(0).getJSONArray("answers")

    fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Taps [view] and waits for a save it starts to be answered. */
    fun tap(view: View) {
        view.performClick()
        settle()
        idleUntil { !loading() }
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
