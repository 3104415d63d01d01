package com.veldazo.dswplayer.customViews

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/** The text field of the fill-in answer dialog. */
class FillInEditText(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs)
