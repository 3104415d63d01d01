package com.veldazo.sdk.interaction.flashCards.presentPronounce.view

import android.view.View
import com.veldazo.sdk.customView.RecordButton
import com.veldazo.sdk.interaction.flashCards.view.FlashCardActivity
import com.veldazo.sdk.utils.Constants
import com.veldazo.sdk.utils.HelperFunctions
import kotlinx.android.synthetic.main.activity_flashcard.*

/**
 * Present and pronounce: the card shows its picture and word; the learner listens and records
 * the word. With speech scoring (present_pronounce_with_asr) the recording is scored and the word
 * coloured by it; a "bad" score counts the card wrong.
 */
class PresentPronounceActivity : FlashCardActivity(), RecordButton.OnRecordListener {

    override val screenName = "iap_flashcards_present_pronounce"
    private val isAsr get() = model.subType == Constants.PP_ASR

    override fun showCard() {
        super.showCard()
        cardWord.visibility = View.VISIBLE
        answerLayout.visibility = View.GONE
        customPlayButton.visibility = View.VISIBLE
        customRecordButton.visibility = View.VISIBLE
        customRecordButton.setRecordListener(this)
        customRecordButton.resetButton()
    }

    override fun onRecordStarted() {
        customPlayButton.disablePlayButton()
    }

    override fun onRecordCompleted(recordedAudioPath: String) {
        customPlayButton.enableButton()
        if (!isAsr) {
            card.answer = true
            nextButton.visibility = View.VISIBLE
            return
        }
        scoreRecording(recordedAudioPath) { response ->
            val isRight = HelperFunctions.getAnswerColor(response) != "bad"
            card.answer = isRight
            showResult(colouredText(HelperFunctions.getAnswerTextList(this, response)), isRight)
        }
    }

    override fun onRecordClicked() {}
}
