/*
 * Shows a header bar with a back control, a lesson title and a page label. Taps are forwarded to
 * the host through callback, which must be set after construction for clicks to do anything.
 */
package com.veldazo.dswplayer.customViews

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.dswplayer.databinding.TopHeaderViewBinding

class TopHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val binding : TopHeaderViewBinding = TopHeaderViewBinding.inflate(LayoutInflater.from(context), this, true)
    var callback : Callbacks? = null

    init {
        binding.back.setOnClickListener {
            callback?.closeInteractions()
        }

        binding.pageNumber.setOnClickListener {
            // The page TextView itself is passed so the host can anchor its popup to it.
            callback?.showPopup(binding.pageNumber)
        }
    }

    /**
     * In review mode the review label is shown and the unit title drops to 12sp. Nothing here
     * hides the label or restores the size, so these changes persist across later calls.
     */
    fun setTitle(value : String) {
        if (LessonFlow.isReviewMode) {
            binding.ReviewLessonTitle.visibility = View.VISIBLE
            binding.UnitLessonTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }
        binding.UnitLessonTitle.text = value
    }

    fun setJumpToActivityText(dropDownText : String) {
        binding.pageNumber.text = dropDownText
    }

    interface Callbacks {
        fun closeInteractions()
        fun showPopup(page : TextView)
    }
}
