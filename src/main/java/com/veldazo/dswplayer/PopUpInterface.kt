package com.veldazo.dswplayer

/** The jump popup hands the chosen activity to the interaction, which saves before jumping. */
interface PopUpInterface {
    fun saveAnswersCallBack(position: Int)
}
