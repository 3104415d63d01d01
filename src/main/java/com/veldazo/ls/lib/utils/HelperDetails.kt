package com.veldazo.ls.lib.utils

import org.json.JSONArray
import org.json.JSONObject

object HelperDetails {
    /** The student's current registration: the one marked isCurrent, else the first. */
    fun getRegistrationData(registrations: JSONArray): JSONObject {
        for (i in 0 until registrations.length()) {
            val registration = registrations.getJSONObject(i)
            if (registration.optBoolean("isCurrent")) return registration
        }
        return registrations.getJSONObject(0)
    }
}
