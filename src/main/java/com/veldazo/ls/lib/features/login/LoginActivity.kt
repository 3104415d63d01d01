package com.veldazo.ls.lib.features.login

import androidx.appcompat.app.AppCompatActivity

/** First compiling form; the login area replaces it. */
class LoginActivity : AppCompatActivity() {
    /** The compatibility answer: update "Required", "Recommended" or "", and the store address. */
    data class ForceUpdateResponse(val update: String, val appUrl: String?)
}
