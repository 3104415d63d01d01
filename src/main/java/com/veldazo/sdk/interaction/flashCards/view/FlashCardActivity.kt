/*
 * A base screen for the flashcard interactions. onCreate builds the model from the intent extras,
 * fills the header and shows the first card, and each subclass's showCard override adds its own
 * controls after calling this one. index is the shared position: card, showCard, scoreRecording
 * and next all read it, and next moves it forward until the last card, after which result leaves
 * the screen. Subclasses set each card's answer and call showResult, which reveals Next. Media
 * downloads and speech scoring offer a retry from a snackbar on failure.
 */
package com.veldazo.sdk.interaction.flashCards.view

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.customView.PlayButton
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.flashCards.model.FlashCardJson
import com.veldazo.sdk.interaction.flashCards.model.FlashCardModel
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.SpeechResponse
import com.veldazo.sdk.utils.Analytics
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.SpeechacheRequest
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlinx.android.synthetic.main.activity_flashcard.*
import java.io.File

/**
 * The word flashcards, one card at a time: its picture, and what the screen asks of the learner
 * (listen and say it, say it from the picture, or type it). Next moves to the next card; after the
 * last one the result, or the next page of the activity.
 */
abstract class FlashCardActivity : AppCompatActivity(), HeaderView.Callbacks, PlayButton.OnPlayListener {

    lateinit var model: FlashCardModel
    protected var index = 0
    protected val card: FlashCardModel.Card get() = model.cards[index]
    protected abstract val screenName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flashcard)
        HelperFunctions.setOrientation(this)
        // The lines below read model, so the screen needs extras carrying "jsonKey" and
        // "iapConfigKey" to start.
        intent.extras?.let {
            model = FlashCardModel(
                HelperFunctions.gson.fromJson(it.getString("jsonKey"), FlashCardJson::class.java),
                it.get("iapConfigKey") as ConfigurationJson
            )
        }
        headerView.setCallback(this)
        headerView.setTitle(model.title)
        headerView.findViewById<TextView>(R.id.contentId).text = model.contentId
        headerView.findViewById<TextView>(R.id.instructions).text = HelperFunctions.setHtml(model.instruction)
        customPlayButton.setPlayListener(this)
        nextButton.setOnClickListener { next() }
        // With no cards there is nothing to show, so the screen goes straight to result, which
        // reports 0 when the model is scorable.
        if (model.cards.isEmpty()) result() else showCard()
    }

    /** Shows the current card; the screen then shows or hides what it asks for. */
    protected open fun showCard() {
        // Pagination is one-based: the first of 5 cards shows "1/5".
        headerView.setPagination("${index + 1}/${model.cards.size}")
        // Hidden on every new card, so Next appears only once the subclass shows a result or
        // reveals it itself.
        nextButton.visibility = View.GONE
        cardResult.visibility = View.GONE
        cardWord.text = HelperFunctions.setHtml(card.text)
        // Cleared first so the previous card's picture does not stay while the new one downloads.
        cardImage.setImageDrawable(null)
        card.image?.let { url -> download(url) { HelperFunctions.loadImageView(this, cardImage, it) } }
        // Play stays disabled until the card's audio file has downloaded; a card without audio
        // keeps it disabled.
        customPlayButton.disablePlayButton()
        card.audio?.let { url -> download(url) { customPlayButton.enablePlayButton(it) } }
    }

    protected fun showResult(text: CharSequence, isRight: Boolean) {
        cardResult.text = text
        cardResult.setTextColor(getColor(if (isRight) R.color.correct_sdkb else R.color.wrong_sdkb))
        cardResult.visibility = View.VISIBLE
        nextButton.visibility = View.VISIBLE
    }

    private fun next() {
        // With 4 cards index runs 0..3; at index 3 the test 3 < 3 fails, so Next opens the result.
        if (index < model.cards.size - 1) {
            index++
            showCard()
        } else {
            result()
        }
    }

    private fun result() {
        // Scorable models pass the rounded percentage of right cards as a string, others pass
        // null; a model without a result goes to the empty loader instead, and finish closes this
        // screen either way.
        if (model.isResult) HelperFunctions.openResultWithData(this, if (model.isScorable) model.percentage().toString() else null)
        else HelperFunctions.openEmptyLoaderActivity(this)
        finish()
    }

    /**
     * On a connection or server error a snackbar offers to retry the same url with the same
     * completion, so completion runs only once a download succeeds.
     */
    protected fun download(url: String, completion: (String) -> Unit) {
        DownloadTask().download(this, model.subType, url, object : DownloadTask.Callbacks {
            override fun onDownloadCompleted(fileDownloadedPath: String) = completion(fileDownloadedPath)

            override fun internetDisconnected() {
                CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) { download(url, completion) }.show()
            }

            override fun downloadError() {
                CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) { download(url, completion) }.show()
            }
        })
    }

    /** Sends a recording of the current card's word to the speech-scoring service. */
    protected fun scoreRecording(recordedAudioPath: String, completion: (SpeechResponse) -> Unit) {
        val file = File(recordedAudioPath)
        val text = HelperFunctions.setHtml(card.text)
        // A null response is handled like a server error; every failure's snackbar reruns
        // scoreRecording on the same file, so completion only ever receives a response.
        HelperFunctions.asrWebService(
            text,
            SpeechacheRequest(text, "$index", model.contentId, model.subType, card.id, file.name, "", "Student", "", "", file.toString()),
            file,
            { response -> response?.let(completion) ?: showError(CustomSnackbar.Type.API, recordedAudioPath, completion) },
            { showError(CustomSnackbar.Type.INTERNET, recordedAudioPath, completion) },
            { showError(CustomSnackbar.Type.API, recordedAudioPath, completion) }
        )
    }

    private fun showError(type: CustomSnackbar.Type, path: String, completion: (SpeechResponse) -> Unit) {
        CustomSnackbar.make(rootLayout, type) { scoreRecording(path, completion) }.show()
    }

    /** The word with each part coloured by its speech score. */
    protected fun colouredText(words: List<CharSequence>): CharSequence {
        val text = SpannableStringBuilder()
        // Parts are joined with single spaces, so ["ap", "ple"] becomes "ap ple"; appending to a
        // SpannableStringBuilder keeps each part's colour spans.
        words.forEachIndexed { i, word -> text.append(if (i == 0) "" else " ").append(word) }
        return text
    }

    override fun onPlayAudioStarted() {}

    /**
     * Once the audio finishes, the play button is enabled again.
     */
    override fun onPlayAudioCompleted() {
        customPlayButton.enableButton()
    }

    override fun closeInteractions() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // screenName comes from the subclass, so each flashcard screen reports under its own name.
        Analytics.sendScreenViews(this, screenName, javaClass.simpleName)
        Analytics.sendFireBaseEvent(this, screenName, javaClass.simpleName)
    }

    override fun onBackPressed() {
        // Back does not close the screen directly; it shows the exit dialog and hands it the call
        // that finishes the screen.
        HelperFunctions.showMaterialAlert(
            this,
            getString(R.string.exit_dialog_title),
            getString(R.string.exit_dialog_desc),
            getString(R.string.exit_dialog_positive),
            getString(R.string.exit_dialog_negative)
        ) { finish() }
    }
}
