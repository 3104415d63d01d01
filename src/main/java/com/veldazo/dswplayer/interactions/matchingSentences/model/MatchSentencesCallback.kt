package com.veldazo.dswplayer.interactions.matchingSentences.model

/**
 * What the matching list reports to its screen.
 */
interface MatchSentencesCallback {
    fun enableCheckAnswerButton(show: Boolean)
    fun enableNextButton()
    fun updateUserAnswers()
}
