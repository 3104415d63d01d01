package com.veldazo.sdk.activity

import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar

/**
 * A loader shown between pages: it moves the activity flow on and closes once the next screen is
 * open. After an error the learner retries the same step.
 */
class EmptyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty)
        loadNextPage(false)
    }

    private fun loadNextPage(isRetry: Boolean) {
        ActivityFlow.loadNextPage(this, { finish() },
            { showError(CustomSnackbar.Type.INTERNET) },
            { showError(CustomSnackbar.Type.API) },
            isRetry)
    }

    private fun showError(type: CustomSnackbar.Type) {
        CustomSnackbar.make(findViewById<ViewGroup>(R.id.rootLayout), type = type) { loadNextPage(true) }.show()
    }
}
