package com.veldazo.sdk.interaction.fillIn.view.fragment

/** Lets the host activity show or hide the fill-in fragment's Next and Check buttons. */
interface FillInFragmentCallback {
    fun isShowNextButton(isShow: Boolean)
    fun isShowCheckButton(isShow: Boolean)
}
