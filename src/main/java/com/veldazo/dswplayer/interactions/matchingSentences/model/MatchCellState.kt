package com.veldazo.dswplayer.interactions.matchingSentences.model

/**
 * State of one matching row: not matched yet, matched by the user, checked (answer) or locked.
 */
enum class MatchCellState {
    unMatched,
    matched,
    answer,
    disabled
}
