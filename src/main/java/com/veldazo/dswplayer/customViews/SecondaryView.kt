/*
 * Shows a collapsible secondary content panel with its own media list. Tapping the header opens
 * the body and tapping Continue closes it. Both paths stop playback through the shared
 * CurrentlyPlaying object and report the base view state to the host through callback.
 */
package com.veldazo.dswplayer.customViews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.veldazo.dswplayer.customViews.customMedia.CurrentlyPlaying
import com.veldazo.dswplayer.databinding.SecondaryViewBinding

class SecondaryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {

    var callback : Callbacks? = null
    private val binding : SecondaryViewBinding = SecondaryViewBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        binding.secondaryContentHeader.setOnClickListener(this)
        binding.Continue.setOnClickListener(this)
        callback?.hideBaseView(false)
        // Marks the media list so its audio is treated as belonging to the secondary panel.
        binding.secondaryMedia.isAudioInSecondary = true
    }

    /**
     * The header tap stops the current instance, scrolls the media list back to item 0 and opens
     * the body. Continue calls the broader CurrentlyPlaying.stopPlaying before closing.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        if (id == binding.secondaryContentHeader.id) {
            CurrentlyPlaying.playingInstant?.stopPlaying()
            binding.secondaryMedia.smoothScrollToPosition(0)
            showContent()
        } else if (id == binding.Continue.id) {
            CurrentlyPlaying.stopPlaying()
            hideContent()
        }
    }

     /**
      * The header and body are mutually exclusive: exactly one is visible after this call or
      * hideContent. Opening passes false to hideBaseView.
      */
     fun showContent() {
        binding.secondaryContentHeader.visibility = View.GONE
        binding.secondaryContentBody.visibility = View.VISIBLE
        CurrentlyPlaying.onResume()
        callback?.hideBaseView(false)
    }

    /**
     * Closing passes true to hideBaseView, the opposite of showContent, so the host can toggle its
     * base view from these two calls.
     */
    private fun hideContent() {
        binding.secondaryContentHeader.visibility = View.VISIBLE
        binding.secondaryContentBody.visibility = View.GONE
        CurrentlyPlaying.playingInstant?.stopPlaying()
        callback?.hideBaseView(true)
    }

    interface Callbacks {
        fun closeInteractions()
        fun hideBaseView(show: Boolean)
    }
}
