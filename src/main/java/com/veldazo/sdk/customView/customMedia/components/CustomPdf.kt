/*
 * Shows a fixed PDF placeholder layout. Tapping it passes pdfUrl through ChangeUrl.changeUrl and
 * opens the result with whatever app handles ACTION_VIEW for that URI.
 */
package com.veldazo.sdk.customView.customMedia.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import com.veldazo.sdk.R
import com.veldazo.sdk.utils.ChangeUrl

class CustomPdf @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Empty by default, so taps are ignored until a non-empty URL is assigned.
     */
    var pdfUrl: String = ""

    init {
        LayoutInflater.from(context).inflate(R.layout.custom_pdf, this, true)

        setOnClickListener {
            if (pdfUrl.isNotEmpty()) {
                //open pdf in internet browser
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(ChangeUrl.changeUrl(pdfUrl))
                // No FLAG_ACTIVITY_NEW_TASK is added, so this relies on the view's context being
                // an Activity.
                context.startActivity(intent)

            }
        }
    }

}
