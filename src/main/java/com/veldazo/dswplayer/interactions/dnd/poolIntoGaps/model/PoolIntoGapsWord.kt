package com.veldazo.dswplayer.interactions.dnd.poolIntoGaps.model

import com.veldazo.dswplayer.customViews.customMedia.components.CustomParagraphView

/**
 * A word of a pool-into-gaps paragraph. Type 0 is plain text; type POOL_INTO_GAPS is a gap whose
 * answer (alternatives split by "^^") is matched against the word the user placed in it.
 */
class PoolIntoGapsWord(
    type: Int,
    var text: String,
    val desc: String,
    val index: Int,
    val answer: String? = null,
    var selectedAnswer: String? = "",
    val isFirstItemAsExample: Boolean? = false
) : CustomParagraphView.Word(type, text) {
    var isCorrect: Boolean = false
    var isRevealAnswer: Boolean = false
    var isCleared: Boolean = false
    var userAnswerState: String? = ""
    var isMultipleAnswer: Boolean = false
}
