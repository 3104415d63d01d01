/*
 * Shows the learner's progress dashboard: an activity bar graph, the most recent encounter, and
 * three learning-goal rings, with each card opening its own detail screen. Data loads as a chain
 * started in onResume. callMyActivity fetches the graph, and on success callLastEncounter fetches
 * encounters. On success that hands over to callWebservice, which either asks
 * LearningGoalsViewModel to initiate, with results arriving through its LiveData observers, or,
 * with learning goals off, refreshes the UI directly. A failure at any step shows a CustomSnackbar
 * whose retry restarts only that step, and the shared isClicked flag blocks card navigation after
 * a tap or while an error is up.
 */
package com.veldazo.ls.lib.features.dashboard.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.analytics.AnalyticsApplication
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.customView.CircularProgressBarViewLS
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.customView.ReadMoreTextView
import com.veldazo.ls.lib.customView.SemiCircularProgressBarViewLS
import com.veldazo.ls.lib.customView.StackedBarGraphView
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.events.BookingActivity
import com.veldazo.ls.lib.features.learningGoals.LearningGoalsActivity
import com.veldazo.ls.lib.features.learningGoals.LearningGoalsViewModel
import com.veldazo.ls.lib.features.learningGoals.StudentSkill
import com.veldazo.ls.lib.features.myActivity.view.MyActivityActivity
import com.veldazo.ls.lib.features.myActivity.viewModel.MyActivityViewModel
import com.veldazo.ls.lib.features.myLastEncounter.MyLastEncounterActivity
import com.veldazo.ls.lib.features.myLastEncounter.MyLastEncounterViewModel
import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.Swrve
import java.io.Serializable

class MyProgressDashboardFragment : Fragment() {

    /**
     * Error snackbar currently or last shown; its retry action sets it back to null, which
     * onResume uses to decide whether to reload.
     */
    private var snackBar: CustomSnackbar? = null
    /**
     * Guard shared by all card click listeners: set true when one launches an activity or an error
     * appears, and reset in onResume, in callWebservice's disabled-goals branch and in
     * updateLastEncounterUI.
     */
    private var isClicked = false

    /**
     * Scoped to the host activity rather than this fragment, so the same instance is shared across
     * everything the activity hosts; lazy so requireActivity is only called on first use, after
     * attachment.
     */
    private val viewModel: LearningGoalsViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(LearningGoalsViewModel::class.java)
    }

    /**
     * Activity-scoped like viewModel; its last encounter and encounter list feed both the
     * encounter card and the extras passed to detail screens.
     */
    private val encounterViewModel: MyLastEncounterViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(MyLastEncounterViewModel::class.java)
    }

    /**
     * Activity-scoped; supplies graphLiveData, loaded by getGraph and refreshed by updateData.
     */
    private val myActivityViewModel: MyActivityViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(MyActivityViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_progress_dashboard, container, false)
    }

    /**
     * Observers are registered before any load starts, so the first results of the chain begun in
     * onResume are delivered here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsApplication.sendFireBaseScreen(requireActivity(), "my_progress","GoalsFragment")
        AnalyticsApplication.sendFireBaseEvent(requireActivity(), "my_progress","GoalsFragment")
        Swrve.event("progress.view")
        viewModel.registrationId = ""
        setObserver()

        // Each card listener checks and sets isClicked first, so a second tap before the flag is
        // cleared (on resume or after a refresh) starts nothing.
        requireView().findViewById<CardView>(R.id.learningGoalHeading).setOnClickListener {
            if (!isClicked) {
                isClicked = true
                val intent = Intent(requireActivity() ,LearningGoalsActivity::class.java)
                startActivity(intent)
            }
        }

        requireView().findViewById<CardView>(R.id.myLastEncounterHeading).setOnClickListener {
            if (!isClicked) {
                isClicked = true
                val intent = Intent(requireActivity(), MyLastEncounterActivity::class.java).apply {
                    // The casts select the Serializable overload of putExtra; the level is read
                    // through a safe call and may be null.
                    putExtra("current_level", encounterViewModel.lastEncounterValue?.level as Serializable?)
                    putExtra("encounter_list", encounterViewModel.encounterList as Serializable)
                }
                startActivity(intent)
            }
        }

        // On tablets the feedback block gets the width returned by
        // HelperFunctions.getWidthPortrait instead of its layout width.
        if (resources.getBoolean(com.veldazo.sdk.R.bool.is_tablet)) {
            requireView().findViewById<FrameLayout>(R.id.myLastEncounterTeacherFeedbackLayout).layoutParams.width = HelperFunctions.getWidthPortrait(requireContext())
        }

        requireView().findViewById<TextView>(R.id.myLastEncounterNoEncounterBook).setOnClickListener {
            if (!isClicked) {
                isClicked = true
                val intent =  Intent(requireContext(), BookingActivity::class.java).apply {
                    putExtra("fragment", 0)
                }
                startActivity(intent)
            }
        }

        // MyActivityActivity always gets the start and end levels; enable=true and the encounter
        // extras are only sent when a last encounter exists.
        requireView().findViewById<CardView>(R.id.myActivityHeadingCardView).setOnClickListener {
            if (!isClicked) {
                isClicked = true
                val intent = Intent(requireContext(), MyActivityActivity::class.java)
                if (encounterViewModel.lastEncounterValue != null) {
                    intent.putExtra("enable", true)
                    intent.putExtra("current_level", encounterViewModel.lastEncounterValue?.level as Serializable?)
                    intent.putExtra("encounter_list", encounterViewModel.encounterList as Serializable)
                }
                else intent.putExtra("enable", false)
                intent.putExtra("start_level", viewModel.startLevel)
                intent.putExtra("end_level", viewModel.endLevel)
                startActivity(intent)
            }
        }
    }

    /**
     * First step of the load chain; setting loading true reaches the host through the loading
     * observer, and on success the next step, callLastEncounter, runs.
     */
    private fun callMyActivity() {
        viewModel.loading.value = true

        myActivityViewModel.getGraph(null, {
            callLastEncounter()
        }, {
            // isAdded guards the snackbar because the callback can arrive after the fragment is
            // detached; a SyncError gets the API style, any other error the internet style, and
            // retry re-runs only this step.
            if (isAdded) {
            snackBar = CustomSnackbar.make(requireActivity().findViewById(R.id.rootDashboard), if (it == CustomVolley.ErrorMsg.SyncError) CustomSnackbar.Type.API else CustomSnackbar.Type.INTERNET, {
                snackBar?.dismiss()
                snackBar = null
                callMyActivity()
            })
            snackBar?.show()
            }
            // Set even when detached, so card taps stay blocked until onResume or a later refresh
            // clears the flag.
            isClicked = true
            viewModel.loading.value = false
        })
    }

    /**
     * Called only from the goals observer and from callWebservice, that is, once the whole chain
     * has reached its last step.
     */
    private fun updateMyActivityUI() {
        myActivityViewModel.updateData()
    }

    /**
     * Second step; on success hands over to callWebservice, on error shows the same snackbar
     * pattern as callMyActivity with a retry of this step.
     */
    private fun callLastEncounter() {
        viewModel.loading.value = true

        encounterViewModel.getData({
            callWebservice()
        }, {
            if (isAdded) {
            snackBar = CustomSnackbar.make(requireActivity().findViewById(R.id.rootDashboard), if (it == CustomVolley.ErrorMsg.SyncError) CustomSnackbar.Type.API else CustomSnackbar.Type.INTERNET, {
                snackBar?.dismiss()
                snackBar = null
                callLastEncounter()
            })
            snackBar?.show()
            }
            isClicked = true
            viewModel.loading.value = false
        })
    }

    /**
     * Fills the encounter card from encounterViewModel and re-enables card taps, since it only
     * runs once loading has finished; it does nothing when the fragment is not added.
     */
    private fun updateLastEncounterUI() {
        if (isAdded) {
            isClicked = false
            if (encounterViewModel.lastEncounterValue != null) {
                requireView().findViewById<ConstraintLayout>(R.id.myLastEncounterLayout).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.myLastEncounterNoEncounterLayout).visibility = View.GONE
                encounterViewModel.lastEncounterValue?.let {
                    requireView().findViewById<TextView>(R.id.myLastEncounterTitleTextView).text = "Encounter ${it.unit}"
                    requireView().findViewById<ReadMoreTextView>(R.id.myLastEncounterTeacherFeedbackTextView).text = it.feedback
                    requireView().findViewById<TextView>(R.id.myLastEncounterTeacherNameTextView).text = it.teacherName
                    // A null percentage shows as 0% and an empty arc; for example, 72 gives the
                    // text 72% and progress 72.0.
                    requireView().findViewById<TextView>(R.id.myLastEncounterPercentageTextView).text = "${it.percentage ?: 0}%"
                    requireView().findViewById<SemiCircularProgressBarViewLS>(R.id.myLastEncounterCircularProgress).setProgress((it.percentage ?: 0).toFloat())
                    // Continue shows the completed row with date and time on one line; Repeat, No
                    // Show and Technology show the status label and put the time on a second line;
                    // any other status leaves both views as they were.
                    when (it.statusText) {
                        "Continue" -> {
                            requireView().findViewById<AppCompatTextView>(R.id.myLastEncounterRepeatTextView).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.myLastEncounterCompletedLinearLayout).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.myLastEncounterDescriptionTextView).text =
                                "Unit ${it.unit}  |  ${it.date}, ${it.time}"
                        }
                        "Repeat", "No Show", "Technology" -> {
                            requireView().findViewById<LinearLayout>(R.id.myLastEncounterCompletedLinearLayout).visibility = View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.myLastEncounterRepeatTextView).visibility = View.VISIBLE
                            requireView().findViewById<AppCompatTextView>(R.id.myLastEncounterRepeatTextView).text = it.statusText
                            requireView().findViewById<TextView>(R.id.myLastEncounterDescriptionTextView).text =
                                "Unit ${it.unit}  |  ${it.date},\n${it.time}"
                        }
                        else -> {}
                    }
                }
            }
            else {
                // With no last encounter the empty state is shown, and its text and Book button
                // depend on whether self booking is enabled.
                requireView().findViewById<ConstraintLayout>(R.id.myLastEncounterNoEncounterLayout).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.myLastEncounterLayout).visibility = View.GONE
                if (SharedContext.isSelfBookingEnabled) {
                    requireView().findViewById<AppCompatTextView>(R.id.myLastEncounterNoEncounterTextView).text = "No Encounters booked.\nBook your Encounter now."
                    requireView().findViewById<TextView>(R.id.myLastEncounterNoEncounterBook).visibility = View.VISIBLE
                }
                else {
                    requireView().findViewById<AppCompatTextView>(R.id.myLastEncounterNoEncounterTextView).text = "No Encounters booked.\nPlease Contact a staff member to book your Encounter."
                    requireView().findViewById<TextView>(R.id.myLastEncounterNoEncounterBook).visibility = View.GONE
                }
                // For trial users this text, in the disabled color, replaces the message set
                // above, while the Book button keeps the visibility chosen by the self-booking
                // branch.
                if (SharedContext.isTrailUser) {
                    requireView().findViewById<AppCompatTextView>(R.id.myLastEncounterNoEncounterTextView).text = "Contact your Center Staff to find out more about our Encounter Classes."
                    requireView().findViewById<AppCompatTextView>(R.id.myLastEncounterNoEncounterTextView).setTextColor(ContextCompat.getColor(requireContext(), R.color.disabled_text))
                }
            }
        }
    }

    /**
     * Reloads on every resume unless an error snackbar is still on screen; then taps stay blocked
     * until its retry is used. For example, returning from a detail screen with no snackbar reruns
     * all three steps.
     */
    override fun onResume() {
        super.onResume()
        isClicked = false
        if (snackBar == null) callMyActivity()
        else if (snackBar?.isShown == true) isClicked = true
        else callMyActivity()
    }

    /**
     * Drops the observers registered in setObserver together with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        removeObserver()
    }

    /**
     * All observers use viewLifecycleOwner, so they only deliver while the view exists; because
     * the view models are activity-scoped, LiveData that already holds a value redelivers it when
     * a new view registers.
     */
    private fun setObserver() {
        viewModel.errorShown.observe(viewLifecycleOwner, Observer {
            when (it) {
                // Errors from the goals request: connection and timeout errors use the internet
                // style, SyncError uses the API style, and others are ignored; retry re-runs only
                // callWebservice, not the graph and encounter steps.
                CustomVolley.ErrorMsg.NoConnectionError, CustomVolley.ErrorMsg.TimeoutError -> {
                    snackBar = CustomSnackbar.make(requireActivity().findViewById(R.id.rootDashboard), CustomSnackbar.Type.INTERNET, {
                        snackBar?.dismiss()
                        snackBar = null
                        callWebservice()
                    })
                    viewModel.loading.value = false
                    isClicked = true
                    snackBar?.show()
                }
                CustomVolley.ErrorMsg.SyncError -> {
                    snackBar = CustomSnackbar.make(requireActivity().findViewById(R.id.rootDashboard), CustomSnackbar.Type.API, {
                        snackBar?.dismiss()
                        snackBar = null
                        callWebservice()
                    })
                    viewModel.loading.value = false
                    isClicked = true
                    snackBar?.show()
                }
                else -> {}
            }
        })

        // Forwards loading only when the host is a DashboardActivity; any other host ignores it.
        viewModel.loading.observe(viewLifecycleOwner, Observer {
            (requireActivity() as? DashboardActivity)?.isLoading(it)
        })
        // Goals arriving means the chain has finished, so this observer also refreshes the graph
        // and encounter cards before drawing the goal rings.
        viewModel.goalsCompletedCount.observe(viewLifecycleOwner , Observer {
            updateMyActivityUI()
            updateLastEncounterUI()
            requireView().findViewById<ConstraintLayout>(R.id.myLearningGoalsLayout).visibility = View.VISIBLE
            // Expects at least three entries, each a StudentSkill; only the first three are shown.
            val goal1 = it[0] as StudentSkill
            requireView().findViewById<AppCompatTextView>(R.id.goals1TextView).text = goal1.name
            requireView().findViewById<AppCompatTextView>(R.id.completedGoals1TextView).text = "${goal1.completed}"
            requireView().findViewById<AppCompatTextView>(R.id.totalGoals1TextView).text = "${goal1.total}"
            // Float division gives the percentage; for example, 3 of 4 completed sets progress to
            // 75.0.
            requireView().findViewById<CircularProgressBarViewLS>(R.id.goals1ProgressBar).setProgress((goal1.completed.toFloat() / goal1.total)*100)

            val goal2 = it[1] as StudentSkill
            requireView().findViewById<AppCompatTextView>(R.id.goals2TextView).text = goal2.name
            requireView().findViewById<AppCompatTextView>(R.id.completedGoals2TextView).text = "${goal2.completed}"
            requireView().findViewById<AppCompatTextView>(R.id.totalGoals2TextView).text = "${goal2.total}"
            requireView().findViewById<CircularProgressBarViewLS>(R.id.goals2ProgressBar).setProgress((goal2.completed.toFloat() / goal2.total)*100)

            val goal3 = it[2] as StudentSkill
            requireView().findViewById<AppCompatTextView>(R.id.goals3TextView).text = goal3.name
            requireView().findViewById<AppCompatTextView>(R.id.completedGoals3TextView).text = "${goal3.completed}"
            requireView().findViewById<AppCompatTextView>(R.id.totalGoals3TextView).text = "${goal3.total}"
            requireView().findViewById<CircularProgressBarViewLS>(R.id.goals3ProgressBar).setProgress((goal3.completed.toFloat() / goal3.total)*100)

        })

        // The graph card and graph only become visible once data arrives.
        myActivityViewModel.graphLiveData.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<CardView>(R.id.myActivityHeadingCardView).visibility = View.VISIBLE
            requireView().findViewById<StackedBarGraphView>(R.id.graph).visibility = View.VISIBLE
            requireView().findViewById<StackedBarGraphView>(R.id.graph).setData(it)
        })

        // With learning goals disabled the goals section is hidden here; the goals observer is
        // what makes it visible again.
        if (!SharedContext.isLearningGoalsEnable) requireView().findViewById<ConstraintLayout>(R.id.myLearningGoalsLayout).visibility = View.GONE
    }

    /**
     * Last step of the chain. With learning goals on, results come back through the
     * goalsCompletedCount or errorShown observers; otherwise loading ends here and the cards are
     * refreshed directly.
     */
    private fun callWebservice() {
        if (SharedContext.isLearningGoalsEnable) {
            viewModel.initiate()
        }
        else {
            viewModel.loading.value = false
            isClicked = false
            updateLastEncounterUI()
            updateMyActivityUI()
        }
    }

    /**
     * Matches the four observe calls made in setObserver.
     */
    private fun removeObserver() {
        viewModel.goalsCompletedCount.removeObservers(viewLifecycleOwner)
        viewModel.loading.removeObservers(viewLifecycleOwner)
        viewModel.errorShown.removeObservers(viewLifecycleOwner)
        myActivityViewModel.graphLiveData.removeObservers(viewLifecycleOwner)
    }

}
