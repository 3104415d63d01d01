package com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** Reply of the speech-scoring service: the score of the whole text and of each word (0-100). */
class SpeechResponse(
    @SerializedName("text_score") val textScore: TextScore
) : Serializable

class TextScore(
    @SerializedName("text") val text: String?,
    @SerializedName("quality_score") val qualityScore: Int,
    @SerializedName("word_score_list") val wordScoreList: List<WordScore>
) : Serializable

class WordScore(
    @SerializedName("word") val word: String,
    @SerializedName("ending_punctuation") val endingPunctuation: String?,
    @SerializedName("quality_score") val qualityScore: Int
) : Serializable
