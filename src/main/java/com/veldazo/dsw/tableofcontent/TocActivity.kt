/*
 * Runs a level's table-of-contents screen. It reads the level id from the launching intent, passes
 * it to the activity-scoped view model and hosts a fragment for the contents. Observers on the
 * view model's loading, completion-percentage and continue-button data switch the header views.
 * Tapping the progress status scans the view model's current list for the level's last activity,
 * fills LessonFlow's static fields and, depending on the lesson status, loads the lesson data and
 * opens the player. Back and header taps open the library and finish this screen.
 */
package com.veldazo.dsw.tableofcontent

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.dsw.MyLibraryActivity
import com.veldazo.dsw.R
import com.veldazo.dsw.common.HelperObjects
import com.veldazo.dsw.databinding.ActivityTocBinding
import com.veldazo.dsw.tableofcontent.Fragment.TocFragment
import com.veldazo.dsw.tableofcontent.Model.Activities
import com.veldazo.dsw.tableofcontent.Model.Lessons
import com.veldazo.dsw.tableofcontent.ViewModel.TOCViewModel
import com.veldazo.dswplayer.DSWPlayer
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.dswplayer.customViews.customMedia.components.ChangeDSWAssetsUrl
import com.veldazo.dswplayer.lesson.model.DSWActivityState
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.dashboard.DashboardActivity

/**
 * Implements the view model's callback so that the view model can call navigateToDashBoard on this
 * screen.
 */
class TocActivity : AppCompatActivity(), TOCViewModel.ActivityCallback {
    private lateinit var tocActivityBinding: ActivityTocBinding
    private val tocViewModel by viewModels<TOCViewModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tocActivityBinding = ActivityTocBinding.inflate(layoutInflater)
        setContentView(tocActivityBinding.root)
        tocViewModel.loadingScreen.observe(this) { isLoading ->
            tocActivityBinding.dswTocLoadingScreen.visibility = if (isLoading) View.VISIBLE else View.INVISIBLE
        }
        tocViewModel.setActivityCallback(this)
        // When the extra is missing, level 1 is used.
        val levelId = intent.getIntExtra("levelId", 1)
        val levelProgress = intent.getIntExtra("levelProgress", 0)
        // The loading screen is shown before the level is selected, so it stays visible until a
        // later post of false.
        tocViewModel.loadingScreen.postValue(true)
        tocViewModel.setSelectedLevelId(levelId)
        tocActivityBinding.imageLevelView.setImageResource(HelperObjects.getLevelImageByLevelId(levelId))
        tocActivityBinding.textLevelView.text = "Level $levelId"

        // At 100 or above, the completed badge replaces the progress views. Below 100, the bar
        // shows the value and the percent text appears only above 0: 0 hides it and 45 shows
        // "45%". Review mode then hides all four views in either branch.
        tocViewModel.levelCompletionPercentage.observe(this) { levelProgressPercentage ->
            if (levelProgressPercentage >= 100) {
                tocActivityBinding.tocLevelCompleted.visibility  = View.VISIBLE
                tocActivityBinding.textProgressStatus.visibility = View.GONE
                tocActivityBinding.tocLevelProgressBar.visibility = View.GONE
                tocActivityBinding.textLevelPercentage.visibility = View.GONE
            } else {
                tocActivityBinding.tocLevelProgressBar.visibility  = View.VISIBLE
                tocActivityBinding.tocLevelProgressBar.progress = levelProgressPercentage
                tocActivityBinding.textLevelPercentage.visibility = View.GONE
                if (levelProgressPercentage > 0){
                    tocActivityBinding.textLevelPercentage.visibility = View.VISIBLE
                    tocActivityBinding.textLevelPercentage.text = "$levelProgressPercentage%"
                }
                tocActivityBinding.textProgressStatus.visibility = View.VISIBLE
                // This listener is set again on each emission, and each new one replaces the
                // previous listener.
                tocActivityBinding.textProgressStatus.setOnClickListener {
                  moveToDSWPlayer()
                }
            }
            if (tocViewModel.isReviewMode.value == true) hideContinueButton()
        }
        tocActivityBinding.tocBackButton.setOnClickListener{
            navigateToMylibrary()
        }
        tocActivityBinding.textDswHeaderTitle.setOnClickListener {
            navigateToMylibrary()
        }
        levelDetailsFragment()
        // This observer and the percentage observer both set textProgressStatus, so whichever
        // emits last decides whether it is visible.
        tocViewModel.showContinueButton.observe(this) {
            tocActivityBinding.textProgressStatus.visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    private fun hideContinueButton() {
        tocActivityBinding.tocLevelCompleted.visibility  = View.GONE
        tocActivityBinding.textProgressStatus.visibility = View.GONE
        tocActivityBinding.tocLevelProgressBar.visibility = View.GONE
        tocActivityBinding.textLevelPercentage.visibility = View.GONE
    }

    private fun navigateToMylibrary() {
        startActivity(
            Intent(
                this,
                MyLibraryActivity::class.java
            )
        )
        finish()
    }

    override fun navigateToDashBoard() {
        startActivity(
            Intent(
                this,
                DashboardActivity::class.java
            )
        )
        finish()
    }
    private fun moveToDSWPlayer() {
        var lastLesson: Lessons? = null
        var lastActivityIndex = 0
        // The values read below are only set if the list is already present when this runs;
        // otherwise lastLesson stays null and the index stays 0. When
        // several activities match, the last one in unit, lesson and activity order wins.
        tocViewModel.liveTocList.value?.let {
            for (unit in it) {
                for (lesson in unit.lessons) {
                    for (activity in lesson.activities) {
                        if (activity.isLastActivityInLevel()) {
                            lastLesson = lesson
                            // The sequence counts from 1, but the player index counts from 0, so
                            // sequence 3 becomes index 2.
                            lastActivityIndex = activity.activitySequence - 1
                        }
                    }
                }
            }
        }
        LessonFlow.activityIndex = lastActivityIndex
        // With no match, lastLesson is null and toString gives the text "null".
        LessonFlow.courseContentId = lastLesson?.lessonId.toString()
        LessonFlow.studentId = SharedContext.userId
        LessonFlow.lessonCompletionStatus = lastLesson?.status?:0
        lastLesson?.let { updatedActivityCompleteState(it) }

        // Only statuses 1 and 2 lead anywhere. Status 1 opens the player directly. Status 2 first
        // fetches the student's progress to set isEndOfLessonViewed. Any other status, including
        // the 0 used when no lesson matched, does nothing more.
        when (LessonFlow.lessonCompletionStatus) {
            1 -> {
                runDSWPlayer(lastLesson, lastActivityIndex)
            }
            2 -> {
               tocViewModel.getLessonProgressByStudentId(
                   lastLesson?.lessonId.toString(), {
                       LessonFlow.isEndOfLessonViewed = it.getBoolean("isEndOfLessonViewed")
                        runDSWPlayer(lastLesson, lastActivityIndex)
                       }, {
                      // API fails
                       tocViewModel.loadingScreen.postValue(false)
                   })
            }
        }
    }

    /**
     * Shows the loading screen and requests lesson data from the rewritten lesson URL. On success
     * it sets the files directory path and opens the player at the given activity index. Both
     * success and failure hide the loading screen.
     */
    private fun runDSWPlayer(
        lastLesson: Lessons?,
        lastActivityIndex: Int
    ) {
        tocViewModel.loadingScreen.postValue(true)
        tocViewModel.getLessonData(ChangeDSWAssetsUrl.changeUrl(lastLesson?.url.toString()), {
            // This path is set before the player opens.
            LessonFlow.absolutePath = Session.context?.filesDir?.absolutePath.toString()
            DSWPlayer.openDSWPlayer(this@TocActivity, it, lastActivityIndex)
            tocViewModel.loadingScreen.postValue(false)
        }, {
            tocViewModel.loadingScreen.postValue(false)
        })
    }

    /**
     * Builds one state for each sequence number from 1 to activityCount. With a count of 3 and
     * activities at sequences 1 and 3, entries 1 and 3 come from the activity data, while entry 2
     * keeps its number and gets false for both flags. A count of 0 gives an empty list. Each
     * getActivityData call rescans the lesson's activities.
     */
    private fun updatedActivityCompleteState(lastLesson: Lessons) {
        val list = ArrayList<DSWActivityState>()
        for (it in 1..lastLesson.activityCount) {
            if (getActivityData(it,lastLesson) != null) {
                list.add(
                    DSWActivityState(
                        "",
                        getActivityData(it,lastLesson)?.activitySequence ?: 0,
                        getActivityData(it,lastLesson)?.isLastActivityInLevel() ?: getActivityData(it,lastLesson)?.isLastActivityInLesson() ?: false,
                        getActivityData(it,lastLesson)?.isCompleted() ?: false
                    )
                )
            } else {
                list.add(
                    DSWActivityState(
                        "",
                        it,
                        false,
                        false
                    )
                )
            }
        }
        LessonFlow.activityList = list
    }

    /**
     * Does a linear scan and returns the first activity whose sequence equals act, or null when
     * none matches.
     */
    private fun getActivityData(act:Int, lastLesson: Lessons): Activities? {
        lastLesson.activities?.forEach {
            if (act == it.activitySequence) {
             return  it
            }
        }
        return null
    }

    /**
     * Replace swaps out any fragment already in the container, so calling this again does not
     * stack copies of the fragment.
     */
    private fun levelDetailsFragment() {
        val tocFragment = TocFragment()
        supportFragmentManager.beginTransaction().replace(R.id.tocFragmentLayout, tocFragment)
            .commit()
    }

    /**
     * Back always opens the library and finishes this screen, rather than returning to the
     * previous screen.
     */
    override fun onBackPressed() {
        navigateToMylibrary()
    }
}
