package com.veldazo.sdk.interaction.flashCards.typeIn.view

import android.view.View
import com.veldazo.sdk.interaction.flashCards.model.FlashCardModel
import com.veldazo.sdk.interaction.flashCards.view.FlashCardActivity
import kotlinx.android.synthetic.main.activity_flashcard.*

/**
 * Retrieve by typing: the card shows only its picture; the learner types the word and checks it
 * (letters and digits, any case). The word is then shown, with its audio.
 */
class TypeInActivity : FlashCardActivity() {

    override val screenName = "iap_flashcards_type_in"

    override fun showCard() {
        super.showCard()
        cardWord.visibility = View.INVISIBLE
        customPlayButton.visibility = View.GONE
        customRecordButton.visibility = View.GONE
        answerLayout.visibility = View.VISIBLE
        answerInput.setText("")
        answerInput.isEnabled = true
        checkAnswerButton.isEnabled = true
        checkAnswerButton.setOnClickListener { check() }
    }

    private fun check() {
        val typed = FlashCardModel.normalise(answerInput.text.toString())
        if (typed.isEmpty()) return
        val isRight = typed == FlashCardModel.normalise(card.text)
        card.answer = isRight
        answerInput.isEnabled = false
        checkAnswerButton.isEnabled = false
        cardWord.visibility = View.VISIBLE
        customPlayButton.visibility = View.VISIBLE
        showResult(answerInput.text.toString(), isRight)
    }
}
