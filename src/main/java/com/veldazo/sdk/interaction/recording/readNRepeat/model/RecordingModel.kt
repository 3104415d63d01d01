/*
 * Reads either a read-and-record or a repeat-from-audio JSON through one private constructor; the
 * two public constructors differ only in which configuration section supplies the retry limit. The
 * init block turns each JSON item into a Contents with defaults for missing fields. It also builds
 * prefetchList, the media paths to fetch in item order.
 */
package com.veldazo.sdk.interaction.recording.readNRepeat.model

import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.helper.ReadNRecordJson
import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.helper.RecordingJson
import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.helper.RepeatNPracticeJson
import com.veldazo.sdk.utils.Constants
import com.veldazo.sdk.utils.config.ConfigurationJson

/** The items of a read-and-record or repeat-from-audio content and the retries the configuration allows. */
class RecordingModel private constructor(json: RecordingJson, val maxRetryCount: Int) {

    /**
     * The retry limit comes from the readAndRecord section, or from repeatFromAudio in the other
     * constructor; a missing section or count gives 0.
     */
    constructor(json: ReadNRecordJson, config: ConfigurationJson) :
            this(json, config.readAndRecord?.retryCount ?: 0)

    constructor(json: RepeatNPracticeJson, config: ConfigurationJson) :
            this(json, config.repeatFromAudio?.retryCount ?: 0)

    val title: String = json.title ?: ""
    val subType: String = json.subType ?: ""
    val instruction: String = json.instruction ?: ""
    val contentId: String = json.contentId ?: ""
    val isResult: Boolean = json.result ?: false
    val questionArrayList: ArrayList<Contents> = ArrayList()
    val prefetchList: ArrayList<String> = ArrayList()

    init {
        json.contents?.forEach {
            // Missing fields get defaults: an empty media list, a Media with an empty path, an
            // empty answer and the default record duration.
            val content = Contents(
                instructionQuestionMedia = it.questionMedia ?: arrayListOf(),
                questionAudioPath = it.questionAudio ?: RecordingJson.Media(""),
                answerContent = it.answer ?: "",
                recordDuration = it.recordDuration ?: Constants.defaultRecordDuration
            )
            questionArrayList.add(content)
            // Each item adds its question media paths and then its audio path, so an item with two
            // media files adds three entries, and an item without audio still adds an empty path.
            content.instructionQuestionMedia.forEach { media -> prefetchList.add(media.path) }
            prefetchList.add(content.questionAudioPath.path)
        }
    }

    class Contents(
        val instructionQuestionMedia: List<RecordingJson.Media>,
        val questionAudioPath: RecordingJson.Media,
        val answerContent: String,
        val recordDuration: Int
    ) {
        /**
         * Empty until a recording is stored for this item.
         */
        var recordedAudioPath: String = ""
    }
}
