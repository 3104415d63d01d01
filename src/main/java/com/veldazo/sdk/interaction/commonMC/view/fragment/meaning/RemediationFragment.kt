/*
 * Remediation variant of WatchFragment that turns on autoplay for the main media and shows the
 * next button at once instead of waiting for any condition. Tapping next first stops the downloads
 * tagged with this fragment's name and the current playback, then asks the host to start the
 * multiple-choice remediation. Any other click goes to the base class. newInstance stores the
 * remediation text and media under the question keys, next to the example, description and
 * instruction entries.
 */
package com.veldazo.sdk.interaction.commonMC.view.fragment.meaning

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.commonMC.viewModel.CommonMCViewModel

class RemediationFragment : WatchFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both steps run before super.onViewCreated, so autoplay is already set when the base
        // class sets up the view.
        requireView().findViewById<BaseGenericView>(R.id.customMedia).isAutoPlay = true
        showNextButton()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.nextButton -> {
                // Debounce: a second tap within 100 ms of the first is only logged, because
                // isClicked is cleared on the main looper 100 ms later.
                if (!isClicked) {
                    Log.e("Button", "Clicked")
                    isClicked = true
                    imageLoaded = false
                    // Downloads and playback are torn down before the host switches screens, so
                    // neither carries over into the remediation.
                    DownloadTask().onDestroy("RemediationFragment")
                    CurrentlyPlaying.onDestroy()
                    callback?.startMCRemediation()
                    Handler(Looper.getMainLooper()).postDelayed({ isClicked = false }, 100L)
                } else {
                    Log.e("Button", "Re-clicked")
                }
            }
            else -> super.onClick(v)
        }
    }

    companion object {
        val TAG: String = RemediationFragment::class.java.simpleName

        /**
         * The remediation text goes under "question", while the other entries use the same key
         * strings as ReadFragment's constants.
         */
        fun newInstance(rModelData: CommonMCViewModel.RemediationModelData): RemediationFragment {
            val fragment = RemediationFragment()
            val bundle = Bundle()
            bundle.putString("question", rModelData.remediation)
            bundle.putParcelableArrayList("questionMedia", rModelData.remediationMedia)
            bundle.putString("example", rModelData.exampleText)
            bundle.putParcelableArrayList("exampleMedia", rModelData.exampleMedia)
            bundle.putString("description", rModelData.descriptionText)
            bundle.putParcelableArrayList("descriptionMedia", rModelData.descriptionMedia)
            bundle.putString("instruction", rModelData.instruction)
            bundle.putParcelableArrayList("instructionMedia", rModelData.instructionMedia)
            fragment.arguments = bundle
            return fragment
        }
    }
}
