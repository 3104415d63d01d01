/*
 * Turns the JSON into Contents items with no null fields, filling gaps with defaults. It also
 * builds a single prefetch list holding each item's pictures and then its question audio, item by
 * item. The two public constructors pick the configuration section that gives maxRetryCount, and a
 * missing section gives 0 retries.
 */
package com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.model

import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.helper.RecordingJson
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.ReadNRecordJsonASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.RepeatNPracticeJsonASR
import com.veldazo.sdk.utils.Constants
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.config.ConfigurationJson

/** The items of a scored read-and-record or repeat-from-audio content and the retries the configuration allows. */
class RecordingModelASR private constructor(json: RecordingJson, val maxRetryCount: Int) {

    /**
     * Read-and-record takes its retries from readAndRecordAsr, repeat-from-audio from
     * repeatFromAudioAsr.
     */
    constructor(json: ReadNRecordJsonASR, config: ConfigurationJson) :
            this(json, config.readAndRecordAsr?.retryCount ?: 0)

    constructor(json: RepeatNPracticeJsonASR, config: ConfigurationJson) :
            this(json, config.repeatFromAudioAsr?.retryCount ?: 0)

    val title: String = json.title ?: ""
    val subType: String = json.subType ?: ""
    val instruction: String = json.instruction ?: ""
    val contentId: String = json.contentId ?: ""
    val isResult: Boolean = json.result ?: false
    val questionArrayList: ArrayList<Contents> = ArrayList()
    val prefetchList: ArrayList<String> = ArrayList()

    /**
     * An item without an id gets the content id plus its 1-based position: content "C7", first
     * item, becomes "C7-1". A missing question audio is replaced by a placeholder Media whose path
     * still goes into the prefetch list.
     */
    init {
        json.contents?.forEachIndexed { index, it ->
            val content = Contents(
                id = it.id ?: "$contentId-${index + 1}",
                instructionQuestionMedia = it.questionMedia ?: arrayListOf(),
                questionAudioPath = it.questionAudio ?: RecordingJson.Media(""),
                answerContent = it.answer ?: "",
                questionAnswerContent = HelperFunctions.setHtml(it.answer ?: ""),
                recordDuration = it.recordDuration ?: Constants.defaultRecordDuration
            )
            questionArrayList.add(content)
            // The pictures of each item come first in the prefetch list, followed by its question
            // audio.
            content.instructionQuestionMedia.forEach { media -> prefetchList.add(media.path) }
            prefetchList.add(content.questionAudioPath.path)
        }
    }

    /** questionAnswerContent is the plain expected text that is sent for scoring. */
    class Contents(
        val id: String,
        val instructionQuestionMedia: List<RecordingJson.Media>,
        val questionAudioPath: RecordingJson.Media,
        val answerContent: String,
        val questionAnswerContent: String,
        val recordDuration: Int
    ) {
        /**
         * Starts empty and is the only field of an item that can change later.
         */
        var recordedAudioPath: String = ""
    }
}
