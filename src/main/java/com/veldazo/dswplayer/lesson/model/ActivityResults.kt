/*
 * Mutable result records for one activity: ActivityResults holds one Interaction per answered
 * interaction, each Interaction holds UserAnswer entries, and each UserAnswer pairs Answers with
 * AnswerRef word-usage records. Every property has a default, so each class can be built with no
 * arguments. Absent values stay null, except AnswerRef, whose count starts at 0 and whose flags
 * start at false.
 */
package com.veldazo.dswplayer.lesson.model

/** The saved result of one activity, sent to and read back from the server as JSON. */
class ActivityResults(
    var activityIndex: Int? = null,
    var contentId: String? = null,
    var courseContentId: String? = null,
    var duration: Int? = null,
    var interactions: List<Interaction>? = null,
    var score: Number? = null,
    var studentId: String? = null
)

class Interaction(
    var activityNumber: String? = null,
    var category: String? = null,
    var checkAnswerCount: Int? = null,
    isCompleted: Boolean? = null,
    var isCorrect: Boolean? = null,
    var contentId: String? = null,
    var firstItemAsExample: Boolean? = null,
    var interactionIndex: Int? = null,
    var nextState: Boolean? = null,
    var solutionState: Boolean? = null,
    var userAnswer: ArrayList<UserAnswer>? = null
) {
    /**
     * The constructor parameter isCompleted is not a property; its value is stored only under the
     * name completed.
     */
    var completed: Boolean? = isCompleted
    /**
     * Not a constructor parameter, so it starts null and is set only after construction.
     */
    var checkAnswerState: Boolean? = null
}

class UserAnswer(
    var answers: ArrayList<Answers>? = null,
    var answerRef: ArrayList<AnswerRef>? = null
)

/**
 * The JvmName annotations give isCorrect the accessors getIsCorrect/setIsCorrect; Kotlin's default
 * setter name, setCorrect, would clash with the setter of correct.
 */
class Answers(
    var answer: String? = null,
    var state: String? = null,
    var correct: Boolean? = null,
    @set:JvmName("setIsCorrect") @get:JvmName("getIsCorrect")
    var isCorrect: Boolean? = null,
    var categoryAnswers: ArrayList<CategoryAnswer>? = null,
    var segment: ArrayList<Segment>? = null,
    var key: String? = null,
    var paragraph: String? = null,
    var isAnchor: Boolean? = null
)

class AnswerRef(
    var count: Int = 0,
    var isUsed: Boolean? = false,
    var word: String? = null,
    var wordStrike: Boolean? = false
)

/** A word placed in a category; the status given when it is placed is read back as [state]. */
class CategoryAnswer(
    var answer: String? = null,
    answerstatus: String? = null
) {
    var state: String? = answerstatus
}

class Segment(
    var key: String? = null,
    var value: String? = null,
    var state: String? = null
)

/**
 * Wraps a UserAnswer list in a single object.
 */
class GlobalUserAnswer(var userAnswer: ArrayList<UserAnswer>? = null)
