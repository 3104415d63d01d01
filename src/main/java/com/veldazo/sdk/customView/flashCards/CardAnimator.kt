/*
 * Runs the animations of the front card of a CardStack and reports results through Callback.
 * Swipes, flips, reveals and shakes act on whatever card is in front when called, and each does
 * nothing when there is no card. reveal recolours the card and keeps its first colour in
 * frontColor so that reverse can restore it. It also runs its completion after a delay on a
 * main-thread handler, and removeCallbacks and quizCallbacks drop any such completions still
 * waiting.
 */
package com.veldazo.sdk.customView.flashCards

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.veldazo.sdk.R
import com.veldazo.sdk.utils.customview.CardStack

/**
 * The animations of the card in front of a CardStack: answering by swipe, flipping to the back,
 * showing the answer right (green) or wrong (red, shaken), and taking the card away.
 */
class CardAnimator(private val cardStack: CardStack) {

    interface Callback {
        fun moveToNextQuestion()
        fun leftSideCallback()
        fun rightSideCallback()
    }

    private var callback: Callback? = null
    private val handler = Handler(Looper.getMainLooper())
    private var flipAnimator: Animator? = null
    private var shakeAnimator: Animator? = null
    private var frontColor: ColorStateList? = null

    /**
     * Read again on each use, so an animation applies to the card in front at that moment.
     */
    private val topCard: View? get() = cardStack.topCard

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /** A counted swipe: the card comes back and the answer (left or right) is reported. */
    fun swipeAccepted(direction: Int) {
        returnToCenter {
            // Any direction other than LEFT is reported as the right side.
            if (direction == CardStack.LEFT) callback?.leftSideCallback() else callback?.rightSideCallback()
        }
    }

    fun returnToCenter(done: (() -> Unit)?) {
        val card = topCard ?: return
        // withEndAction runs only when the animation ends normally. If the animation is cancelled,
        // done is skipped.
        card.animate().translationX(0f).translationY(0f).rotation(0f).setDuration(SHORT_MS).withEndAction { done?.invoke() }.start()
    }

    fun cardRemoved() {
        frontColor = null
        callback?.moveToNextQuestion()
    }

    fun flipCard() {
        val card = topCard ?: return
        flipAnimator?.cancel()
        // Rotates to 90 degrees, edge-on, and back to 0 over FLIP_MS. A running flip is cancelled
        // first, so two flips never compete for rotationY.
        flipAnimator = ObjectAnimator.ofFloat(card, View.ROTATION_Y, 0f, 90f, 0f).setDuration(FLIP_MS).also { it.start() }
    }

    fun updateRevealedQuestion(text: SpannableStringBuilder) {
        topCard?.findViewById<TextView>(R.id.cardText)?.text = text
    }

    fun revealRightColor(text: String, completion: () -> Unit) = reveal(text, R.color.card_right_sdk, completion)

    fun revealWrongColor(text: String, completion: () -> Unit) = reveal(text, R.color.card_wrong_sdk, completion)

    private fun reveal(text: String, color: Int, completion: () -> Unit) {
        val card = topCard ?: return
        (card as? CardView)?.let {
            // Only the first reveal saves the colour. After a wrong reveal and then a right one,
            // reverse still restores the original.
            if (frontColor == null) frontColor = it.cardBackgroundColor
            it.setCardBackgroundColor(ContextCompat.getColor(card.context, color))
        }
        card.findViewById<TextView>(R.id.cardText)?.text = text
        // The completion runs REVEAL_MS later, so removeCallbacks or quizCallbacks called before
        // then drop it.
        handler.postDelayed({ completion() }, REVEAL_MS)
    }

    fun shakeCard(completion: () -> Unit) {
        val card = topCard ?: return
        shakeAnimator?.cancel()
        // The swings shrink from 25 to 15 to 6 pixels and end at 0, so the card comes to rest
        // where it started.
        shakeAnimator = ObjectAnimator.ofFloat(card, View.TRANSLATION_X, 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f)
            .setDuration(SHAKE_MS).also {
                it.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) = completion()
                })
                it.start()
            }
    }

    /** Drops the completions still to come (the screen went to the background mid-reveal). */
    fun quizCallbacks() {
        handler.removeCallbacksAndMessages(null)
    }

    fun removeFlipAnimation() {
        flipAnimator?.cancel()
        flipAnimator = null
        topCard?.rotationY = 0f
    }

    fun clearShakeAnimation() {
        // Listeners are removed before cancel, because cancel still delivers onAnimationEnd and
        // would run the completion.
        shakeAnimator?.removeAllListeners()
        shakeAnimator?.cancel()
        shakeAnimator = null
        topCard?.translationX = 0f
    }

    /** Turns the card in front back to its question side, as before the answer. */
    fun reverse() {
        frontColor?.let { (topCard as? CardView)?.setCardBackgroundColor(it) }
        frontColor = null
        cardStack.loadCards()
    }

    fun removeCallbacks() {
        handler.removeCallbacksAndMessages(null)
        removeFlipAnimation()
        clearShakeAnimation()
    }

    companion object {
        private const val SHORT_MS = 200L
        private const val FLIP_MS = 400L
        private const val SHAKE_MS = 500L
        private const val REVEAL_MS = 600L
    }
}
