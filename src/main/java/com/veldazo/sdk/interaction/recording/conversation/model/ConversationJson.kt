package com.veldazo.sdk.interaction.recording.conversation.model

import java.io.Serializable

/** Gson model of a conversation content (type recording, subType conversation); sent under "jsonKey". */
class ConversationJson : Serializable {
    var contentId: String? = null
    var title: String? = null
    var type: String? = null
    var subType: String? = null
    var instruction: String? = null
    var result: Boolean? = null
    var contents: ArrayList<Line>? = null

    /** One line of the conversation: its picture, the partner's audio and the time to answer it. */
    class Line : Serializable {
        var image: String? = null
        var audio: String? = null
        var recordDuration: Int? = null
    }
}
