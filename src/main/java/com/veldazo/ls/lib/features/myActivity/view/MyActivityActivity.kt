/*
 * Shows a month of study time. Each load asks the view model for one month's graph; on success,
 * updateData fills the two LiveData streams. Their observers draw the weekly graph, the weekly
 * average and the time per kind of activity. When enabled, they also show how many of the
 * passed-in encounters fall in that month. The month arrows move one month at a time and stop at
 * the current month.
 */
package com.veldazo.ls.lib.features.myActivity.view

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.veldazo.ls.lib.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.customView.StackedBarGraphView
import com.veldazo.ls.lib.features.myActivity.viewModel.MyActivityViewModel
import com.veldazo.ls.lib.features.myLastEncounter.MyLastEncounterData
import com.veldazo.ls.lib.utils.Constants
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.ls.lib.webServices.CustomVolley
import java.util.Calendar

/**
 * Study time month by month: the weekly stacked graph, the month's time per activity kind, and
 * (extra "enable") how many of the encounters passed in "encounter_list" fall in the month shown.
 * Extras "start_level"/"end_level" give the course shown in the header.
 */
class MyActivityActivity : AppCompatActivity() {

    /**
     * Created on first use and tied to this activity, so it survives rotation.
     */
    private val viewModel: MyActivityViewModel by lazy {
        ViewModelProviders.of(this).get(MyActivityViewModel::class.java)
    }
    private var snackBar: CustomSnackbar? = null
    /**
     * Stays empty unless the enable extra is true.
     */
    private var encounters: List<MyLastEncounterData> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_activity)
        HelperFunctions.setOrientation(this)
        findViewById<ImageView>(R.id.activityBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.activityLevels).text =
            "Level ${intent.getIntExtra("start_level", 1)} - Level ${intent.getIntExtra("end_level", 1)}"
        if (intent.getBooleanExtra("enable", false)) {
            encounters = intent.getParcelableArrayListExtra<MyLastEncounterData>("encounter_list") ?: emptyList()
        }
        // When no month is loaded yet, shiftMonth returns null and load(null) repeats the first
        // request.
        findViewById<TextView>(R.id.previousMonth).setOnClickListener { load(shiftMonth(-1)) }
        findViewById<TextView>(R.id.nextMonth).setOnClickListener {
            // Forward moves stop at the current month; the observer also disables the button
            // there.
            if (viewModel.monthSelected != viewModel.currentMonth) load(shiftMonth(1))
        }

        viewModel.graphLiveData.observe(this, Observer {
            findViewById<StackedBarGraphView>(R.id.activityGraph).setData(it)
            findViewById<TextView>(R.id.activityMonth).text = it?.month
            findViewById<TextView>(R.id.activityAverage).text = "Weekly average: ${it?.weeklyAverage}"
            findViewById<TextView>(R.id.nextMonth).isEnabled = viewModel.monthSelected != viewModel.currentMonth
            // The count works only if the graph's month label uses the same English "MMM, yyyy"
            // form as monthOf; any other label gives 0.
            val inMonth = encounters.count { e -> monthOf(e.milliSecond) == it?.month }
            findViewById<TextView>(R.id.activityEncounters).text =
                if (intent.getBooleanExtra("enable", false)) "Encounters this month: $inMonth" else ""
        })
        viewModel.classDurationLiveData.observe(this, Observer { durations ->
            val labels = listOf(R.string.study_bucket_1, R.string.study_bucket_2, R.string.study_bucket_3, R.string.study_bucket_4)
            findViewById<TextView>(R.id.activityDurations).text =
                durations.mapIndexed { i, d -> getString(labels[i]) + ": " + d }.joinToString("\n")
        })
        load(null)
    }

    private fun load(date: String?) {
        findViewById<View>(R.id.activityLoading).visibility = View.VISIBLE
        // On success, updateData pushes the loaded month to both observers.
        viewModel.getGraph(date, {
            viewModel.updateData()
            findViewById<View>(R.id.activityLoading).visibility = View.GONE
        }, {
            findViewById<View>(R.id.activityLoading).visibility = View.GONE
            // The retry repeats the same month that failed.
            snackBar = CustomSnackbar.make(findViewById(R.id.rootActivity),
                if (it == CustomVolley.ErrorMsg.SyncError) CustomSnackbar.Type.API else CustomSnackbar.Type.INTERNET) {
                snackBar?.dismiss()
                load(date)
            }
            snackBar?.show()
        })
    }

    /** A date in the month before/after the one shown, "yyyy-MM-dd". */
    private fun shiftMonth(months: Int): String? {
        val parser = Constants.getDateParser("yyyy-MM-dd")
        val shown = viewModel.monthSelected?.let { parser.parse(it) } ?: return null
        val c = Calendar.getInstance()
        c.time = shown
        // The date is moved to the 15th before shifting, so the result is always mid-month. For
        // example, a shown month of yyyy-01-31 gives yyyy-02-15 for +1.
        c.set(Calendar.DAY_OF_MONTH, 15)
        c.add(Calendar.MONTH, months)
        return parser.format(c.time)
    }

    /**
     * Uses English month names to match the label it is compared against in the graph observer.
     */
    private fun monthOf(millis: Long): String = Constants.getDateParser("MMM, yyyy").format(java.util.Date(millis))
}
