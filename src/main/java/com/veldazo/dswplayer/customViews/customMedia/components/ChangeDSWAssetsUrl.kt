package com.veldazo.dswplayer.customViews.customMedia.components

import android.net.Uri

/**
 * Lesson content names its files by full address. When the setting `app.api.base` is given, the
 * files are fetched from that host instead, keeping their path and query.
 */
object ChangeDSWAssetsUrl {
    fun changeUrl(url: String): String {
        val base = System.getProperty("app.api.base")?.trimEnd('/')
        if (base.isNullOrEmpty() || url.isEmpty()) return url
        val uri = Uri.parse(url)
        if (uri.scheme == null) return base + "/" + url.trimStart('/')
        val query = uri.encodedQuery?.let { "?$it" } ?: ""
        return base + (uri.encodedPath ?: "") + query
    }
}
