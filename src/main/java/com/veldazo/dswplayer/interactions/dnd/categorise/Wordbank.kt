package com.veldazo.dswplayer.interactions.dnd.categorise

/**
 * What the category list asks of the categorise screen: the word picked in the word bank, the
 * attempts left, and the word bank and Check button updates after a word is placed or removed.
 */
interface Wordbank {
    fun onWordPlaced(word: String?)
    val checkAnswerAttemptCounter: Int
    val selectedWord: String?
    fun saveSelectedWord(text: String)
    fun clearSelectedWord()
    fun clearSelectedWordFromContainer()
    fun showOrHideWordsInWordBank(word: String, show: Boolean)
    fun enableCheckAnswerButton(enable: Boolean)
}
