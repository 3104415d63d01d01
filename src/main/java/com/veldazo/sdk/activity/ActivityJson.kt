package com.veldazo.sdk.activity

import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * An activity or assessment: its intro texts (each with its media) and its pages, in order.
 */
class ActivityJson {
    var type: String? = null
    var subType: String? = null
    var resultType: String? = null
    var contentId: String? = null
    var title: String? = null
    var duration: String? = null
    var instruction: String? = null
    var instructionMedia: ArrayList<CustomMediaViewData>? = null
    var description: String? = null
    var descriptionMedia: ArrayList<CustomMediaViewData>? = null
    var activityFocus: String? = null
    var activityFocusMedia: ArrayList<CustomMediaViewData>? = null
    var activityExample: String? = null
    var activityExampleMedia: ArrayList<CustomMediaViewData>? = null
    var focus: List<String>? = null
    var contents: ArrayList<Content>? = null

    /** One page: the address of its interaction JSON and that interaction's type. */
    class Content {
        var url: String? = null
        var type: String? = null
        var subType: String? = null
        var focus: String? = null
        var contentSize: Int? = null
    }
}
