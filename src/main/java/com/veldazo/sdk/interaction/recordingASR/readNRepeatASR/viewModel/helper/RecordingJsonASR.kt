package com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper

import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.helper.RecordingJson

/** type recording_with_asr, subType read_and_record */
class ReadNRecordJsonASR : RecordingJson()

/** type recording_with_asr, subType repeat_from_audio */
class RepeatNPracticeJsonASR : RecordingJson()
