package com.veldazo.dswplayer.interactions.dnd.categorise.model

/**
 * A word the user placed in a category, with its checked state and its tap state.
 */
class AnswerByUser(
    val answer: String?,
    var wordcloudstate: WordCloudState = WordCloudState.NEW_WORD,
    var wordstate: WordState? = WordState.NORMAL
) {
    constructor(answer: String?, wordstate: WordState?, state: WordCloudState) : this(answer, state, wordstate)
}
