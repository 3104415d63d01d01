package com.veldazo.dsw.mylibrary

import androidx.annotation.DrawableRes

/** One cover of the book carousel. */
data class BookListDataClass(
    val levelId: Int,
    @DrawableRes val image: Int,
    val progress: Int,
    val reviewMode: Int,
    val enabled: Boolean
)
