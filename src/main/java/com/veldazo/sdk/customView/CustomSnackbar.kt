/*
 * Builds a bottom bar on BaseTransientBottomBar from an inflated custom layout. It attaches the
 * bar to a parent found by walking up from the given view. The two make overloads retry in
 * different ways. The Type overload picks fixed network or sync strings, dismisses the bar and
 * then runs a lambda. The Callback overload shows the caller's text and asks the callback to
 * retry, leaving the bar on screen.
 */
package com.veldazo.sdk.customView

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.ContentViewCallback
import com.veldazo.sdk.R

/**
 * The error bar shown at the bottom of a screen: a message and one action that retries what
 * failed. It stays until the action is tapped or it is dismissed.
 */
class CustomSnackbar private constructor(parent: ViewGroup, private val content: View) :
    BaseTransientBottomBar<CustomSnackbar>(parent, content, object : ContentViewCallback {
        /**
         * Both content animations are empty, so no extra motion is applied to the inflated content
         * itself.
         */
        override fun animateContentIn(delay: Int, duration: Int) {}
        override fun animateContentOut(delay: Int, duration: Int) {}
    }) {

    enum class Type { INTERNET, API }

    interface Callback {
        fun retryInternet()
        fun retryApiRequest()
    }

    init {
        duration = LENGTH_INDEFINITE
    }

    fun updateView(upperText: String?, bottomText: String?) {
        content.findViewById<TextView>(R.id.snackbarText).text = upperText
        content.findViewById<TextView>(R.id.snackbarAction).text = bottomText
    }

    private fun setAction(action: () -> Unit) {
        content.findViewById<TextView>(R.id.snackbarAction).setOnClickListener { action() }
    }

    companion object {
        private fun create(parent: ViewGroup): CustomSnackbar {
            val root = findSuitableParent(parent)
            // The layout is inflated with attachToRoot false, because the base class adds the
            // content to its own bar view.
            val content = LayoutInflater.from(root.context).inflate(R.layout.layout_custom_snackbar, root, false)
            return CustomSnackbar(root, content)
        }

        /** Tapping the action dismisses the bar and runs [onRetryCallback]. */
        fun make(parent: ViewGroup, type: Type, onRetryCallback: () -> Unit): CustomSnackbar {
            val snackbar = create(parent)
            val res = parent.resources
            if (type == Type.INTERNET) snackbar.updateView(res.getString(R.string.internet_message), res.getString(R.string.retry))
            else snackbar.updateView(res.getString(R.string.sync_issue), res.getString(R.string.try_again))
            snackbar.setAction {
                snackbar.dismiss()
                onRetryCallback()
            }
            return snackbar
        }

        /** Tapping the action asks [callback] to retry the request. */
        fun make(parent: ViewGroup, upperText: String?, bottomText: String?, callback: Callback): CustomSnackbar {
            val snackbar = create(parent)
            snackbar.updateView(upperText, bottomText)
            // Unlike the Type overload, this action does not dismiss the bar, so it stays visible
            // while the request is retried.
            snackbar.setAction { callback.retryApiRequest() }
            return snackbar
        }

        /** The nearest CoordinatorLayout, else the window's content frame, else the view given. */
        private fun findSuitableParent(view: ViewGroup): ViewGroup {
            var current: View? = view
            var fallback: ViewGroup? = null
            while (current != null) {
                if (current is CoordinatorLayout) return current
                if (current is FrameLayout) {
                    if (current.id == android.R.id.content) return current
                    // A FrameLayout that is not the content frame only becomes the fallback, and
                    // the walk goes on. Each later one replaces it, so the outermost FrameLayout
                    // seen wins when no content frame turns up.
                    fallback = current
                }
                // The walk ends at the view root, whose parent is not a View.
                current = current.parent as? View
            }
            return fallback ?: view
        }
    }
}
