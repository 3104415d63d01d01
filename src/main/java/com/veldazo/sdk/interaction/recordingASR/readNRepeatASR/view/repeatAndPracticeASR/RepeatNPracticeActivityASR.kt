/*
 * Repeat & practice variant: with isReadNRecord false, the question audio plays in the read stage
 * before the text and record button appear, and the listen subtitle is used. The content must be a
 * RepeatNPracticeJsonASR.
 */
package com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.view.repeatAndPracticeASR

import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.view.RecordingActivityASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.RecordingViewModelASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.RepeatNPracticeJsonASR
import com.veldazo.sdk.utils.config.ConfigurationJson
import java.io.Serializable

/** Repeat & practice with speech scoring. */
class RepeatNPracticeActivityASR : RecordingActivityASR() {
    override val isReadNRecord = false

    override fun createViewModel(json: Serializable, config: ConfigurationJson) =
        RecordingViewModelASR(this, json as RepeatNPracticeJsonASR, config)
}
