/*
 * Three selection states of an ordering paragraph, held in paragraphUIState.
 */
package com.veldazo.dswplayer.interactions.orderingSentences.model

enum class ParagraphUIState {
    UNSELECTED,
    SELECTED,
    DISABLED
}
