package com.veldazo.dswplayer.interactions.orderingSentences.model

/**
 * CHANGE marks a paragraph the user moved since the last check.
 */
enum class ParagraphOrderState {
    NO_CHANGE,
    CHANGE
}
