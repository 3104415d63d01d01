/*
 * nextStep is the single driver: each call reveals one more line, shows the Next button or moves
 * to the following stage. count is the number of visible rows, and current (count − 1) is the line
 * under which recordings and scores are stored. waitingForNext turns the end of LISTEN, RESPOND
 * and CONVERSATION into two calls: the first shows Next, the second advances. nextStage resets
 * count and the flag before the callback hears of the new stage.
 */
package com.veldazo.sdk.interaction.recordingASR.conversationASR.viewModel

import com.veldazo.sdk.interaction.recordingASR.conversationASR.model.ConversationASRJson
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.SpeechResponse
import com.veldazo.sdk.utils.Constants

/**
 * Runs a scored conversation through its stages: LISTEN (every line is played), RESPOND (the
 * character's lines are played, the student records and gets scored on theirs), PRACTICE (each of
 * the student's lines again, with an optional new recording) and CONVERSATION (the whole dialogue).
 */
class ConversationASRViewModel(private val json: ConversationASRJson, private val callback: Callback) :
    ConversationASRData {

    enum class Stage { LISTEN, RESPOND, PRACTICE, CONVERSATION, COMPLETED }

    interface Callback {
        fun startStage(stage: Stage)
        fun loadLine(charImage: String, image: String, audio: String)
        fun showRecording(duration: Int)
        fun showNext(isNextShow: Boolean, isOptionalRecord: Boolean)
        fun showPlayAll()
        fun moveToPosition(position: Int)
        fun conversationCompleted()
    }

    override val subType: String? = json.subType
    override val contentId: String? = json.contentId
    override val playUrl: String = json.playUrl ?: ""
    override val content: List<ConversationASRJson.Line> = json.contents ?: arrayListOf()
    override var interactionStage: Stage? = Stage.LISTEN
        private set
    override var count: Int? = 0
        private set

    val title: String = json.title ?: ""
    val isResult: Boolean = json.result ?: false
    override val responses = HashMap<Int, SpeechResponse>()
    val recordedPaths = HashMap<Int, String>()
    private var waitingForNext = false

    /**
     * -1 while no line is shown, which lineDownloaded checks for.
     */
    private val current: Int
        get() = (count ?: 0) - 1

    /**
     * A line without its own duration uses Constants.defaultRecordDuration.
     */
    private fun recordDuration(index: Int) = content[index].recordDuration ?: Constants.defaultRecordDuration

    fun nextStep() {
        val shown = count ?: 0
        when (interactionStage) {
            Stage.LISTEN, Stage.RESPOND -> when {
                // Example with 3 lines: calls 1 to 3 set count to 1, 2 and 3 and load each line,
                // call 4 shows Next, and call 5 moves to the next stage.
                shown < content.size -> {
                    count = shown + 1
                    val line = content[current]
                    callback.loadLine(line.characterImage, line.image, line.audio)
                }
                !waitingForNext -> {
                    waitingForNext = true
                    callback.showNext(true, false)
                }
                else -> nextStage()
            }
            Stage.PRACTICE -> {
                val next = (shown until content.size).firstOrNull { content[it].isStudent }
                if (next == null) {
                    nextStage()
                } else {
                    count = next + 1
                    val line = content[next]
                    callback.loadLine(line.characterImage, line.image, line.audio)
                    callback.showNext(true, true)
                    callback.showRecording(recordDuration(next))
                    callback.moveToPosition(next)
                }
            }
            Stage.CONVERSATION -> if (!waitingForNext) {
                waitingForNext = true
                // Every row is revealed at once and an empty line is loaded; the player for the
                // whole dialogue takes over.
                count = content.size
                callback.loadLine("", "", "")
                callback.showPlayAll()
            } else nextStage()
            else -> callback.conversationCompleted()
        }
    }

    private fun nextStage() {
        waitingForNext = false
        count = 0
        // Advances by ordinal; from CONVERSATION (3) this gives COMPLETED (4), which ends the
        // conversation instead of starting a stage.
        interactionStage = Stage.values()[interactionStage!!.ordinal + 1]
        if (interactionStage == Stage.COMPLETED) callback.conversationCompleted()
        else callback.startStage(interactionStage!!)
    }

    /** The current line's files are ready: in RESPOND the student now records their line. */
    fun lineDownloaded() {
        // A character line, or no line shown yet, brings up no record button.
        if (interactionStage == Stage.RESPOND && current >= 0 && content[current].isStudent) {
            callback.showRecording(recordDuration(current))
        }
    }

    fun recordCompleted(recordedAudioPath: String) {
        // Stored under the current line, so a new recording of that line in PRACTICE replaces the
        // one from RESPOND; asrWebServiceCompleted treats scores the same way.
        recordedPaths[current] = recordedAudioPath
    }

    fun asrWebServiceCompleted(speechResponse: SpeechResponse) {
        responses[current] = speechResponse
    }
}
