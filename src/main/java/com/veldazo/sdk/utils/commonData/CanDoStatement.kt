package com.veldazo.sdk.utils.commonData

import java.io.Serializable

/** One can-do statement of the content, e.g. {"code": "L3-SPK-2"}. */
data class CanDoStatement(val code: String) : Serializable
