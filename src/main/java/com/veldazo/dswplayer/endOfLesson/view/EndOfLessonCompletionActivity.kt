/*
 * Shows the student's vocabulary, grammar and communication scores out of 10 at the end of a
 * lesson and records the lesson as complete before leaving. On creation it shows the loader and
 * fetches progress through LessonFlow. When the reply has no "response" key, it fills the three
 * labels and bars. The continue button, the workbook button and back press all save completion
 * first and only then run their redirect. A failed call shows a snackbar whose action repeats that
 * same call.
 */
package com.veldazo.dswplayer.endOfLesson.view

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.databinding.ActivityEndOfLessonCompletionBinding
import com.veldazo.dswplayer.endOfLesson.model.EndOfLessonScoreModel
import com.veldazo.dswplayer.helpers.HelperFunctions

class EndOfLessonCompletionActivity : AppCompatActivity() {
     private lateinit var binding: ActivityEndOfLessonCompletionBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEndOfLessonCompletionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        showPageLoader(true)
        getLessonProgress()

        binding.continueButton.setOnClickListener { updateLessonCompleted(::redirectToNMADashboard) }
        binding.backToWorkbook.setOnClickListener { updateLessonCompleted(::redirectDSWLibraryApp) }
    }


    private fun showPageLoader(isShow: Boolean) {
        binding.dswPlayerLoader.visibility = if (isShow) View.VISIBLE else View.GONE
    }

     fun redirectToNMADashboard() {
        LessonFlow.navigateToNMADashBoard()
        finish()
    }

     fun redirectDSWLibraryApp() {
        LessonFlow.dswActivityCompleted()
        finish()
    }

     fun getLessonProgress() {
        LessonFlow.getLessonProgressByStudentId(LessonFlow.courseContentId, { jsonObject ->
            if (!jsonObject.has("response")) {
                // If the reply carries a "response" key, the scores are left unset, but the loader
                // is still hidden below.
                val endOfLessonScoreModel = HelperFunctions.gson.fromJson(jsonObject.toString(), EndOfLessonScoreModel::class.java)
                // The rounded score becomes text here and is parsed back with toInt in
                // setMaxAndValueForProgress, so it must be whole-number text.
                val vocabScore = HelperFunctions.roundOfScore(endOfLessonScoreModel?.vocabularyScore).toString()
                val grammarScore = HelperFunctions.roundOfScore(endOfLessonScoreModel?.grammarScore).toString()
                val communicationScore = HelperFunctions.roundOfScore(endOfLessonScoreModel?.communicationScore).toString()
                binding.score.text = "$vocabScore/10"
                binding.grammarScore.text = "$grammarScore/10"
                binding.skillsScore.text = "$communicationScore/10"
                setMaxAndValueForProgress(binding.progressBar, vocabScore)
                setMaxAndValueForProgress(binding.grammarProgress, grammarScore)
                setMaxAndValueForProgress(binding.skillsProgress, communicationScore)
            }
            showPageLoader(false)
        }) { type ->
            showPageLoader(false)
            showError(type, ::getLessonProgress)
        }
    }

     /**
      * The redirect is passed in rather than fixed, so the retry below repeats the save and then
      * the same redirect.
      */
     fun updateLessonCompleted(completion: () -> Unit) {
        showPageLoader(true)
        LessonFlow.saveLessonCompleteByStudentId(LessonFlow.courseContentId, {
            showPageLoader(false)
            completion()
        }, { type ->
            showPageLoader(false)
            showError(type) { updateLessonCompleted(completion) }
        })
    }

    private fun showError(type: CustomSnackbar.Type, callback: () -> Unit) {
        CustomSnackbar.make(
            binding.completedContainer,
            type,
            { callback() }
        ).show()
    }

     /**
      * The max is fixed at 10 to match the "/10" labels, so a score of "7" fills seven of ten
      * steps.
      */
     fun setMaxAndValueForProgress(progressView: ProgressBar, progressData: String) {
        progressView.max = 10
        progressView.progress = progressData.toInt()
    }


    /**
     * The default back behaviour is replaced: the lesson is saved as complete and then the app
     * goes to the library redirect.
     */
    override fun onBackPressed() {
        updateLessonCompleted(::redirectDSWLibraryApp)
    }


}
