package com.veldazo.ls.lib.application

/**
 * Server addresses. The base address comes from the system property app.api.base, which points
 * the app at the server it runs against.
 */
object APIConfig {
    val baseUrl: String
        get() = System.getProperty("app.api.base") ?: "http://127.0.0.1"
    val APIURL: String
        get() = "$baseUrl/lsapi/api"
    val scheduledClasses: String
        get() = "$baseUrl/snb/lsapi/api/scheduledClasses"
    val asrUrl: String
        get() = "$baseUrl/asr"
    val iapAssertUrl: String
        get() = "$baseUrl/assets"
    const val registeredPlatformType = "Mobile"
    val notWallstreetStudent: String
        get() = "$baseUrl/not-a-student"
    val tokenUrl: String
        get() = "$baseUrl/oauth/token"
}
