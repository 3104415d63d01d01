/*
 * Five word states; AnswerByUser starts at NEW_WORD, Answer at FINAL_WORD.
 */
package com.veldazo.dswplayer.interactions.dnd.categorise.model

enum class WordCloudState { NEW_WORD, FINAL_WORD, EXAMPLE_WORD, RIGHT_WORD, WRONG_WORD }
