package com.veldazo.dswplayer.interactions.dnd.categorise

import com.veldazo.dswplayer.interactions.dnd.categorise.model.AnswerReference

/**
 * Reports word-bank taps to the screen that shows the bank. Categorise listens to onWordSelected,
 * pool into gaps to saveSelectedWord/clearSelectedWord.
 */
interface WordBankAdapterCallback {
    fun onWordSelected(word: String?) {}
    fun saveSelectedWord(textViewText: String) {}
    fun clearSelectedWord() {}
    fun getWordBankList(): ArrayList<AnswerReference> = arrayListOf()
}
