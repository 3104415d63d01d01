package com.veldazo.sdk.interaction.recording.conversation.view.fragment

import java.io.Serializable

/** The audio a conversation row plays: a hosted file (downloaded into "conversation") or a local recording. */
sealed class TestMedia : Serializable {
    data class Hosted(val url: String) : TestMedia()
    data class Local(val contentType: String?, val path: String) : TestMedia()

    companion object {
        fun hosted(url: String): TestMedia = Hosted(url)
        fun local(contentType: String?, path: String): TestMedia = Local(contentType, path)
    }
}
