package com.veldazo.dswplayer.interactions.matchingSentences.model

import com.veldazo.dswplayer.lesson.model.MatchingQuestions

/**
 * One row of a matching activity: the fixed left sentence (firstSegment), the right sentence the
 * user placed next to it (secondSegment) and the right sentence that belongs there (correctMatch).
 */
class MatchSentenceModel(
    var state: MatchCellState,
    var firstSegment: MatchingQuestions,
    var secondSegment: MatchingQuestions,
    val correctMatch: MatchingQuestions,
    var position: Int = 0,
    val isFirstItemAsExample: Boolean = false,
    var isCorrect: Boolean? = null,
    var isSelected: Boolean = false,
    var pairedWith: Any? = null,
    var userAnswerState: String = ""
)
