package com.belronor.wallstreetenglish.nsechina.prodchina

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.media.MediaRecorder
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import stubserver.StubServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric as a device would: the stand-in server, the Application from the
 * manifest, then its launcher activity. It plays the activity manager (each Intent the app starts is
 * launched the same way, results go back to the caller, finished activities are destroyed), runs the
 * main looper and the clock, writes a PNG of each screen reached to target/screens/ and prints its texts.
 * The system property app.steps lists user actions, done in turn once a screen has settled (3.5 s unchanged; the
 * screen is written just before), separated by ";":
 * "tap <view id>", "text <view id> <text>", "select <spinner id> <position>", "tapText <shown text>",
 * "swipe <view id> left|right", "say <words>", "back", "restart" (closes every screen and starts the launcher
 * activity again).
 * Only views shown on the top screen and its open dialogs and pop-up windows count, topmost first; "<view id>#<n>"
 * takes the n-th of several (from 0); a view with no id is named by its label (content description). A tap is a
 * finger's touch down and up at the centre of the view (scrolled into view first), so the clickable view or list row under it gets it; a swipe moves a finger across the view.
 * A view covered by an open dialog, sheet or pop-up window can't be tapped (the step says so); as on a device, a touch
 * beside a dialog goes to the dialog (which may close on it), not to the screen beneath, and a pop-up window that
 * closes on an outside touch closes. As the microphone, a recording holds, once stopped, the words of the last "say"
 * (nothing said: an empty file); as the speaker, each played sound file lasts 1 s.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi", shadows = [AppLauncher.Microphone::class])
class AppLauncher {
    /** The device's microphone: a stopped recording's file holds what was last said. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        @Implementation
        override fun stop() {
            super.stop()
            File(outputPath).writeText(said)
        }
    }

    private class Screen(val controller: ActivityController<out Activity>, val intent: Intent,
                         val caller: Screen?, val requestCode: Int) {
        val activity: Activity get() = controller.get()
        var resumed = true
    }

    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<Screen>()
    private val shots = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private var shotCount = 0
    private var lastActivity: Activity? = null

    @Test
    fun start() {
        StubServer.start()
        StubServer.reset()
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        val steps = (System.getProperty("app.steps") ?: "").split(";").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, null, -1)
        var quiet = 0
        while (stack.isNotEmpty() && quiet < 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            if (manageActivities()) {
                quiet = 0
            } else if (++quiet == 34) {
                show()
            } else if (quiet == 35 && steps.isNotEmpty()) {
                act(steps.removeAt(0))
                quiet = 0
            }
        }
        println(if (stack.isEmpty()) "== the app has closed" else "== settled on ${stack.last().activity.javaClass.simpleName}")
    }

    /** Launches the Intents the app started and destroys finished activities; true if anything changed. */
    private fun manageActivities(): Boolean {
        var changed = false
        val source = stack.lastOrNull()?.activity ?: lastActivity ?: return false
        while (true) {
            val next = shadowOf(source).nextStartedActivityForResult ?: break
            launch(next.intent, stack.lastOrNull(), next.requestCode)
            changed = true
        }
        for (screen in stack.filter { it.activity.isFinishing }) {
            close(screen)
            changed = true
        }
        stack.lastOrNull()?.takeIf { !it.resumed }?.let {
            it.controller.restart().resume()
            it.resumed = true
        }
        return changed
    }

    private fun launch(intent: Intent, caller: Screen?, requestCode: Int) {
        val name = intent.component?.takeIf { it.packageName == app.packageName }?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        if (name == null) {
            println("== leaves the app: $intent")
            return
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.toList().forEach { it.activity.finish(); close(it) }
        stack.lastOrNull()?.takeIf { it.resumed }?.let {
            it.controller.pause().stop()
            it.resumed = false
        }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(name) as Class<out Activity>, intent).setup()
        stack.add(Screen(controller, intent, caller, requestCode))
        lastActivity = controller.get()
        println("== ${name.substringAfterLast('.')}")
    }

    private fun close(screen: Screen) {
        stack.remove(screen)
        if (screen.resumed) screen.controller.pause()
        screen.controller.stop().destroy()
        val caller = screen.caller
        if (caller != null && screen.requestCode >= 0 && caller in stack) {
            val result = shadowOf(screen.activity)
            shadowOf(caller.activity).receiveResult(screen.intent, result.resultCode, result.resultIntent)
        }
    }

    /** The top screen's shown windows, topmost first: its pop-up windows and dialogs, then the screen itself. */
    private fun windows(): List<View> = stack.last().activity.let { top ->
        WindowManagerGlobal.getInstance().windowViews.filter { it.isShown && (it == top.window.decorView || owner(it.context) == top) }.reversed()
            .sortedBy { it == top.window.decorView } // the screen's own window lies under its dialogs and pop-ups
    }

    private fun owner(c: Context): Context = if (c is ContextWrapper && c !is Activity) owner(c.baseContext) else c

    private fun shown(view: View): List<View> = (if (view.isShown) listOf(view) else emptyList()) +
        ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    /** Writes the screen (with its dialogs and pop-up windows where they are shown) to a PNG and prints its texts. */
    private fun show() {
        val activity = stack.last().activity
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows().reversed()) {
            if (flags(window) and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb(128, 0, 0, 0))
            val frame = frame(window)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        val file = File(shots, "%02d-%s.png".format(++shotCount, activity.javaClass.simpleName))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("-- ${activity.javaClass.simpleName} (${file.path})")
        windows().forEach { texts(it) }
    }

    private fun flags(window: View) = (window.layoutParams as WindowManager.LayoutParams).flags

    /** Where [window] is on the screen: its size placed by its gravity and offset. */
    private fun frame(window: View): Rect {
        val root = stack.last().activity.window.decorView
        val params = window.layoutParams as WindowManager.LayoutParams
        return Rect().also { Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, root.width, root.height), params.x, params.y, it) }
    }

    private fun texts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("   " + view.text.toString().replace("\n", " / "))
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }

    private fun act(step: String) {
        println("> $step")
        val words = step.split(" ", limit = 3)
        if (words[0] == "back") {
            stack.last().activity.onBackPressed()
            return
        }
        if (words[0] == "say") {
            said = step.substringAfter(" ", "")
            return
        }
        if (words[0] == "restart") {
            stack.toList().forEach { it.activity.finish(); close(it) }
            launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, null, -1)
            return
        }
        val views = windows().flatMap { shown(it) }
        val name = words[1].substringBefore("#")
        val found = if (words[0] == "tapText") views.filter { it is TextView && it.text.toString().equals(step.substringAfter(" "), true) }
            else listOf(app.packageName, "android").map { app.resources.getIdentifier(name, "id", it) }
                .filter { it != 0 }.flatMap { id -> views.filter { it.id == id } }
                .ifEmpty { views.filter { it.contentDescription?.toString() == name } }
        val view = found.getOrNull(words[1].substringAfter("#", "0").toIntOrNull() ?: 0)
        val target = generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable || it.parent.let { p -> p is AdapterView<*> && p !is Spinner } }
        when {
            view == null -> println("   no view '${words[1]}' on this screen")
            words[0] == "text" -> (view as TextView).text = words.getOrElse(2) { "" }
            words[0] == "select" -> (view as AdapterView<*>).setSelection(words[2].toInt())
            words[0] == "swipe" -> touch(view, (0..8).map { (if (words[2] == "left") 0.9f - it * 0.1f else 0.1f + it * 0.1f) to 0.5f })
            target?.isEnabled == false -> println("   '${words[1]}' can't be tapped")
            else -> touch(view, listOf(0.5f to 0.5f, 0.5f to 0.5f))
        }
    }

    /** A finger on the shown part of [view] (scrolled into view first): down at the first point (fractions of its
     *  width and height), moves, up at the last, 20 ms apart. As on a device, a window above the view's own (a dialog
     *  or pop-up window) that holds the first point covers the view; one outside the point that is modal (a dialog)
     *  gets the touch instead, and those that watch outside touches (a pop-up window) are told of it. */
    private fun touch(view: View, points: List<Pair<Float, Float>>) {
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        val part = Rect()
        if (!view.getGlobalVisibleRect(part)) return println("   not on the screen")
        frame(view.rootView).let { part.offset(it.left, it.top) }
        val x = (part.left + points[0].first * part.width()).toInt()
        val y = (part.top + points[0].second * part.height()).toInt()
        val above = windows().takeWhile { it != view.rootView }.filter { flags(it) and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0 }
        val modal = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        val window = above.firstOrNull { frame(it).contains(x, y) || flags(it) and modal == 0 } ?: view.rootView
        if (window != view.rootView && frame(window).contains(x, y)) return println("   covered by an open dialog, sheet or pop-up window")
        val down = SystemClock.uptimeMillis()
        for (watcher in above.takeWhile { it != window }.filter { flags(it) and WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH != 0 }) {
            val event = MotionEvent.obtain(down, down, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0)
            watcher.dispatchTouchEvent(event)
            event.recycle()
        }
        val origin = frame(window)
        points.forEachIndexed { i, (px, py) ->
            if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                part.left + px * part.width() - origin.left, part.top + py * part.height() - origin.top, 0)
            window.dispatchTouchEvent(event)
            event.recycle()
        }
    }
}

private var said = ""

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(AppLauncher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
