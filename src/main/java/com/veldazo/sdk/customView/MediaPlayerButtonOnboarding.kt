/*
 * Draws the speaker icon. A tap starts an endless pulse and tells the Callback, and the pulse runs
 * until the host calls stopAnimation.
 */
package com.veldazo.sdk.customView

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.appcompat.widget.AppCompatImageView
import com.veldazo.sdk.R

/** The speaker button of the audio set-up: tapped, it pulses while the test sound plays. */
class MediaPlayerButtonOnboarding @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    interface Callback {
        fun mediaButtonClicked()
    }

    private var callback: Callback? = null

    init {
        setImageResource(R.drawable.ic_speaker_sdk)
        contentDescription = context.getString(R.string.play_icon)
        setOnClickListener {
            // The icon scales from 1 to 1.15 about its centre over 500 ms, and REVERSE shrinks it
            // back. The pulse repeats until clearAnimation.
            startAnimation(ScaleAnimation(1f, 1.15f, 1f, 1.15f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
                duration = 500
                repeatCount = Animation.INFINITE
                repeatMode = Animation.REVERSE
            })
            // The pulse starts even when no callback has been set.
            callback?.mediaButtonClicked()
        }
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun stopAnimation() {
        clearAnimation()
    }
}
