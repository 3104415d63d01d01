package com.veldazo.ls.lib.features.about.privacyPolicy

/** One section of the privacy policy or terms of use: a heading and its text (simple HTML). */
data class PrivacyPolicyData(val title: String?, val description: String?)
