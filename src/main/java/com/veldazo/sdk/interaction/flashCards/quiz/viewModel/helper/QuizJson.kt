package com.veldazo.sdk.interaction.flashCards.quiz.viewModel.helper

import com.veldazo.sdk.utils.commonData.CanDoStatement

/**
 * Content of a flashcard quiz. Each card shows an image with a statement; the learner swipes right
 * when it is true and left when it is false. The back of the card shows the right picture and
 * text, with audio.
 */
data class QuizJson(
    val title: String?,
    val contentId: String?,
    val type: String?,
    val subType: String?,
    val audioRetryCount: Int?,
    val contents: List<Card>?,
    val scorable: Boolean?,
    val canDoStatement: ArrayList<CanDoStatement>?,
    val focus: List<String>?
) {
    data class Card(
        val id: String?,
        val frontImage: String?,
        val frontText: String?,
        val isTrue: Boolean?,
        val answerAudio: String?,
        val backImage: String?,
        val backText: String?,
        val backAudio: String?,
        val canDoStatement: ArrayList<CanDoStatement>?
    )
}
