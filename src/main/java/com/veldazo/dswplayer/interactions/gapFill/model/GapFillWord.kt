package com.veldazo.dswplayer.interactions.gapFill.model

import com.veldazo.dswplayer.customViews.customMedia.components.CustomParagraphView

/**
 * A word of a gap-fill paragraph. Type 0 is plain text; type FILL_IN_ANSWERS is a gap whose options
 * open in a sheet; the picked option is kept in editTextString with its correctness.
 */
class GapFillWord(
    type: Int,
    val index: Int?,
    var text: String,
    val desc: String,
    val answer: ArrayList<AnswerOptionsItem>?,
    var editTextString: String = "",
    val isFirstItemAsExample: Boolean? = false,
    var isMultipleAnswer: Boolean = false,
    var isCorrect: Boolean? = null
) : CustomParagraphView.Word(type, text) {
    var userAnswerState: String? = null
}
