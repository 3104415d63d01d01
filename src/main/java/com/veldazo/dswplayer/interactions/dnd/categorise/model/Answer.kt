package com.veldazo.dswplayer.interactions.dnd.categorise.model

import com.veldazo.dswplayer.lesson.model.JsonParcelable

/** A word of a category in the content JSON. */
class Answer(wordState: WordCloudState = WordCloudState.FINAL_WORD, var answer: String? = null) : JsonParcelable() {
    var wordcloudstate: WordCloudState = wordState

    companion object {
        @JvmField val CREATOR = creator<Answer>()
    }
}
