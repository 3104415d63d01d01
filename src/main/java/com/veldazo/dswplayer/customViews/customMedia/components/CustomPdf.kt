/*
 * Keeps the url set by setPdfUrl, empty by default. On a tap anywhere on the row, it rewrites the
 * url through ChangeDSWAssetsUrl.changeUrl and starts an ACTION_VIEW intent with the result as its
 * data uri; while the url is empty, taps do nothing.
 */
package com.veldazo.dswplayer.customViews.customMedia.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.veldazo.dswplayer.R

/** A document row; a tap opens the document in an outside viewer. */
class CustomPdf @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var pdfUrl: String = ""

    init {
        LayoutInflater.from(context).inflate(R.layout.custom_pdf_dsw, this, true)
        setOnClickListener {
            if (pdfUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(ChangeDSWAssetsUrl.changeUrl(pdfUrl))
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // uri.
                context.startActivity(intent)
            }
        }
    }

    fun setPdfUrl(url: String) {
        pdfUrl = url
    }
}
