package com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.helper

import java.io.Serializable

/**
 * Gson model of the read-and-record and repeat-from-audio contents (with and without speech
 * scoring). Presenter puts the parsed object under "jsonKey", so it is Serializable.
 */
open class RecordingJson : Serializable {
    var contentId: String? = null
    var title: String? = null
    var type: String? = null
    var subType: String? = null
    var instruction: String? = null
    var result: Boolean? = null
    var contents: ArrayList<Content>? = null

    class Content : Serializable {
        var id: String? = null
        /** The picture of the item; the first entry is shown. */
        var questionMedia: ArrayList<Media>? = null
        /** The model recording of the text. */
        var questionAudio: Media? = null
        /** The text to say, may hold simple HTML. */
        var answer: String? = null
        /** Recording time in milliseconds. */
        var recordDuration: Int? = null
    }

    class Media(val path: String) : Serializable
}

/** type recording, subType read_and_record */
class ReadNRecordJson : RecordingJson()

/** type recording, subType repeat_from_audio */
class RepeatNPracticeJson : RecordingJson()
