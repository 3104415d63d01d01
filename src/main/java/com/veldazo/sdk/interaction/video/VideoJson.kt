package com.veldazo.sdk.interaction.video

import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/** A page that presents media: a video, audio or image with its texts. */
class VideoJson {
    var contentId: String? = null
    var type: String? = null
    var subType: String? = null
    var title: String? = null
    var instruction: String? = null
    var instructionMedia: ArrayList<CustomMediaViewData>? = null
    var description: String? = null
    var descriptionMedia: ArrayList<CustomMediaViewData>? = null
}
