/*
 * Parses the page from the intent's raw JSON into VideoJson and fills the header and two media
 * views, first the instruction and then the main media. The two load one after another. Next stays
 * hidden until both are loaded, and any failure shows a snackbar whose action restarts loading
 * from the instruction. Lifecycle events go to CurrentlyPlaying, and both views stop their
 * downloads when the screen is destroyed.
 */
package com.veldazo.sdk.interaction.video

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.utils.Constants
import com.veldazo.sdk.utils.HelperFunctions

/**
 * A page that presents a video, audio or image with its texts ("jsonKey", the raw JSON). Next
 * appears once the media are downloaded and moves the activity flow on.
 */
class VideoActivity : AppCompatActivity(), HeaderView.Callbacks, BaseGenericView.Callback {

    private lateinit var json: VideoJson
    private lateinit var instruction: BaseGenericView
    private lateinit var media: BaseGenericView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        HelperFunctions.setOrientation(this)
        json = HelperFunctions.gson.fromJson(intent.getStringExtra(Constants.jsonBundleKey), VideoJson::class.java)
        // subType falls back to type and then to "", and both media views receive it.
        val subType = json.subType ?: json.type ?: ""

        val header = findViewById<HeaderView>(R.id.headerView)
        header.setTitle(json.title ?: "")
        header.setCallback(this)
        header.findViewById<android.widget.TextView>(R.id.contentId).text = json.contentId ?: ""
        // The header's instruction line is hidden because the instruction has its own media view.
        header.findViewById<android.widget.TextView>(R.id.instructions).visibility = View.GONE

        instruction = findViewById(R.id.customMediaInstruction)
        instruction.setData(json.instruction ?: "", json.instructionMedia, subType)
        media = findViewById(R.id.customMedia)
        // Only the main media view reports back to this activity; the instruction view gets no
        // callback.
        media.callback = this
        media.setData(json.description ?: "", json.descriptionMedia, subType)

        findViewById<FloatingActionButton>(R.id.nextButton).apply {
            visibility = View.GONE
            setOnClickListener {
                // Next opens the empty loader and closes this page.
                HelperFunctions.openEmptyLoaderActivity(this@VideoActivity)
                finish()
            }
        }
        loadContent()
    }

    private fun loadContent() {
        // The main media starts loading only after the instruction succeeds. A failure in either
        // step retries both through loadContent.
        instruction.loadContent({
            media.loadContent({ findViewById<View>(R.id.nextButton).visibility = View.VISIBLE },
                { internetError() }, { showError(CustomSnackbar.Type.API) })
        }, { internetError() }, { showError(CustomSnackbar.Type.API) })
    }

    private fun showError(type: CustomSnackbar.Type) {
        CustomSnackbar.make(findViewById<ViewGroup>(R.id.rootLayout), type = type) { loadContent() }.show()
    }

    override fun internetError() {
        showError(CustomSnackbar.Type.INTERNET)
    }

    override fun playCompleted() {}

    override fun closeInteractions() {
        // Closing goes through the same exit confirmation as the back button.
        onBackPressed()
    }

    override fun onBackPressed() {
        HelperFunctions.showMaterialAlert(this, getString(R.string.exit_dialog_title), getString(R.string.exit_dialog_desc),
            getString(R.string.exit_dialog_positive), getString(R.string.exit_dialog_negative)) { finish() }
    }

    override fun onResume() {
        super.onResume()
        CurrentlyPlaying.onResume()
    }

    override fun onPause() {
        CurrentlyPlaying.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Playback stops first, then both views cancel their downloads.
        CurrentlyPlaying.onDestroy()
        instruction.stopDownload()
        media.stopDownload()
        super.onDestroy()
    }
}
