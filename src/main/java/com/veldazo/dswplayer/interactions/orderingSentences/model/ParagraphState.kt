/*
 * States a paragraph can take in the sentence-ordering interaction.
 */
package com.veldazo.dswplayer.interactions.orderingSentences.model

enum class ParagraphState {
    ANCHOR_PARA,
    NORMAL_PARA,
    SELECTED_PARA,
    RIGHT_PARA,
    WRONG_PARA,
    FINAL_PARA,
    DRAG_PARA
}
