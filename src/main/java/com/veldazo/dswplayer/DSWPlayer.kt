/*
 * Stores the lesson and activity to play in the shared LessonFlow fields, ensures a Session
 * exists, refreshes its speed estimate, then opens the player screen, which reads those fields.
 */
package com.veldazo.dswplayer

import android.app.Activity
import android.content.Intent
import com.veldazo.dswplayer.application.Session
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer
import org.json.JSONObject

/** Opens the lesson player on a downloaded lesson. */
object DSWPlayer {
    fun openDSWPlayer(context: Activity, lessonJson: JSONObject, activityIndex: Int) {
        LessonFlow.currentLessonJson = lessonJson
        LessonFlow.activityIndex = activityIndex
        LessonFlow.isInCompletedActivity = false
        // The session is built once and reused; it keeps the application context so it outlives
        // the calling screen.
        if (Session.mInstance == null) {
            Session.mInstance = Session(context.applicationContext)
        }
        Session.mInstance?.calculateInternetSpeed()
        context.startActivity(Intent(context, MainActivityPlayer::class.java))
    }
}
