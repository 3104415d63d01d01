package com.veldazo.sdk.interaction

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.veldazo.ls.lib.application.APIConfig
import com.veldazo.sdk.Presenter
import com.veldazo.sdk.R
import com.veldazo.sdk.Session
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.config.ConfigurationJson
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import testsupport.startServer

/** Helpers of the interaction tests: the Intent the Presenter sends, finding views, letting time pass. */
object SdkB {

    fun app(): android.app.Application = RuntimeEnvironment.getApplication()

    /** Starts the stand-in and the player's session, as the app does at start. */
    fun start() {
        startServer()
        Session.init(app())
        // As after sign-in: speech scoring and assets at the stand-in.
        HelperFunctions.setConfiguration(APIConfig.asrUrl, "Standard", "u1001", "Learner", "c01", "Mobile", APIConfig.iapAssertUrl)
    }

    /** Feedback settings of the server configuration. */
    fun config(delayed: Boolean = false, paginated: Boolean = false, mcqRetry: Boolean = false) = ConfigurationJson().apply {
        dragDrop = ConfigurationJson.DragDropConfiguration().also { it.delayedFeedback = delayed }
        mcqPage = ConfigurationJson.McqPageConfiguration().also { it.delayedFeedback = delayed; it.mcqRetry = mcqRetry }
        pagination = ConfigurationJson.PaginationConfiguration().also { it.showPagination = paginated }
    }

    /**
     * The Intent the Presenter sends for a content file of the stand-in (with its contentId, as
     * when it is opened by address); [edit] may change the content first.
     */
    fun intent(cls: Class<*>, file: String, config: ConfigurationJson = config(), edit: (JSONObject) -> Unit = {}): Intent {
        val json = JSONObject(StubServer.data("content/sdk-b/$file").replace("{{base}}", StubServer.baseUrl))
        json.put("contentId", file.removeSuffix(".json"))
        edit(json)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        Presenter.openInteraction(host, json, config)
        val intent = shadowOf(host).nextStartedActivity
        check(intent?.component?.className == cls.name) { "Presenter opened ${intent?.component?.className}" }
        return intent
    }

    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun views(root: View, description: String): List<View> {
        val found = ArrayList<View>()
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        return found.filter { it.contentDescription?.toString() == description }
    }

    /** The shown view with this content description that takes taps (or the first shown one). */
    fun view(activity: Activity, description: String): View {
        val shown = views(activity.window.decorView, description).filter { it.isShown }
        return shown.firstOrNull { it.hasOnClickListeners() } ?: shown.first()
    }

    fun tap(activity: Activity, description: String) {
        view(activity, description).performClick()
        idle()
    }

    /** Taps the child [id] of the view described [description] (e.g. a gap's slot). */
    fun tapChild(activity: Activity, description: String, id: Int) {
        view(activity, description).findViewById<View>(id).performClick()
        idle()
    }

    /** Taps the row described [description] in the bottom sheet shown under [tag]. */
    fun tapInSheet(activity: androidx.fragment.app.FragmentActivity, tag: String, description: String, delay: Long = 400) {
        val sheet = activity.supportFragmentManager.findFragmentByTag(tag)!!
        views(sheet.requireView(), description).first().performClick()
        idle(delay)
    }

    /** The texts of the shown TextViews with this id, in layout order. */
    fun texts(activity: Activity, id: Int): List<String> {
        val found = ArrayList<String>()
        fun walk(view: View) {
            if (view.id == id && view.isShown && view is android.widget.TextView) found.add(view.text.toString())
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Types into the full-screen input the fill-in opens and presses Done. */
    fun typeInDialog(text: String) {
        val input = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.answerInput)
        input.setText(text)
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    /** Drags the finger across [view] by [dx] pixels, as a swipe. */
    fun swipe(view: View, dx: Float) {
        val time = android.os.SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        listOf(android.view.MotionEvent.ACTION_DOWN to x, android.view.MotionEvent.ACTION_MOVE to x + dx / 2, android.view.MotionEvent.ACTION_MOVE to x + dx,
            android.view.MotionEvent.ACTION_UP to x + dx).forEach { (action, at) ->
            val event = android.view.MotionEvent.obtain(time, time, action, at, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        idle()
    }

    /** The activity started last by [activity], if any. */
    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
