package com.veldazo.sdk.customView

import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar

/** The "no internet" / "server problem" message with a Retry action. */
class CustomSnackbar private constructor(private val snackbar: Snackbar) {

    enum class Type { INTERNET, API }

    fun show() = snackbar.show()

    fun dismiss() = snackbar.dismiss()

    fun isShown(): Boolean = snackbar.isShown

    companion object {
        fun make(view: ViewGroup, type: Type, onRetryCallback: () -> Unit): CustomSnackbar {
            val message = if (type == Type.INTERNET) "No internet connection." else "Something went wrong. Please try again."
            val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction("Retry") { onRetryCallback() }
            return CustomSnackbar(snackbar)
        }
    }
}
