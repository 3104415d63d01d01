package com.veldazo.sdk.interaction.recordingASR.conversationASR.model

import java.io.Serializable

/** Gson model of a scored conversation (type recording_with_asr, subType conversation); sent under "jsonKey". */
class ConversationASRJson : Serializable {
    var contentId: String? = null
    var title: String? = null
    var type: String? = null
    var subType: String? = null
    var instruction: String? = null
    var result: Boolean? = null
    /** The whole dialogue in one audio file, for "Play all". */
    var playUrl: String? = null
    var contents: ArrayList<Line>? = null

    /** One line of the dialogue, said by the character or by the student. */
    class Line : Serializable {
        var speaker: String? = null
        var answerFullText: String = ""
        var audio: String = ""
        var image: String = ""
        var characterImage: String = ""
        var recordDuration: Int? = null

        val isStudent: Boolean
            get() = speaker == STUDENT
    }

    companion object {
        const val STUDENT = "student"
    }
}
