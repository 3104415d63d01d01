package com.veldazo.sdk.utils

/**
 * Speech-scoring settings the host hands over in HelperFunctions.setConfiguration; until then
 * uploads go to the development endpoint.
 */
object ConfigAsr {
    var ASR_PROD: Boolean = false
    var prodASR: String = ""
    var contractType: String = ""
    var userId: String = ""
    var userName: String = ""
    var referenceCenterId: String = ""
    var accessToken: String = ""
}
