package com.veldazo.sdk.activity

import android.content.Context
import org.json.JSONArray

/**
 * What the host app does for the activity player: store a finished activity's score, find the
 * next activity, and learn that the learner left.
 */
interface ActivityFlowCallback {
    fun activityCompleted(context: Context, nextActivityUrl: (String?) -> Unit, internetError: () -> Unit, syncError: () -> Unit)

    fun updateScore(context: Context, canDo: JSONArray, scorePercentage: Int?, isAsr: Boolean,
                    completion: () -> Unit, internetError: () -> Unit, syncError: () -> Unit)

    fun exitEnglishAnyTime()
}
