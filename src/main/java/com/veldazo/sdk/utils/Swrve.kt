package com.veldazo.sdk.utils

/** First compiling form; the sdk area replaces it. */
object Swrve {
    fun event(name: String) {
    }
}
