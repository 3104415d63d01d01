/*
 * Inflates view_header into itself and forwards taps on the close button to the Callbacks set
 * later. The setters fill the title and page label and show or hide the close button.
 */
package com.veldazo.sdk.customView

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.veldazo.sdk.R

/** The top bar of an interaction: title, page number, content id and the close button. */
class HeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    interface Callbacks {
        fun closeInteractions()
    }

    private var callback: Callbacks? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_header, this, true)
        // A tap before setCallback does nothing, because callback is still null.
        findViewById<ImageView>(R.id.closeButton).setOnClickListener { callback?.closeInteractions() }
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.headerTitle).text = title
    }

    fun setCallback(callback: Callbacks) {
        this.callback = callback
    }

    fun setPagination(pagination: String) {
        findViewById<TextView>(R.id.headerPagination).apply {
            text = pagination
            // An empty string hides the label with GONE, so a page without numbering leaves no
            // blank space in the bar.
            visibility = if (pagination.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /** Hides the close button (the host screen closes the interaction itself). */
    fun setHide(hide: Boolean) {
        findViewById<ImageView>(R.id.closeButton).visibility = if (hide) View.GONE else View.VISIBLE
    }
}
