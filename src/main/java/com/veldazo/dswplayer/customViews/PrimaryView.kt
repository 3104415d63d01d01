/*
 * Shows an interaction title, instruction text and a coloured vertical strip from an inflated
 * layout. Callers set these through the setters, titleClicked expands or collapses the text, and
 * visible reports whether the instructions are on the physical screen.
 */
package com.veldazo.dswplayer.customViews

import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.veldazo.dswplayer.databinding.PrimaryViewBinding

class PrimaryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val binding : PrimaryViewBinding = PrimaryViewBinding.inflate(LayoutInflater.from(context), this, true)

    fun setInteractionTitle(value : String) {
        binding.interactionTitle.text = value
    }

    fun setInstruction(value : String) {
        binding.instructions.text = value
    }

    fun setStageHeader(color : Int) {
        binding.verticalStrip.setBackgroundColor(color)
    }

    val visible: Boolean
        get() = isVisible(binding.instructions)

    /**
     * A null or not-shown view gives false. Otherwise the view's on-screen rectangle is tested
     * against a rectangle built from the system display size, so a view scrolled off screen gives
     * false.
     */
    private fun isVisible(view: View?): Boolean {
        if (view == null || !view.isShown) {
            return false
        }
        val actualPosition = Rect()
        view.getGlobalVisibleRect(actualPosition)
        val screen = Rect(
            0, 0,
            Resources.getSystem().displayMetrics.widthPixels,
            Resources.getSystem().displayMetrics.heightPixels - 2
        )
        // Returns true only when the rectangles overlap; it also shrinks actualPosition to that
        // overlap.
        return actualPosition.intersect(screen)
    }

    /**
     * A view with empty text keeps its current visibility, so an empty title never reappears on
     * expand.
     */
    fun titleClicked(isExpanded : Boolean) {
        if (binding.interactionTitle.text.isNotEmpty()) {
            binding.interactionTitle.visibility = if (isExpanded) View.VISIBLE else GONE
        }

        if (binding.instructions.text.isNotEmpty()) {
            binding.instructions.visibility = if (isExpanded) View.VISIBLE else GONE
        }
    }
}
