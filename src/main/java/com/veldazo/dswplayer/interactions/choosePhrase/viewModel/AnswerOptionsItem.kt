package com.veldazo.dswplayer.interactions.choosePhrase.viewModel

import com.veldazo.dswplayer.lesson.model.JsonParcelable

/** A choose-phrase option from the content JSON, with the user's choice on it. */
class AnswerOptionsItem(
    var option: String? = null,
    var isCorrect: Boolean? = null,
    var isUserSelected: Boolean? = false,
    var correctAnswerType: Int = 0,
    var userAnswerState: String? = null
) : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = creator<AnswerOptionsItem>()
    }
}
