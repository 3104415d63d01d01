/*
 * Content types of a workbook lesson: a DSWLessonModel holds activities, an activity holds
 * interactions, secondary screens and reference screens, and an interaction holds contents made of
 * questions, answers and media. Each class except DSWAnswers extends JsonParcelable and exposes a
 * CREATOR built by creator<T>(), so it can be written to a Bundle and rebuilt as JSON. DSWAnswers
 * is a plain class outside this scheme.
 */
package com.veldazo.dswplayer.lesson.model

import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.interactions.choosePhrase.viewModel.AnswerOptionsItem
import com.veldazo.dswplayer.interactions.dnd.categorise.model.Answer

/** A workbook lesson as read from its JSON file. */
class DSWLessonModel(
    var unit: String? = null,
    var lessonSequence: String? = null,
    var stage: String? = null,
    var activities: ArrayList<DSWActivity>? = null
) : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = creator<DSWLessonModel>()
    }
}

/**
 * referenceScreens is the list ReferenceViewModel turns into reference tabs.
 */
class DSWActivity(
    var contentId: String? = null,
    var interactions: ArrayList<DSWInteraction>? = null,
    var secondaryScreens: ArrayList<DSWSecondary>? = null,
    var referenceScreens: ArrayList<DSWReference>? = null
) : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = creator<DSWActivity>()
    }
}

/**
 * Entries of contents are nullable, so code reading them has to skip null elements.
 */
class DSWInteraction(
    var type: String? = null,
    var subType: String? = null,
    var activityNumber: String? = null,
    var category: String? = null,
    var contentId: String? = null,
    var studentActivityTitle: String? = null,
    var instruction: String? = null,
    var auxiliary: String? = null,
    var auxiliaryMedia: ArrayList<CustomMediaViewData>? = null,
    var firstItemAsExample: Boolean? = null,
    var extendedGapLength: Boolean? = null,
    var strictValidation: Boolean? = null,
    var imageOrientation: String? = null,
    var attemptCount: Int? = null,
    var contents: ArrayList<DSWInteractionContent?>? = null
) : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = creator<DSWInteraction>()
    }
}

/**
 * Because answers is typed Any, Gson reads JSON objects in it back as maps and numbers as doubles,
 * and the parcel round trip keeps that form.
 */
class DSWInteractionContent(
    var question: ArrayList<DSWQuestion>? = null,
    /** Strings, gap-fill option objects or ordering objects, depending on the interaction. */
    var answers: ArrayList<Any>? = null,
    var answerReferences: ArrayList<String>? = null,
    var answerOptions: ArrayList<AnswerOptionsItem>? = null,
    var questionPart: String? = null,
    var reference: String? = null,
    var referenceMedia: ArrayList<CustomMediaViewData>? = null,
    var modelAnswer: String? = null
) : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = creator<DSWInteractionContent>()
    }
}

/**
 * answers is read-only, so only the constructor or Gson's reflective field reading sets it.
 */
class DSWQuestion(
    var reference: String? = null,
    var referenceMedia: ArrayList<CustomMediaViewData>? = null,
    var questionPart: String? = null,
    var questionPartMedia: ArrayList<CustomMediaViewData>? = null,
    var category: String? = null,
    val answers: ArrayList<Answer>? = null,
    var paragraph: String? = null,
    var key: String? = null,
    var isAnchor: Boolean? = null,
    var firstSegment: ArrayList<MatchingQuestions>? = null,
    var secondSegment: ArrayList<MatchingQuestions>? = null
) : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = creator<DSWQuestion>()
    }
}

class DSWAnswers(
    var key: String? = null,
    var isAnchor: Boolean? = null,
    var paragraph: String? = null
)

/**
 * Key/value pairs used by firstSegment and secondSegment of a question.
 */
class MatchingQuestions(
    var key: String? = null,
    var value: String? = null
) : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = creator<MatchingQuestions>()
    }
}

class DSWSecondary(
    var contents: ArrayList<DSWSecondaryContent>? = null
) : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = creator<DSWSecondary>()
    }
}

class DSWSecondaryContent(
    var secondaryContent: String? = null,
    var secondaryContentMedia: ArrayList<CustomMediaViewData>? = null,
    var secondaryImages: ArrayList<CustomMediaViewData>? = null
) : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = creator<DSWSecondaryContent>()
    }
}

/** One reference tab: "vocabulary", "grammar" or "communication", shown in [order]. */
class DSWReference(
    var type: String? = null,
    var title: String? = null,
    var order: Int? = null,
    var contents: ArrayList<DSWReferenceContent>? = null
) : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = creator<DSWReference>()
    }
}

/**
 * ReferenceViewModel passes only the first entry of a reference's contents to its tab.
 */
class DSWReferenceContent(
    var reference: String? = null,
    var vocabularyList: ArrayList<String>? = null
) : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = creator<DSWReferenceContent>()
    }
}
