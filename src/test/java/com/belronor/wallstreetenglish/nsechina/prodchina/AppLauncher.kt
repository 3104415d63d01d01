package com.belronor.wallstreetenglish.nsechina.prodchina

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
import org.robolectric.shadows.ShadowDialog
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
 * The system property app.steps lists user actions, done in turn once a screen has settled (3.5 s unchanged),
 * separated by ";":
 * "tap <view id>", "text <view id> <text>", "select <spinner id> <position>", "tapText <shown text>", "back",
 * "restart" (closes every screen and starts the launcher activity again). Only views shown on the top screen (or its
 * dialog) count; "<view id>#<n>" takes the n-th of several (from 0), and a tap goes to the nearest clickable view around it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class AppLauncher {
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
        val steps = (System.getProperty("app.steps") ?: "").split(";").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, null, -1)
        var quiet = 0
        while (stack.isNotEmpty() && quiet < 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            if (manageActivities()) {
                quiet = 0
            } else if (++quiet == 15) {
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

    /** The dialog shown over the top screen (one of a screen beneath it is hidden, as on a device). */
    private fun dialog(): Dialog? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && owner(it.context) == stack.lastOrNull()?.activity }

    private fun owner(c: Context): Context = if (c is ContextWrapper && c !is Activity) owner(c.baseContext) else c

    private fun shown(view: View): List<View> = (if (view.isShown) listOf(view) else emptyList()) +
        ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    /** Writes the screen (with a dialog shown over it) to a PNG and prints its texts. */
    private fun show() {
        val activity = stack.last().activity
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        val dialogRoot = dialog()?.window?.decorView
        if (dialogRoot != null) {
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            canvas.translate((root.width - dialogRoot.width) / 2f, (root.height - dialogRoot.height) / 2f)
            dialogRoot.draw(canvas)
        }
        val file = File(shots, "%02d-%s.png".format(++shotCount, activity.javaClass.simpleName))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("-- ${activity.javaClass.simpleName} (${file.path})")
        (listOf(root) + listOfNotNull(dialogRoot)).forEach { texts(it) }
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
        if (words[0] == "restart") {
            stack.toList().forEach { it.activity.finish(); close(it) }
            launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, null, -1)
            return
        }
        val views = listOfNotNull(dialog()?.window?.decorView, stack.last().activity.window.decorView).flatMap { shown(it) }
        val name = words[1].substringBefore("#")
        val found = if (words[0] == "tapText") views.filter { it is TextView && it.text.toString().equals(step.substringAfter(" "), true) }
            else listOf(app.packageName, "android").map { app.resources.getIdentifier(name, "id", it) }
                .filter { it != 0 }.flatMap { id -> views.filter { it.id == id } }
        val view = found.getOrNull(words[1].substringAfter("#", "0").toIntOrNull() ?: 0)
        val target = generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable || it.parent.let { p -> p is AdapterView<*> && p !is Spinner } }
        when {
            view == null -> println("   no view '${words[1]}' on this screen")
            words[0] == "text" -> (view as TextView).text = words.getOrElse(2) { "" }
            words[0] == "select" -> (view as AdapterView<*>).setSelection(words[2].toInt())
            target == null || !target.isEnabled -> println("   '${words[1]}' can't be tapped")
            !target.isClickable -> (target.parent as AdapterView<*>).let {
                it.performItemClick(target, it.getPositionForView(target), it.getItemIdAtPosition(it.getPositionForView(target)))
            }
            else -> target.performClick()
        }
    }
}

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(AppLauncher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
