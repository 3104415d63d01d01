package com.veldazo.dswplayer.interactions.dnd.categorise.model

/**
 * One word-bank entry: the word, how many copies are still in the bank (count) out of how many
 * the content gives (actualCount), and its tap state. usedCount counts the copies placed in gaps.
 */
class AnswerReference(val answer: String, var count: Int, var wordstate: WordState, val actualCount: Int) {
    var usedCount: Int = 0
}
