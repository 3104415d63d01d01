package com.veldazo.sdk.interaction.flashCards.retrieveASR.view

import android.view.View
import com.veldazo.sdk.customView.RecordButton
import com.veldazo.sdk.interaction.flashCards.view.FlashCardActivity
import com.veldazo.sdk.utils.HelperFunctions
import kotlinx.android.synthetic.main.activity_flashcard.*

/**
 * Retrieve with speech scoring: the card shows only its picture; the learner says the word. The
 * recording is scored; a "good" score (61-100) counts the card right, and the word is then shown
 * coloured by the score.
 */
class RetrieveASRActivity : FlashCardActivity(), RecordButton.OnRecordListener {

    override val screenName = "iap_flashcards_retrieve_asr"

    override fun showCard() {
        super.showCard()
        cardWord.visibility = View.INVISIBLE
        answerLayout.visibility = View.GONE
        customPlayButton.visibility = View.GONE
        customRecordButton.visibility = View.VISIBLE
        customRecordButton.setRecordListener(this)
        customRecordButton.resetButton()
    }

    override fun onRecordStarted() {}

    override fun onRecordCompleted(recordedAudioPath: String) {
        scoreRecording(recordedAudioPath) { response ->
            val isRight = HelperFunctions.getRetrieveAnswerColor(response) == "good"
            if (card.answer == null) card.answer = isRight
            cardWord.visibility = View.VISIBLE
            customPlayButton.visibility = View.VISIBLE
            showResult(colouredText(HelperFunctions.getRetrieveAnswerTextList(this, response)), isRight)
        }
    }

    override fun onRecordClicked() {}
}
