/*
 * Robolectric tests of the progress features: the dashboard's gradebook tab, the encounter
 * history, learning goals and study time. Each test signs in u1001, opens a screen or view model,
 * and waits until the served data is bound before reading views. Several screens are opened
 * directly from hand-built intents carrying the extras the dashboard would send. Figures are
 * checked against what the seeded progress record and any sessions added to it give.
 */
package com.veldazo.ls.lib.features.progress

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.filter.SingleSelectLevelFilterActivity
import com.veldazo.ls.lib.features.myLastEncounter.MyLastEncounterData
import com.veldazo.ls.lib.features.learningGoals.LearningGoalsActivity
import com.veldazo.ls.lib.features.myActivity.view.MyActivityActivity
import com.veldazo.ls.lib.features.myActivity.viewModel.MyActivityViewModel
import com.veldazo.ls.lib.features.myLastEncounter.MyLastEncounterActivity
import com.veldazo.ls.lib.features.myLastEncounter.MyLastEncounterViewModel
import com.veldazo.ls.lib.features.signedIn
import com.veldazo.ls.lib.features.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.LsBRoutes
import testsupport.idleUntil
import java.io.Serializable
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProgressTest {

    /**
     * Reads the text of one view from each attached row, in layout order; rows not laid out are
     * not included.
     */
    private fun RecyclerView.rowTitles(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun progressTabShowsGraphLastEncounterAndGoals() {
        signedIn()
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        dashboard.navigateToGradebook()
        // The goals card fills after the progress data loads, so the test waits for both the card
        // and its first label.
        idleUntil { dashboard.findViewById<View>(R.id.myLearningGoalsLayout).isShown &&
                dashboard.findViewById<TextView>(R.id.goals1TextView).text.isNotEmpty() }
        val graph = dashboard.findViewById<com.veldazo.ls.lib.customView.StackedBarGraphView>(R.id.graph)
        assertTrue(graph.isShown && graph.data!!.graphs.isNotEmpty())
        assertEquals("Encounter 10", dashboard.findViewById<TextView>(R.id.myLastEncounterTitleTextView).text.toString())
        assertEquals("74%", dashboard.findViewById<TextView>(R.id.myLastEncounterPercentageTextView).text.toString())
        assertEquals("Tom Brown", dashboard.findViewById<TextView>(R.id.myLastEncounterTeacherNameTextView).text.toString())
        // The nine goal views are found by composed names such as goals1TextView and
        // completedGoals1TextView, read as skill, completed, total for each of the three skills.
        assertEquals(listOf("Communication", "2", "4", "Vocabulary", "1", "2", "Grammar", "1", "2"),
            listOf(1, 2, 3).flatMap { n -> listOf("goals${n}TextView", "completedGoals${n}TextView", "totalGoals${n}TextView") }
                .map { dashboard.findViewById<TextView>(dashboard.resources.getIdentifier(it, "id", dashboard.packageName)).text.toString() })

        // The cards open the goals, the encounter history (with the encounters found) and the study time.
        dashboard.findViewById<View>(R.id.myLastEncounterHeading).performClick()
        val history = shadowOf(dashboard).nextStartedActivity
        assertEquals(MyLastEncounterActivity::class.java.name, history.component!!.className)
        // The history is opened at the current level, 3, with all four encounters found, not only
        // those of that level.
        assertEquals(3, history.getSerializableExtra("current_level"))
        assertEquals(4, history.getParcelableArrayListExtra<MyLastEncounterData>("encounter_list")!!.size)
    }

    @Test
    fun encounterHistoryIsNewestFirstAndFiltersByLevel() {
        signedIn()
        // The progress tab loads the level summary, then opens the history with what it found.
        val summary = MyLastEncounterViewModel()
        var loaded = false
        summary.getData({ loaded = true }, {})
        idleUntil { loaded }
        // The casts pick the Serializable overload of putExtra, so the list must be serializable.
        val intent = Intent().putExtra("current_level", summary.lastEncounterValue?.level as Serializable?)
            .putExtra("encounter_list", summary.encounterList as Serializable)
        val history = Robolectric.buildActivity(MyLastEncounterActivity::class.java, intent).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.myLastEncounterRecyclerView)
        // Of the four encounters, two belong to level 3 and are shown newest first.
        idleUntil { list.childCount == 2 }
        assertEquals(listOf("Encounter 10", "Encounter 9"), list.rowTitles(R.id.myLastEncounterTitleTextView))
        assertEquals("92%", list.getChildAt(1).findViewById<TextView>(R.id.myLastEncounterPercentageTextView).text.toString())

        // Filter: level 2 shows every attempt of its units, the repeated one with its status.
        history.findViewById<View>(R.id.filterButton).performClick()
        val filterIntent = shadowOf(history).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(SingleSelectLevelFilterActivity::class.java, filterIntent.intent).setup().get()
        // check takes a view id, so this selects the radio button whose id is 2.
        filter.findViewById<RadioGroup>(R.id.levelGroup).check(2)
        filter.findViewById<View>(R.id.applyFilter).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        // The filter's result is delivered back to the history screen as if the filter screen had
        // returned.
        shadowOf(history).receiveResult(filterIntent.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        idleUntil { list.childCount == 3 }
        // Level 2 shows every attempt: unit 6 appears twice, and the second row carries the Repeat
        // status.
        assertEquals(listOf("Encounter 6", "Encounter 6", "Encounter 5"), list.rowTitles(R.id.myLastEncounterTitleTextView))
        val repeated = list.getChildAt(1)
        assertEquals("Repeat", repeated.findViewById<TextView>(R.id.repeatTextView).text.toString())
        // Teacher feedback opens on tap.
        repeated.findViewById<View>(R.id.myLastEncounterArrowImageView).performClick()
        // The feedback text is part of the row but only shown after the arrow is tapped, and
        // texts() lists only shown views.
        assertTrue(repeated.texts().contains("Practise the unit's vocabulary again."))
    }

    @Test
    fun learningGoalsShowSkillCountsAndFilterByKeyGoals() {
        signedIn()
        val goals = Robolectric.buildActivity(LearningGoalsActivity::class.java, Intent()).setup().get()
        val list = goals.findViewById<RecyclerView>(R.id.goalsList)
        idleUntil { list.childCount == 3 }
        // The tab label gives completed over total for the skill, here 2 of 4.
        assertEquals("Communication 2/4", goals.findViewById<TabLayout>(R.id.skillTabs).getTabAt(0)!!.text.toString())
        // The current level (3) is selected first: the communication goals of level 3, by name.
        assertEquals(listOf("Can describe daily routines", "Can make simple arrangements", "Can talk about past holidays"),
            list.rowTitles(R.id.goalName))
        // The key-goal box narrows the list to key goals only.
        goals.findViewById<CheckBox>(R.id.keyGoal).performClick()
        idleUntil { list.childCount == 1 }
        assertEquals(listOf("Can make simple arrangements"), list.rowTitles(R.id.goalName))
        // Other levels: level 2 alone gives its key goal only, level 2 and 4 both.
        val levels = goals.findViewById<android.view.ViewGroup>(R.id.levelsContainer)
        // Matches only when the tag is the Int level itself; a String tag would never equal it.
        fun box(level: Int) = (0 until levels.childCount).map { levels.getChildAt(it) as CheckBox }.first { it.tag == level }
        // Unticking 3 and ticking 2 with key goals still on leaves level 2's key goal alone.
        box(3).performClick(); box(2).performClick()
        idleUntil { list.rowTitles(R.id.goalName) == listOf("Can describe daily routines") }
        // Adding level 4 brings its key goal too: 2 rows.
        box(4).performClick()
        idleUntil { list.childCount == 2 }
        // A skill tab loads its own goals.
        goals.findViewById<TabLayout>(R.id.skillTabs).getTabAt(2)!!.select()
        idleUntil { list.rowTitles(R.id.goalName) == listOf("Present perfect") }
        // The key-goal box is hidden on this skill tab.
        assertEquals(View.GONE, goals.findViewById<CheckBox>(R.id.keyGoal).visibility)
    }

    @Test
    fun studyTimeShowsTheMonthsWeeksAndAverage() {
        signedIn()
        // Today: 30 min of type 1, 40 of type 4 and 20 of type 6 (types from 4 on share the last bar).
        val sessions = JsonParser.parseString("""[{"daysAgo": 0, "activityType": 1, "duration": 30},
            {"daysAgo": 0, "activityType": 4, "duration": 40}, {"daysAgo": 0, "activityType": 6, "duration": 20}]""")
        LsBRoutes.progressOf("u1001")!!.add("sessions", sessions)
        val screen = Robolectric.buildActivity(MyActivityActivity::class.java,
            Intent().putExtra("enable", false).putExtra("start_level", 1).putExtra("end_level", 6)).setup().get()
        idleUntil { screen.findViewById<TextView>(R.id.activityAverage).text.isNotEmpty() }
        val graph = screen.findViewById<com.veldazo.ls.lib.customView.StackedBarGraphView>(R.id.activityGraph).data!!
        // Only weeks with any time count; the three sessions all fall in one week.
        val weeks = graph.graphs.filter { it.yAxis.sum() > 0 }
        assertEquals(1, weeks.size)
        // Bars are in hours: 30 min gives 0.5 for type 1, and 60 min gives 1 in the last bar.
        assertEquals(listOf(0.5f, 0f, 0f, 1f), weeks[0].yAxis)
        // The average spreads the 90 minutes over every week in the graph, empty ones included,
        // rounded to whole minutes before formatting.
        assertEquals("Weekly average: " + MyActivityViewModel.hoursMin((90f / graph.graphs.size).roundToInt()),
            screen.findViewById<TextView>(R.id.activityAverage).text.toString())
        // The 60 minutes of types 4 and 6 are reported as other classes.
        assertTrue(screen.findViewById<TextView>(R.id.activityDurations).text.contains("Other classes: 1h 0 minutes"))
        assertEquals(1, graph.scale)
    }
}
