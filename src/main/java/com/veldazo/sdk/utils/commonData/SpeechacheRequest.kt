package com.veldazo.sdk.utils.commonData

/**
 * The scoring request sent with a recording (form field "speechace_request", as JSON): the text
 * to score and where the answer belongs.
 */
data class SpeechacheRequest(
    val text: String,
    val questionNumber: String,
    val contentId: String,
    val subType: String,
    val questionId: String,
    val audioId: String,
    val dialect: String,
    val userType: String,
    val sessionId: String,
    val userAgent: String,
    val audioPath: String
)
