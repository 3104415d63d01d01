/*
 * A word-bank word with its total count, either possibly null.
 */
package com.veldazo.dswplayer.interactions.fillIn.model

class WordBankReference(val wordName: String?, val totalCount: Int?)
