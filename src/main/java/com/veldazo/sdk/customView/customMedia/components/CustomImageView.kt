/*
 * Shows an image that has already been downloaded to local storage, or a progress spinner while
 * the file is not there yet. Callers pass a server URL and sub type to setImageUrl, which stores
 * them and runs checkLoad to choose between the two states. Once checkLoad has set a local path,
 * tapping the image opens it full screen if isFullScreen is true.
 */
package com.veldazo.sdk.customView.customMedia.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.veldazo.sdk.R
import com.veldazo.sdk.utils.HelperFunctions

class CustomImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Set only by checkLoad when the file is found; while it is null, taps on the image do
     * nothing.
     */
    var imagePath: String? = null
    /**
     * Read only inside checkLoad, so it must be set before setImageUrl to affect the hint label.
     */
    var isShowTapFullScreen: Boolean = false
    var isFullScreen: Boolean = true
    var imageServerUrl: String = ""
    var subType: String = ""

    init {
        LayoutInflater.from(context).inflate(R.layout.custom_image_view, this, true)
        // The listener is attached once here but reads isFullScreen and imagePath on each tap, so
        // later changes to either take effect.
        findViewById<ImageView>(R.id.imageView).setOnClickListener{
            if(isFullScreen){
                imagePath?.let { HelperFunctions.showImageFullScreen(context,it) }
            }
        }

    }

    fun setImageUrl(imageServerUrl: String, subType: String) {
        this.imageServerUrl = imageServerUrl
        this.subType = subType
        checkLoad()
    }

    private fun checkLoad() {
        // The same URL and sub type pair is passed to the lookup and to the path helper, so both
        // resolve the same file.
        val isAvailable = HelperFunctions.isFileAvailableInDir(imageServerUrl,subType)

        if (isAvailable) {
            imagePath = HelperFunctions.getDownloadedFilePath(imageServerUrl,subType)
            HelperFunctions.loadImageView(context,findViewById(R.id.imageView),imagePath!!)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tapFullScreen).visibility = if(isShowTapFullScreen) View.VISIBLE else View.INVISIBLE
            findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.imageView).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tapFullScreen).visibility = View.INVISIBLE
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }
    }

}
