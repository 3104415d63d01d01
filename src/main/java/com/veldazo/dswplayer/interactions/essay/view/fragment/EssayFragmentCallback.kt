/*
 * Two calls through which the essay screen toggles Next and Check.
 */
package com.veldazo.dswplayer.interactions.essay.view.fragment

interface EssayFragmentCallback {
    fun isShowNextButton(isShow: Boolean)
    fun isShowCheckButton(isShow: Boolean)
}
