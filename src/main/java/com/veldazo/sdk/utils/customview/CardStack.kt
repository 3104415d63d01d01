/*
 * Shows at most two adapter views: the front card at index and, behind it, the card at index + 1
 * scaled to 94%. While swiping is allowed, touches go to the stack. The front card follows the
 * finger once it has moved past the slop, and on release the listener's swipeEnd decides whether
 * the card flies out through CardAnimator or returns to the centre. Only removeCurrentCard
 * advances index; it fades the card out, reloads and tells the animator.
 */
package com.veldazo.sdk.utils.customview

import android.annotation.SuppressLint
import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.flashCards.CardAnimator
import com.veldazo.sdk.utils.HelperFunctions
import kotlin.math.abs

/**
 * A stack of cards from an adapter, the top one in front. While swiping is allowed the top card
 * follows the finger; the listener decides whether a swipe counts, and a counted swipe answers
 * left or right (see CardAnimator). removeCurrentCard takes the top card away.
 */
class CardStack @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * section is LEFT or RIGHT. swipeEnd returns true to accept the swipe.
     */
    interface CardEventListener {
        fun swipeStart(section: Int, distance: Float)
        fun swipeContinue(section: Int, distanceX: Float, distanceY: Float)
        fun swipeEnd(section: Int, distance: Float): Boolean
        fun discardCompleted(mIndex: Int, direction: Int)
        fun topCardTapped()
    }

    @JvmField
    val mCardAnimator = CardAnimator(this)
    private var eventListener: CardEventListener? = null
    private var contentResource = 0
    private var canSwipe = false
    private var isTablet = false
    /**
     * Position of the front card in the adapter. It returns to 0 when a new adapter is set.
     */
    private var index = 0
    private var downX = 0f
    private var downY = 0f
    private var swiping = false
    private var cardAdapter: ArrayAdapter<*>? = null
    /**
     * Any change in the adapter's data reloads the cards at the current index.
     */
    private val observer = object : DataSetObserver() {
        override fun onChanged() = loadCards()
    }

    /**
     * Reading adapter before it is set throws. The setter unregisters the old adapter so its
     * changes stop reloading the stack.
     */
    var adapter: ArrayAdapter<*>
        get() = cardAdapter!!
        set(value) {
            cardAdapter?.unregisterDataSetObserver(observer)
            cardAdapter = value
            index = 0
            value.registerDataSetObserver(observer)
            loadCards()
        }

    /** The card in front, or null when the stack is empty. */
    val topCard: View? get() = if (childCount > 0) getChildAt(childCount - 1) else null

    fun setEventListener(listener: CardEventListener) {
        eventListener = listener
    }

    fun setContentResource(layoutRes: Int) {
        contentResource = layoutRes
    }

    fun setCanSwipe(canSwipe: Boolean) {
        this.canSwipe = canSwipe
    }

    fun setTablet(isTablet: Boolean) {
        this.isTablet = isTablet
    }

    /** Lays the current card and the one behind it out again from the adapter. */
    fun loadCards() {
        // The loop adds the card behind first and the front card last, so the front card is the
        // last child that topCard returns. With index 2 and count 5 it adds 3 and then 2. At index
        // 4 it adds only 4. Once index reaches count, or the adapter is empty, the range is empty
        // and the stack shows nothing.
        removeAllViews()
        val adapter = cardAdapter ?: return
        for (i in minOf(index + 1, adapter.count - 1) downTo index) {
            // A fresh content layout is inflated for every card and passed as the recycled view.
            val content = if (contentResource != 0) LayoutInflater.from(context).inflate(contentResource, this, false) else null
            val card = adapter.getView(i, content, this)
            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            if (i > index) {
                card.scaleX = BEHIND_SCALE
                card.scaleY = BEHIND_SCALE
            }
            addView(card, params)
        }
    }

    /** Shows the downloaded picture on the card in front. */
    fun updateView(imagePath: String) {
        // Only the front card is updated; a card without the image view is skipped.
        topCard?.findViewById<ImageView>(R.id.cardImage)?.let { HelperFunctions.loadImageView(context, it, imagePath, false) }
    }

    /** Takes the card in front away and brings the next one forward. */
    fun removeCurrentCard() {
        val card = topCard ?: return
        // The card fades and rises by a quarter of the stack's height over 250 ms. The index
        // advances and cards reload only when that animation ends.
        card.animate().alpha(0f).translationY(-height / 4f).setDuration(REMOVE_MS).withEndAction {
            index++
            loadCards()
            mCardAnimator.cardRemoved()
        }.start()
    }

    /**
     * Touches are taken from the cards whenever swiping is allowed, so a tap arrives as
     * topCardTapped instead of a click on the card.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = canSwipe && isEnabled

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val card = topCard
        if (!canSwipe || !isEnabled || card == null) return false
        // Distances are measured from the last ACTION_DOWN and use raw screen coordinates.
        val dx = event.rawX - downX
        val dy = event.rawY - downY
        // A dx of 0 counts as RIGHT.
        val section = if (dx < 0) LEFT else RIGHT
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                swiping = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Only horizontal movement past 12 px starts a swipe. For example, dx -15 gives
                // swipeStart(LEFT, 15), while vertical movement alone never starts one.
                if (!swiping && abs(dx) > TOUCH_SLOP) {
                    swiping = true
                    eventListener?.swipeStart(section, abs(dx))
                }
                if (swiping) {
                    card.translationX = dx
                    card.translationY = dy
                    // The tilt in degrees is dx / 40, so 200 px to the right tilts the card 5
                    // degrees.
                    card.rotation = dx / 40f
                    eventListener?.swipeContinue(section, dx, dy)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    // A cancelled swipe ends as one of no distance, so the listener undoes it.
                    if (swiping) {
                        eventListener?.swipeEnd(section, 0f)
                        mCardAnimator.returnToCenter(null)
                    }
                } else if (!swiping) {
                    // A release that never passed the slop counts as a tap.
                    eventListener?.topCardTapped()
                } else if (eventListener?.swipeEnd(section, abs(dx)) == true) {
                    mCardAnimator.swipeAccepted(if (dx < 0) LEFT else RIGHT)
                    eventListener?.discardCompleted(index, section)
                } else {
                    mCardAnimator.returnToCenter(null)
                }
                swiping = false
            }
        }
        // All events are consumed while swiping is allowed, so the whole gesture stays with the
        // stack.
        return true
    }

    companion object {
        const val LEFT = 0
        const val RIGHT = 1
        /**
         * Distance in pixels that dx must exceed before a swipe begins.
         */
        private const val TOUCH_SLOP = 12f
        private const val BEHIND_SCALE = 0.94f
        private const val REMOVE_MS = 250L
    }
}
