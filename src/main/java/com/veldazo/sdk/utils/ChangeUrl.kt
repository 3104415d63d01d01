package com.veldazo.sdk.utils

/**
 * Points the content's asset addresses at the asset server the host configured
 * (HelperFunctions.setConfiguration): with [changeUrl] on, the scheme and host of an address are
 * replaced by [url]; otherwise addresses are used as they are.
 */
object ChangeUrl {
    var changeUrl: Boolean = false
    var url: String = ""

    fun changeUrl(url: String): String {
        if (!changeUrl || this.url.isEmpty()) return url
        val origin = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*").find(url)
        val path = if (origin != null) url.substring(origin.range.last + 1) else url
        return this.url.trimEnd('/') + (if (path.startsWith("/")) path else "/$path")
    }
}
