package com.veldazo.sdk.customView

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/** A vertical list whose scrolling can be switched off (while a word is being dragged). */
class NoScrollLinearLayoutManager(context: Context?, private var scrollEnabled: Boolean) : LinearLayoutManager(context) {

    fun enableScrolling() {
        scrollEnabled = true
    }

    fun disableScrolling() {
        scrollEnabled = false
    }

    override fun canScrollVertically(): Boolean = scrollEnabled && super.canScrollVertically()
}
