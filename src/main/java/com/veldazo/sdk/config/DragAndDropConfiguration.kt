package com.veldazo.sdk.config

import com.google.gson.JsonObject
import com.veldazo.sdk.activity.InteractionData
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.config.ConfigurationJson

/**
 * How a drag-and-drop interaction gives feedback and results: from the content's own flags
 * ("doOver", "scorable", "retryPercentage") and the server settings (delayed feedback,
 * pagination).
 */
open class DragAndDropConfiguration(json: Any, config: ConfigurationJson) : InteractionData() {
    val isDoOver: Boolean
    val isDelayedFeedback: Boolean = config.dragDrop?.delayedFeedback ?: false
    val isPaginationFeedback: Boolean = config.pagination?.showPagination ?: false
    val retryPercentage: Int
    /** A result screen is shown when there is a score or a second attempt to offer. */
    val isResult: Boolean

    init {
        val flags = HelperFunctions.gson.toJsonTree(json) as? JsonObject ?: JsonObject()
        isDoOver = flags.get("doOver")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        isScorable = flags.get("scorable")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
        retryPercentage = flags.get("retryPercentage")?.takeIf { it.isJsonPrimitive }?.asInt ?: DEFAULT_RETRY_PERCENTAGE
        isResult = isScorable || isDoOver
    }

    companion object {
        const val DEFAULT_RETRY_PERCENTAGE = 60
    }
}
