/*
 * Read & record variant: with isReadNRecord true, the question audio is not played before the text
 * and the read subtitle is used. The content must be a ReadNRecordJsonASR or the cast throws.
 */
package com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.view.readAndRecordASR

import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.view.RecordingActivityASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.RecordingViewModelASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.ReadNRecordJsonASR
import com.veldazo.sdk.utils.config.ConfigurationJson
import java.io.Serializable

/** Read & record with speech scoring. */
class ReadNRecordActivityASR : RecordingActivityASR() {
    override val isReadNRecord = true

    override fun createViewModel(json: Serializable, config: ConfigurationJson) =
        RecordingViewModelASR(this, json as ReadNRecordJsonASR, config)
}
