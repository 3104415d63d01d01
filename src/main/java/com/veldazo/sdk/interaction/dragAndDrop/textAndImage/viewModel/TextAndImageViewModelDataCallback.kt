/*
 * Lets the option sheet read the options: how many there are, and one by position, or null.
 */
package com.veldazo.sdk.interaction.dragAndDrop.textAndImage.viewModel

import com.veldazo.sdk.interaction.dragAndDrop.textAndImage.model.TextAndImageModel

/** The options the matching sheet lists. */
interface TextAndImageViewModelDataCallback {
    fun getOptionCount(): Int
    fun getOption(position: Int): TextAndImageModel.Option?
}
