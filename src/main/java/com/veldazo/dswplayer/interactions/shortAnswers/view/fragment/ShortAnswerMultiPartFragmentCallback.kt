/*
 * Callback a fragment uses to toggle its host's next and check buttons.
 */
package com.veldazo.dswplayer.interactions.shortAnswers.view.fragment

interface ShortAnswerMultiPartFragmentCallback {
    fun isShowNextButton(isShow: Boolean)
    fun isShowCheckButton(isShow: Boolean)
}
