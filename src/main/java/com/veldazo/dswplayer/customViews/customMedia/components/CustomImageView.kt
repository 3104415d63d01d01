/*
 * Displays a downloaded image from the inflated custom_image_view_dsw layout. It switches between
 * the layout's imageView and progressBar depending on whether setImageUrl finds the file for the
 * given url and subtype through HelperFunctions. The local path found is kept in imagePath, which
 * the click listener from init reads. A tap opens showFullScreen only when isFullScreen is true
 * (its default) and the latest setImageUrl call found the file.
 */
package com.veldazo.dswplayer.customViews.customMedia.components

import android.app.Dialog
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView
import com.veldazo.dswplayer.helpers.HelperFunctions

/**
 * Shows a downloaded image, or a spinner while the file is not yet downloaded. A tap opens it
 * full screen when allowed. Portrait images are kept narrower than landscape ones.
 */
class CustomImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var isFullScreen: Boolean = true
    private var imagePath: String? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.custom_image_view_dsw, this, true)
        findViewById<ImageView>(R.id.imageView).setOnClickListener {
            // Copied into a local value so the null check smart-casts it; imagePath is a mutable
            // property and could not be passed as a non-null String directly.
            val path = imagePath
            if (isFullScreen && path != null) showFullScreen(path)
        }
    }

    fun setFullScreen(isFullScreen: Boolean) {
        this.isFullScreen = isFullScreen
    }

    fun setImageUrl(url: String, subtype: String, imageMode: BaseGenericView.ImageMode) {
        val imageView = findViewById<ImageView>(R.id.imageView)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // An empty url skips the file lookup and goes straight to the spinner branch.
        if (url.isNotEmpty() && HelperFunctions.isFileAvailableInDir(url, subtype)) {
            imagePath = HelperFunctions.getDownloadedFilePath(url, subtype)
            // Any mode other than Portrait uses the landscape dimension for the maximum height.
            imageView.maxHeight = resources.getDimensionPixelSize(
                if (imageMode == BaseGenericView.ImageMode.Portrait) R.dimen.image_portrait_max_height_dsw
                else R.dimen.image_landscape_max_height_dsw
            )
            HelperFunctions.loadImageView(context, imageView, imagePath!!)
            progressBar.visibility = View.GONE
            imageView.visibility = View.VISIBLE
        } else {
            imagePath = null
            // INVISIBLE rather than GONE keeps the image's place in the layout while the spinner
            // shows. The cleared imagePath stops taps from opening an earlier image.
            imageView.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE
        }
    }

    private fun showFullScreen(path: String) {
        // Each tap builds a new dialog, and a tap on its image dismisses it.
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        image.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(image)
        HelperFunctions.loadImageView(context, image, path)
        dialog.show()
    }
}
