package com.veldazo.sdk.interaction

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.commonMC.json.MultipleChoiceJson
import com.veldazo.sdk.interaction.commonMC.json.ReadForMeaningJson
import com.veldazo.sdk.interaction.commonMC.json.TextResponseJson
import com.veldazo.sdk.interaction.commonMC.json.WatchForLanguageJson
import com.veldazo.sdk.interaction.commonMC.json.WatchForMeaningJson
import com.veldazo.sdk.interaction.commonMC.view.CommonMcActivityView
import com.veldazo.sdk.interaction.recording.conversation.model.ConversationJson
import com.veldazo.sdk.interaction.recording.conversation.view.ConversationActivity
import com.veldazo.sdk.interaction.recording.readNRepeat.view.readAndRecord.ReadNRecordActivity
import com.veldazo.sdk.interaction.recording.readNRepeat.view.repeatAndPractice.RepeatNPracticeActivity
import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.helper.ReadNRecordJson
import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.helper.RepeatNPracticeJson
import com.veldazo.sdk.interaction.recordingASR.conversationASR.model.ConversationASRJson
import com.veldazo.sdk.interaction.recordingASR.conversationASR.view.ConversationASRActivity
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.view.readAndRecordASR.ReadNRecordActivityASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.view.repeatAndPracticeASR.RepeatNPracticeActivityASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.ReadNRecordJsonASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.RepeatNPracticeJsonASR
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import testsupport.idleUntil
import testsupport.startServer
import java.time.Duration

/** Downloads an sdk-a content file from the stand-in with the app's DownloadTask, as the player does. */
fun downloadContent(name: String): JSONObject {
    val base = startServer()
    var json: JSONObject? = null
    DownloadTask.downloadJsonUrl(RuntimeEnvironment.getApplication(), "$base/content/sdk-a/$name", { json = it }, {}, {})
    idleUntil { json != null }
    return json!!.put("contentId", name.removeSuffix(".json"))
}

/** The Intent Presenter.openInteraction builds for this area's content kinds. */
fun presenterIntent(json: JSONObject, config: ConfigurationJson = ConfigurationJson()): Intent {
    val context = RuntimeEnvironment.getApplication()
    val gson = HelperFunctions.gson
    val text = json.toString()
    val type = json.getString("type")
    val subType = json.getString("subType")
    val intent = when {
        subType == "prompt_response" || subType == "choose_picture" -> Intent(context, CommonMcActivityView::class.java)
            .putExtra("multiple_choice_prompt", gson.fromJson(text, MultipleChoiceJson::class.java))
        type == "meaning" && subType.startsWith("read_for_meaning") -> Intent(context, CommonMcActivityView::class.java)
            .putExtra("read_for_meaning", gson.fromJson(text, ReadForMeaningJson::class.java))
        type == "multiple_choice" && subType == "text_responses" -> Intent(context, CommonMcActivityView::class.java)
            .putExtra("text_response", gson.fromJson(text, TextResponseJson::class.java))
        type == "language" -> Intent(context, CommonMcActivityView::class.java)
            .putExtra("watch_for_language", gson.fromJson(text, WatchForLanguageJson::class.java))
        type == "meaning" -> Intent(context, CommonMcActivityView::class.java)
            .putExtra("watch_for_meaning", gson.fromJson(text, WatchForMeaningJson::class.java))
        type == "recording" && subType == "read_and_record" -> Intent(context, ReadNRecordActivity::class.java)
            .putExtra("jsonKey", gson.fromJson(text, ReadNRecordJson::class.java))
        type == "recording" && subType == "repeat_from_audio" -> Intent(context, RepeatNPracticeActivity::class.java)
            .putExtra("jsonKey", gson.fromJson(text, RepeatNPracticeJson::class.java))
        type == "recording" -> Intent(context, ConversationActivity::class.java)
            .putExtra("jsonKey", gson.fromJson(text, ConversationJson::class.java))
        subType == "read_and_record" -> Intent(context, ReadNRecordActivityASR::class.java)
            .putExtra("jsonKey", gson.fromJson(text, ReadNRecordJsonASR::class.java))
        subType == "repeat_from_audio" -> Intent(context, RepeatNPracticeActivityASR::class.java)
            .putExtra("jsonKey", gson.fromJson(text, RepeatNPracticeJsonASR::class.java))
        else -> Intent(context, ConversationASRActivity::class.java)
            .putExtra("jsonKey", gson.fromJson(text, ConversationASRJson::class.java))
    }
    return intent.putExtra("iapConfigKey", config)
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
fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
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
