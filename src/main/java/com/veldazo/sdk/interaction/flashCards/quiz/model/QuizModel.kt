/*
 * Turns the parsed quiz content into cards, filling in defaults for missing fields, and collects
 * every media address to prefetch before registering with ActivityFlow. A missing isTrue makes the
 * statement count as true, and a missing retry count gives 1. Each card goes both into contents
 * and into the inherited questionArray. The quiz view model copies contents into its own queue,
 * which may later hold repeated entries, while totalQuestions stays the number of cards parsed
 * here.
 */
package com.veldazo.sdk.interaction.flashCards.quiz.model

import com.veldazo.sdk.activity.ActivityFlow
import com.veldazo.sdk.activity.InteractionData
import com.veldazo.sdk.config.DragAndDropConfiguration
import com.veldazo.sdk.interaction.flashCards.quiz.viewModel.helper.QuizJson
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.config.ConfigurationJson

/** Model of the flashcard quiz: its cards, each scored on its first answer. */
class QuizModel(val json: QuizJson, val config: ConfigurationJson) : DragAndDropConfiguration(json, config) {
    val title: String = json.title ?: ""
    val contentId: String = json.contentId ?: ""
    val subType: String = json.subType ?: ""
    val audioRetryCount: Int = json.audioRetryCount ?: 1
    val contents: ArrayList<Contents> = ArrayList()
    val prefetchList: ArrayList<String> = ArrayList()

    init {
        json.contents?.forEach { card ->
            val contents = Contents(
                contentId = card.id ?: "",
                frontImage = card.frontImage ?: "",
                frontText = card.frontText ?: "",
                isTrue = card.isTrue ?: true,
                answerAudio = card.answerAudio,
                backImage = card.backImage,
                backText = card.backText ?: "",
                backAudio = card.backAudio
            )
            contents.canDoStatement = card.canDoStatement
            // Only non-null addresses are queued, in the order front image, back image, answer
            // audio, back audio; a card with just a front image and answer audio adds two.
            listOfNotNull(card.frontImage, card.backImage, card.answerAudio, card.backAudio).forEach { prefetchList.add(it) }
            this.contents.add(contents)
            questionArray.add(contents)
        }
        interactionId = HelperFunctions.getContentIdWithoutTimeStamp(contentId)
        canDoStatement = json.canDoStatement
        focus = json.focus?.toTypedArray()
        // Counted after the loop, so it equals the number of cards, including ones whose fields
        // were all missing.
        totalQuestions = contents.size
        ActivityFlow.addInteractionData(this)
    }

    /** One card. [isTrue] is whether its statement is true; [isAnswered] is set by the first swipe. */
    data class Contents(
        val contentId: String,
        val frontImage: String,
        val frontText: String,
        val isTrue: Boolean,
        val answerAudio: String?,
        val backImage: String?,
        val backText: String,
        val backAudio: String?,
        var isAnswered: Boolean = false
    ) : InteractionData.InteractionQuestion()
}
