package com.veldazo.sdk.interaction

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import com.veldazo.sdk.Presenter
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import testsupport.idleUntil
import testsupport.startServer
import java.time.Duration

/** Opens an sdk-a content file of the stand-in with Presenter.openInteractionUrl, as the player does; the Intent it started. */
fun presenterIntent(name: String, config: ConfigurationJson = ConfigurationJson()): Intent {
    val base = startServer()
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    Presenter.openInteractionUrl(host, "$base/content/sdk-a/$name", config, {}, {}, {})
    idleUntil { shadowOf(host).peekNextStartedActivity() != null }
    return shadowOf(host).nextStartedActivity
}

/** Every media file plays for 200 ms under Robolectric's MediaPlayer. */
fun shortMedia() {
    ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(200, 0) }
}

/** Runs the main looper and its clock forward (animations, media, delayed posts). */
fun advance(ms: Long = 1000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** Runs the looper and its clock in small steps until [done] holds (downloads arrive from Volley's threads). */
fun runUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        advance(100)
        Thread.sleep(10)
    }
}

/** Stands in for the microphone: writes [bytes] where the record button is recording to. */
fun speakInto(recordButton: Any, bytes: ByteArray) {
    val field = recordButton.javaClass.getDeclaredField("outputPath").apply { isAccessible = true }
    java.io.File(field.get(recordButton) as String).writeBytes(bytes)
}

/** The shown TextViews' texts below [root]. */
fun shownTexts(root: View): List<String> {
    val texts = ArrayList<String>()
    fun walk(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotEmpty()) texts.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return texts
}

fun shownTexts(activity: Activity) = shownTexts(activity.window.decorView)

/** The shown TextView with this text below [root]. */
fun textView(root: View, text: String): TextView {
    var found: TextView? = null
    fun walk(v: View) {
        if (found != null || !v.isShown) return
        if (v is TextView && v.text.toString() == text) found = v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return found ?: throw AssertionError("no shown text \"$text\" in ${shownTexts(root)}")
}
