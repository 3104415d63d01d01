package com.veldazo.sdk.customView.flashCards

import android.content.Context
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.customview.CardStack

/** Sizes a card stack on tablets: the cards keep a phone card's proportions in the middle. */
object CardUtils {
    @JvmStatic
    fun setCardPadding(stack: CardStack, context: Context) {
        val display = HelperFunctions.getWindowManager(context)
        val cardWidth = (minOf(display.width, display.height) * 0.6).toInt()
        val side = ((display.width - cardWidth) / 2).coerceAtLeast(0)
        stack.setPadding(side, stack.paddingTop, side, stack.paddingBottom)
    }
}
