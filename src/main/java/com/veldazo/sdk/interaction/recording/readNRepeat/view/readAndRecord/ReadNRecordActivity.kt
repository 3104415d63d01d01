package com.veldazo.sdk.interaction.recording.readNRepeat.view.readAndRecord

import com.veldazo.sdk.interaction.recording.readNRepeat.view.RecordingActivity
import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.RecordingViewModel
import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.helper.ReadNRecordJson
import com.veldazo.sdk.utils.config.ConfigurationJson
import java.io.Serializable

/** Read & record: the student reads the text aloud, then compares with the model audio. */
class ReadNRecordActivity : RecordingActivity() {
    override val isReadNRecord = true

    override fun createViewModel(json: Serializable, config: ConfigurationJson) =
        RecordingViewModel(this, json as ReadNRecordJson, config)
}
