/*
 * Shared keys, labels, thresholds and flags for the SDK. getVideoUrl and getVideoUrlBandwidth in
 * HelperFunctions compare Session speed readings against the five numeric thresholds.
 */
package com.veldazo.sdk.utils

import java.util.regex.Pattern

class Constants{
    companion object {
        const val defaultRecordDuration = 2000
        const val jsonBundleKey = "jsonKey"
        const val iapConfigBundleKey = "iapConfigKey"
        const val PP_ASR : String = "present_pronounce_with_asr"
        const val RETRIEVE_ASR: String = "retrieve_with_asr"
        const val URL_TO_LOAD = "url_to_load"
        const val FINAL_STEP:String = "finalStep"
        const val FULL_SCORE = "100"
        const val ENGLISH = "English"
        const val CHECKPOINT_PROGRESS = "checkpointProgress"
        const val CONCEPT_CHECK = "conceptCheck"
        /**
         * Unlike the constants, these two are mutable and shared across the whole process, and
         * nothing in this class resets them.
         */
        var finishInteraction = false
        var fromDoOver = false
        const val IAP = "iap"
        const val CONGRATUALATIONS = "congratulations"
        /**
         * The thresholds ascend from VERY_LOW to VERY_HIGH, and each check in HelperFunctions uses
         * the highest one the speed reaches.
         */
        const val VERY_LOW = 0.512
        const val LOW = 1.024
        const val MEDIUM = 3.072
        const val HIGH = 5.12
        const val VERY_HIGH = 10.24
        val nbspTag: String = "&nbsp;"
        const val underScore: String = "________"
        /**
         * Matches one ASCII letter or digit, so call find() to test whether a string contains one.
         */
        val pattern: Pattern = Pattern.compile("[a-zA-Z0-9]");
    }
}
