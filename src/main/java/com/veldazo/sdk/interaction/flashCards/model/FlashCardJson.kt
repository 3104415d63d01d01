package com.veldazo.sdk.interaction.flashCards.model

import com.veldazo.sdk.utils.commonData.CanDoStatement

/** Content of the word flashcards: each card has a picture, its word and the word's audio. */
data class FlashCardJson(
    val title: String?,
    val contentId: String?,
    val type: String?,
    val subType: String?,
    val instruction: String?,
    val contents: List<Card>?,
    val scorable: Boolean?,
    val canDoStatement: ArrayList<CanDoStatement>?,
    val focus: List<String>?
) {
    data class Card(val id: String?, val image: String?, val text: String?, val audio: String?, val canDoStatement: ArrayList<CanDoStatement>?)
}
