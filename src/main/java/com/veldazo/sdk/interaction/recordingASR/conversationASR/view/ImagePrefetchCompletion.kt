package com.veldazo.sdk.interaction.recordingASR.conversationASR.view

import com.veldazo.sdk.utils.HelperFunctions

/**
 * Runs after the final download: signals isPrefetch(true), fades in the downloaded image, then
 * fills the list.
 */
internal class ImagePrefetchCompletion(
    private val fragment: ConversationASRFragment,
    private val image: String,
) : () -> Unit {


    override fun invoke() {
        fragment.callback?.isPrefetch(true)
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
