package com.veldazo.dswplayer.interactions.fillIn.model

import com.veldazo.dswplayer.customViews.customMedia.components.CustomParagraphView

/**
 * A word of a fill-in paragraph. Type 0 is plain text; type FILL_IN_ANSWERS is a gap holding the
 * typed text (editTextString) and its checked state.
 */
class FillInWord(
    type: Int,
    val index: Int,
    var text: String,
    val desc: String,
    val answer: String,
    var editTextString: String = "",
    val isFirstItemAsExample: Boolean = false
) : CustomParagraphView.Word(type, text) {
    var isCorrect: Boolean? = null
    var userAnswerState: String? = null
    var isMultipleAnswer: Boolean = false
}
