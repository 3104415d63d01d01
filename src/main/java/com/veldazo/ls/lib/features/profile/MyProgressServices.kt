package com.veldazo.ls.lib.features.profile

import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.ls.lib.webServices.WebServices
import org.json.JSONObject

/**
 * Loads what the profile's progress tab is computed from (see ProgressViewModel.totalLevelPercent):
 * the hierarchy of the current level (null once the course objective is reached), the bookmarks,
 * the active registration and the student's level range.
 */
object MyProgressServices {

    class ProgressData(
        val userHierarchyData: JSONObject?,
        val bookmarks: JSONObject,
        val registration: JSONObject,
        val userLevelInfo: JSONObject
    )

    fun getProgressData(success: (ProgressData) -> Unit, error: (CustomVolley.ErrorMsg) -> Unit) {
        WebServices.getProgressData({
            success(ProgressData(
                it.optJSONObject("userHierarchyData"),
                it.optJSONObject("bookmarks") ?: JSONObject(),
                it.optJSONObject("registration") ?: JSONObject(),
                it.optJSONObject("userLevelInfo") ?: JSONObject()
            ))
        }, error)
    }
}
