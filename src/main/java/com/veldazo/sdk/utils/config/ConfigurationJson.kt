/*
 * Holds the player settings as nullable fields, where null means not set. The whole object travels
 * between screens as a Serializable intent extra. For that reason every nested settings class is
 * Serializable too, and a nested type that was not would fail serialization.
 */
package com.veldazo.sdk.utils.config

import java.io.Serializable

/**
 * The activity player's settings: read by the host from its asset ls_config.json, merged with
 * the server's configuration (IapIntegration.mergeConfiguration) and handed to every screen under
 * "iapConfigKey".
 */
class ConfigurationJson : Serializable {
    /** Can-do codes an end-of-level remediation keeps its pages for. */
    var canDoSet: ArrayList<String>? = null
    /**
     * asrEnabled is nullable. isAsrEnabled hands the same value back without turning null into
     * false, so callers must decide what null means.
     */
    var asrEnabled: Boolean? = null
    var flashcardEnabled: Boolean? = null
    val isAsrEnabled: Boolean? get() = asrEnabled
    val isFlashcardEnabled: Boolean? get() = flashcardEnabled

    var repeatFromAudio: RetryConfiguration? = null
    /**
     * The ASR variants of repeat-from-audio and read-and-record have their own retry settings,
     * separate from the plain ones.
     */
    var repeatFromAudioAsr: RetryConfiguration? = null
    var readAndRecord: RetryConfiguration? = null
    var readAndRecordAsr: RetryConfiguration? = null
    var conversation: ConversationConfiguration? = null
    var dragDrop: DragDropConfiguration? = null
    var mcqPage: McqPageConfiguration? = null
    var pagination: PaginationConfiguration? = null
    var assessmentConfiguration: AssessmentConfiguration? = null

    class RetryConfiguration : Serializable {
        var retryCount: Int? = null
    }

    class ConversationConfiguration : Serializable {
        var retryCount: Int? = null

        /**
         * Has the same effect as assigning retryCount directly.
         */
        fun setActivityRetryCount(retryCount: Int?) {
            this.retryCount = retryCount
        }
    }

    class DragDropConfiguration : Serializable {
        var delayedFeedback: Boolean? = null
    }

    class McqPageConfiguration : Serializable {
        var delayedFeedback: Boolean? = null
        var mcqRetry: Boolean? = null
    }

    class PaginationConfiguration : Serializable {
        var showPagination: Boolean? = null
    }

    class AssessmentConfiguration : Serializable {
        var endOfLessonFeedback: Boolean? = null
        var endOfLessonRemediationFeedback: Boolean? = null
        var endOfLevelFeedback: Boolean? = null
        var endOfLevelRemediationFeedback: Boolean? = null
    }
}
