/*
 * Shows the learner's level and unit progress from a ProgressViewModel shared with the host
 * activity. Once the view exists, it logs a screen and an event to analytics, gets the view model,
 * then observes two LiveData values. totalLevelBar fills the level header, dates and bars, and
 * picks either the lesson card or the completed card. unitProgressLevelBar fills the unit labels,
 * circle images and lesson percentages. Views are looked up by id on every update, so each
 * callback depends on the fragment's view still existing.
 */
package com.veldazo.ls.lib.features.profile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.analytics.AnalyticsApplication
import com.veldazo.ls.lib.features.dashboard.viewModel.ProgressViewModel
import com.veldazo.ls.lib.features.dashboard.viewModel.UnitProgressStatus
import com.veldazo.ls.lib.features.dashboard.viewModel.UnitsProgressBar

class MyProgressFragment : Fragment() {

    private lateinit var viewModel: ProgressViewModel

    /**
     * Builds a new list on each call, with labels in order 1 to 4, so index x pairs with
     * data.units[x] and data.completedUnits[x].
     */
    private fun getUnitDisplayList() = arrayListOf<TextView>(
        requireView().findViewById(R.id.unitProgress1),
        requireView().findViewById(R.id.unitProgress2),
        requireView().findViewById(R.id.unitProgress3),
        requireView().findViewById(R.id.unitProgress4)
    )

    private fun getLessonDisplayList() = arrayListOf<TextView>(
        requireView().findViewById(R.id.lesson1Percent),
        requireView().findViewById(R.id.lesson2Percent),
        requireView().findViewById(R.id.lesson3Percent)
    )

    /**
     * Three bars paired by index with the three lesson labels, so data.lessons can have at most
     * three entries.
     */
    private fun getLessonProgressList() = arrayListOf(
        requireView().findViewById<ProgressBar>(R.id.lesson1Progress),
        requireView().findViewById(R.id.lesson2Progress),
        requireView().findViewById(R.id.lesson3Progress)
    )

    private fun getUnitsFilledImage() = arrayListOf<ImageView>(
        requireView().findViewById(R.id.imageProgress1),
        requireView().findViewById(R.id.imageProgress2),
        requireView().findViewById(R.id.imageProgress3),
        requireView().findViewById(R.id.imageProgress4)
    )

    companion object {
        fun newInstance() = MyProgressFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Firebase Analytics
        AnalyticsApplication.sendFireBaseScreen(
            requireActivity(),
            "my_profile_my_progress",
            "MyProgressFragment"
        )

        AnalyticsApplication.sendFireBaseEvent(
            requireActivity(),
            "my_profile_my_progress",
            "MyProgressFragment"
        )


        // Scoped to the activity, so this fragment reads the same instance as others in that
        // activity; it must be assigned before profileDisplay attaches observers to its fields.
        viewModel = ViewModelProviders.of(requireActivity()).get(ProgressViewModel::class.java)
        profileDisplay()
    }

    /**
     * viewModel is lateinit, so this assumes onViewCreated has run; both observers added in
     * profileDisplay are detached from this view's lifecycle owner.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.apply {
            totalLevelBar.removeObservers(viewLifecycleOwner)
            unitProgressLevelBar.removeObservers(viewLifecycleOwner)
        }
    }

    private fun profileDisplay() {
        viewModel.totalLevelBar.observe(viewLifecycleOwner, {
            requireView().findViewById<TextView>(R.id.startLevel).text = "Level ${it.startedLevel}"
            requireView().findViewById<TextView>(R.id.endLevel).text = "Level ${it.endingLevel}"
            requireView().findViewById<TextView>(R.id.startDate).text = it.startedDate

            requireView().findViewById<TextView>(R.id.endDate).text = it.endingDate

            // A max of 10000 against averagePercent * 100 keeps two decimals of percent: 57.25
            // becomes 5725, and toInt drops any further fraction.
            requireView().findViewById<ProgressBar>(R.id.levelProgress).max = 10000
            requireView().findViewById<ProgressBar>(R.id.levelProgress).progress =
                (it.averagePercent * 100).toInt()

            requireView().findViewById<TextView>(R.id.LevelProgressName).text =
                "Level ${it.currentLevelName}"
            requireView().findViewById<TextView>(R.id.levelPercent).text =
                "${it.levelPercentage}%"

            // Unlike levelProgress, no max is set here, so this bar's range comes from the layout.
            requireView().findViewById<ProgressBar>(R.id.currentLevelProgress).progress =
                it.levelPercentage

            // Exactly one of the two cards is visible, chosen by objectiveReach.
            if (it.objectiveReach) {
                requireView().findViewById<ConstraintLayout>(R.id.levelLessonCard).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.levelCompletedCard).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.levelLessonCard).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.levelCompletedCard).visibility =
                    View.GONE
            }
        })

        viewModel.unitProgressLevelBar.observe(viewLifecycleOwner, {
            unitProgressBarDisplay(it)
        })
    }

    private fun unitProgressBarDisplay(data: UnitsProgressBar) {
        // Runs once per unit label, four times, so data.units and data.completedUnits each need at
        // least four entries; for example, units[0] = 5 shows "U5".
        for (x in 0 until getUnitDisplayList().size) {
            getUnitDisplayList()[x].text = "U${data.units[x]}"
            // COMPLETED uses the completed circle, IN_PROGRESS the not-filled circle and
            // NOT_STARTED the filled circle.
            when (data.completedUnits[x]) {
                UnitProgressStatus.COMPLETED -> {
                    getUnitsFilledImage()[x].setImageResource(R.drawable.bg_circle_completed_ls)
                }
                UnitProgressStatus.IN_PROGRESS -> {
                    getUnitsFilledImage()[x].setImageResource(R.drawable.bg_circle_not_filled_ls)
                }
                UnitProgressStatus.NOT_STARTED -> {
                    getUnitsFilledImage()[x].setImageResource(R.drawable.bg_circle_filled_ls)
                }
            }
        }

        // This runs after the loop, so on a checkpoint it overrides whatever image the fourth
        // unit's status gave imageProgress4; imageProgress5 is a fifth circle outside the unit
        // list.
        if (data.isCheckpoint){
            requireView().findViewById<ImageView>(R.id.imageProgress4).setImageResource(R.drawable.bg_circle_completed_ls)
            requireView().findViewById<ImageView>(R.id.imageProgress5).setImageResource(R.drawable.bg_circle_not_filled_ls)
        } else {
            requireView().findViewById<ImageView>(R.id.imageProgress5).setImageResource(R.drawable.bg_circle_filled_ls)
        }

        // Only as many lessons as the data holds are written: lessons [100, 40] sets the first two
        // rows, and the third keeps its earlier text and progress.
        for (x in 0 until data.lessons.size) {
            getLessonDisplayList()[x].text = "${data.lessons[x]}%"
            getLessonProgressList()[x].progress = data.lessons[x]
        }
    }
}
