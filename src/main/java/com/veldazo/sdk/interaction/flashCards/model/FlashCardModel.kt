/*
 * Builds the flashcard model from the parsed content, and the screen later records each card's
 * answer on it. Each card gets empty strings for a missing id or word and keeps its own can-do
 * statements. The cards also go into the inherited question list before the model registers itself
 * with ActivityFlow. percentage turns the count of right answers into a whole-number score.
 */
package com.veldazo.sdk.interaction.flashCards.model

import com.veldazo.sdk.activity.ActivityFlow
import com.veldazo.sdk.activity.InteractionData
import com.veldazo.sdk.config.DragAndDropConfiguration
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.config.ConfigurationJson
import java.util.Locale
import kotlin.math.roundToInt

/** Model of the word flashcards: the cards in order, each scored once answered. */
class FlashCardModel(val json: FlashCardJson, val config: ConfigurationJson) : DragAndDropConfiguration(json, config) {
    val title: String = json.title ?: ""
    val contentId: String = json.contentId ?: ""
    val subType: String = json.subType ?: ""
    val instruction: String = json.instruction ?: ""
    val cards: ArrayList<Card> = ArrayList()

    init {
        // A null contents list leaves cards empty; image and audio stay nullable because the
        // screen skips their download when absent.
        json.contents?.forEach { card ->
            cards.add(Card(card.id ?: "", card.image, card.text ?: "", card.audio).also { it.canDoStatement = card.canDoStatement })
        }
        // questionArray holds the same Card objects, so an answer set on a card is seen through
        // either list.
        questionArray.addAll(cards)
        interactionId = HelperFunctions.getContentIdWithoutTimeStamp(contentId)
        canDoStatement = json.canDoStatement
        focus = json.focus?.toTypedArray()
        ActivityFlow.addInteractionData(this)
    }

    /**
     * Cards whose answer is null or false count as not right; 3 right out of 7 gives 300/7 =
     * 42.86, rounded to 43, and no cards gives 0 instead of dividing by zero.
     */
    fun percentage(): Int = if (cards.isEmpty()) 0 else (cards.count { it.answer == true } * 100f / cards.size).roundToInt()

    data class Card(val id: String, val image: String?, val text: String, val audio: String?) : InteractionData.InteractionQuestion()

    companion object {
        /** Letters and digits only, lower case: "Don't!" and "dont" are the same answer. */
        fun normalise(text: String) = HelperFunctions.setHtml(text).replace(Regex("[^A-Za-z0-9]"), "").lowercase(Locale.ENGLISH)
    }
}
