package com.veldazo.dswplayer.interactions.dnd.categorise.model

/**
 * Tap state of a word: NORMAL can be picked, PRESSED is the picked one, HIDDEN (categorise, no
 * copy left) is not shown, DISABLED (pool into gaps, every copy used) is greyed out.
 */
enum class WordState {
    NORMAL,
    PRESSED,
    HIDDEN,
    DISABLED
}
