package com.veldazo.sdk.interaction.recording.conversation.model

import android.os.Parcel
import android.os.Parcelable
import com.veldazo.sdk.interaction.recording.conversation.view.adapter.ConversationListAdapter
import com.veldazo.sdk.interaction.recording.conversation.view.fragment.TestMedia
import com.veldazo.sdk.utils.Constants
import java.io.Serializable

/** The steps of a conversation, shared by its three phases so the answers recorded in one are heard in the next. */
class ConversationModel(json: ConversationJson) {
    val title: String = json.title ?: ""
    val contentId: String = json.contentId ?: ""
    val subType: String = json.subType ?: ""
    val instruction: String = json.instruction ?: ""
    val isResult: Boolean = json.result ?: false
    val contents: ArrayList<Content> = ArrayList()

    init {
        json.contents?.forEach {
            contents.add(Content().apply {
                imagePath = it.image ?: ""
                audioPath = it.audio ?: ""
                recordDuration = it.recordDuration ?: Constants.defaultRecordDuration
            })
        }
    }

    /**
     * A step of the conversation (image, audio, record time, the answer recorded for it) or a row
     * of the list shown for a step (its kind, the audio it plays, whether it stands for the
     * student's turn).
     */
    class Content(
        val contentType: ConversationListAdapter.ContentType? = null,
        val media: TestMedia? = null,
        val isRecordEnabled: Boolean = false,
        val autoPlay: Boolean = false
    ) : Parcelable, Serializable {
        var imagePath: String = ""
        var audioPath: String = ""
        var recordDuration: Int = 0
        var recordedPath: String = ""

        /** The recording's content type, from its file extension. */
        val recordedContentType: String?
            get() = recordedPath.substringAfterLast('.', "").takeIf { it.isNotEmpty() }?.let { "audio/$it" }

        val getMedia: TestMedia
            get() = TestMedia.hosted(audioPath)

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeSerializable(this)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Content> {
                override fun createFromParcel(parcel: Parcel) = parcel.readSerializable() as Content
                override fun newArray(size: Int) = arrayOfNulls<Content>(size)
            }
        }
    }
}
