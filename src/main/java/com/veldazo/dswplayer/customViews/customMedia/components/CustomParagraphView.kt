package com.veldazo.dswplayer.customViews.customMedia.components

/** Holds the word type of the paragraph rows drawn by ExtendableGenericViewParagraph. */
abstract class CustomParagraphView {

    /** One word of a paragraph: [viewTypeWord] 0 is plain text, other types are interaction gaps. */
    abstract class Word(val viewTypeWord: Int, val textWord: String)

    companion object {
        const val TEXT = 0
    }
}
