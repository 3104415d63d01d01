package com.veldazo.sdk.interaction.recordingASR.conversationASR.view

import com.veldazo.sdk.utils.HelperFunctions

/**
 * Runs after the final download: signals isPrefect(true), fades in the downloaded image, then
 * fills the list.
 */
internal class ImagePrefectCompletion(
    private val fragment: ConversationASRFragment,
    private val image: String,
) : () -> Unit {


    override fun invoke() {
        fragment.callback?.isPrefect(true)
        val downloadedFilePath =
            HelperFunctions.getDownloadedFilePath(image,
                fragment.data?.subType ?: "")
        fragment.animateImage(downloadedFilePath,
            fragment.context!!,
            {
                fragment.updateViewAfterDownloading()
            }

        )
    }

}
