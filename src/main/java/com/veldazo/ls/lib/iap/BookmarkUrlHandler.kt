/*
 * Ignores the URL it is given and forwards the bookmarked activity URL read from userState's
 * bookmarks.activity.url to nextActivityUrl.
 */
package com.veldazo.ls.lib.iap

import org.json.JSONObject

internal class BookmarkUrlHandler(private val nextActivityUrl: (String) -> Unit,
                                  private val userState: JSONObject) : (String) -> Unit {
    override fun invoke(activityUrl: String) {
        nextActivityUrl(userState.getJSONObject("bookmarks").getJSONObject("activity")
                .getString("url"))
    }
}
