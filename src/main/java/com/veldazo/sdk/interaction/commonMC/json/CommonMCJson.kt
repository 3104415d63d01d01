package com.veldazo.sdk.interaction.commonMC.json

import com.veldazo.sdk.customView.mcOptions.MCOptionsView
import com.veldazo.sdk.utils.commonData.CanDoStatement
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import java.io.Serializable

/**
 * Gson model shared by the five multiple-choice content kinds. Presenter parses the interaction
 * JSON into one of the subclasses and sends it to CommonMcActivityView as an Intent extra, so every
 * part is Serializable.
 */
open class CommonMCJson : Serializable {
    var contentId: String? = null
    var title: String? = null
    var type: String? = null
    var subType: String? = null
    var instruction: String? = null
    var instructionMedia: ArrayList<CustomMediaViewData>? = null
    var description: String? = null
    var descriptionMedia: ArrayList<CustomMediaViewData>? = null
    var example: String? = null
    var exampleMedia: ArrayList<CustomMediaViewData>? = null
    /** The passage to read, the video/audio to watch, or the text above text-response questions. */
    var presentation: String? = null
    var presentationMedia: ArrayList<CustomMediaViewData>? = null
    var textReference: String? = null
    var textReferenceMedia: ArrayList<CustomMediaViewData>? = null
    var reference: String? = null
    var referenceMedia: ArrayList<CustomMediaViewData>? = null
    var passage: String? = null
    var doOver: Boolean? = null
    var scorable: Boolean? = null
    var result: Boolean? = null
    var retryPercentage: Int? = null
    var canDoStatement: ArrayList<CanDoStatement>? = null
    var focus: List<String>? = null
    var contents: ArrayList<Content>? = null

    class Content : Serializable {
        var question: String? = null
        var questionMedia: ArrayList<CustomMediaViewData>? = null
        var answers: ArrayList<MCOptionsView.AnswerOptions>? = null
        var remediation: String? = null
        var remediationMedia: ArrayList<CustomMediaViewData>? = null
        var referenceText: String? = null
        var referenceMedia: ArrayList<CustomMediaViewData>? = null
        var canDoStatement: ArrayList<CanDoStatement>? = null
    }
}

/** subType prompt_response / choose_picture */
class MultipleChoiceJson : CommonMCJson()

/** type meaning, subType read_for_meaning_prompt_responses / read_for_meaning_choose_picture */
class ReadForMeaningJson : CommonMCJson()

/** type multiple_choice, subType text_responses */
class TextResponseJson : CommonMCJson()

/** type language, subType watch_or_listen_prompt_responses */
class WatchForLanguageJson : CommonMCJson()

/** type meaning, subType watch_or_listen_choose_picture / watch_or_listen_prompt_responses */
class WatchForMeaningJson : CommonMCJson()
