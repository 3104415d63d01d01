package com.veldazo.sdk.interaction.recordingASR.conversationASR.viewModel

import com.veldazo.sdk.interaction.recordingASR.conversationASR.model.ConversationASRJson
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.SpeechResponse

/** What the scored-conversation fragment and its list read of the running conversation. */
interface ConversationASRData {
    val subType: String?
    val interactionStage: ConversationASRViewModel.Stage?
    val playUrl: String
    val content: List<ConversationASRJson.Line>
    /** Number of lines shown so far; the last of them is the current line. */
    val count: Int?
    val contentId: String?
    /** The score of each of the student's lines, by line index. */
    val responses: Map<Int, SpeechResponse>
}
