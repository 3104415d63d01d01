/*
 * Sets up RecordingActivity for repeat-from-audio: the false flag makes downloaded question audio
 * play before recording, and the JSON extra is cast to RepeatNPracticeJson.
 */
package com.veldazo.sdk.interaction.recording.readNRepeat.view.repeatAndPractice

import com.veldazo.sdk.interaction.recording.readNRepeat.view.RecordingActivity
import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.RecordingViewModel
import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.helper.RepeatNPracticeJson
import com.veldazo.sdk.utils.config.ConfigurationJson
import java.io.Serializable

/** Repeat & practice: the student hears the model audio, repeats it, then compares. */
class RepeatNPracticeActivity : RecordingActivity() {
    override val isReadNRecord = false

    /**
     * The cast throws ClassCastException if the "jsonKey" extra is another model type.
     */
    override fun createViewModel(json: Serializable, config: ConfigurationJson) =
        RecordingViewModel(this, json as RepeatNPracticeJson, config)
}
