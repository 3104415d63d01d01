/*
 * Fetches a student's weekly study report from the web service and turns it into stacked bar graph
 * data with four activity buckets per week, in hours. It also keeps per-bucket minute totals, a
 * weekly average and a y-axis scale. getGraph fills private state and calls completion, and
 * updateData then pushes that state to the two LiveData fields. Results stay unpublished until
 * updateData runs.
 */
package com.veldazo.ls.lib.features.myActivity.viewModel

import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.utils.Constants
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.ls.lib.webServices.WebServices

import java.util.Date

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class MyActivityViewModel : ViewModel() {
    /**
     * The setter copies only the first assigned value into currentMonth. Later assignments,
     * including the one made by getGraph, never move it.
     */
    var monthSelected: String? = null
        set(value) {
            field = value
            if (currentMonth == null) {
                currentMonth = value
            }
        }

    var currentMonth: String? = null

    private var yAxisGraphMax: Int = 0
    /**
     * Total minutes per activity bucket, indexed by activityType minus one with everything above 4
     * folded into index 3. getGraph resets it on each response.
     */
    private var totalDuration = arrayListOf(0, 0, 0, 0)
    private var graphData: GraphViewData? = null

    val graphLiveData = MutableLiveData<GraphViewData?>()
    val classDurationLiveData = MutableLiveData<ArrayList<String>>()

    /**
     * Fetches graph data and stores it until updateData is called. If date is provided
     * will use that date instead
     * @param date - Date in the format yyyy-MM-dd
     */
    fun getGraph(date: String? = monthSelected, completion: () -> Unit, error: (CustomVolley.ErrorMsg) -> Unit) {
        // The parsed result is stored in this.graphData rather than published, so observers see
        // nothing until updateData is called.
        WebServices.getStudentGraphReport(date, { jsonResponse ->
            val graphData = arrayListOf<GraphViewData.GraphData>() // Final array for graph data
            // Resetting here keeps a repeated fetch from adding onto the previous response's
            // totals and maximum.
            totalDuration = arrayListOf(0, 0, 0, 0)
            yAxisGraphMax = 0

            // Iterate over the weeks to receive the score
            val weekArray = jsonResponse.getJSONArray("weeklyStudyReport")
            repeat(weekArray.length()) {
                val week = weekArray.getJSONObject(it)

                val weekStartDate =
                    HelperFunctions.webServiceReportDateFormat.parse(week.getString("weekStartDate"))
                val weekStartString = Constants.getDateParser("MMM d").format(weekStartDate)

                val weekEndDate =
                    HelperFunctions.webServiceReportDateFormat.parse(week.getString("weekEndDate"))
                // On phones, a week inside one month reads "Mar 3-9". A week crossing months, or
                // any week on a tablet, reads "Mar 28-Apr 3".
                val dateParserEnd = if (!Session.isTablet) {
                    if (weekStartDate?.month == weekEndDate.month) {
                        "d"
                    } else {
                        "MMM d"
                    }
                } else {
                    "MMM d"
                }

                val weekEndString = Constants.getDateParser(dateParserEnd).format(weekEndDate)

                val xAxis = "$weekStartString-$weekEndString"
                val yAxis = arrayListOf(0f, 0f, 0f, 0f)

                // Sets the minutes for each section of the graph
                val activityArray = week.getJSONArray("studentStudyWeeklyDetails")
                repeat(activityArray.length()) { index ->
                    val activity = activityArray.getJSONObject(index)
                    // activityType 1, 2 and 3 map to buckets 0 to 2, and type 4 or higher all
                    // lands in bucket 3.
                    val indexVal = min(3, activity.getInt("activityType") - 1)
                    val duration = activity.getInt("duration")

                    // Convert duration to hours - Webservice returns minutes
                    yAxis[indexVal] += duration / 60f

                    // Add the duration for that activity
                    totalDuration[indexVal] += duration
                }

                // Set max to the highest value available after iterating all values
                val maxScale = yAxis.reduce { acc, next -> acc + next }
                // maxScale is the week's stacked height in hours. For example, 2.4 + 1.5 = 3.9,
                // which rounds to 4 and raises the maximum if it is larger.
                yAxisGraphMax = max(yAxisGraphMax, maxScale.roundToInt())

                // Add weekly results to the graph
                graphData.add(GraphViewData.GraphData(xAxis, yAxis))
            }

            // The displayed month comes from the first week's end date.
            val monthDate = HelperFunctions.webServiceReportDateFormat.parse(
                weekArray.getJSONObject(0).getString("weekEndDate")
            )

            monthSelected = Constants.getDateParser("yyyy-MM-dd").format(monthDate)

            // Get weekly average and duration by hours:minutes
            val avgMinutes = Companion.hoursMin(
                (totalDuration.reduce { acc, i -> acc + i } / weekArray.length().toFloat()).roundToInt()
            )

            // Set graph view data after all the weeks have been added
            this.graphData = GraphViewData(
                weeklyAverage = avgMinutes,
                month = monthText(monthDate!!),
                scale = max(1, ceil(yAxisGraphMax / 3f).toInt()),
                graphs = graphData
            )

            Log.d(TAG, this.graphData.toString())

            completion()
        }, error)
    }

    private fun monthText(date: Date): String = Constants.getDateParser("MMM, yyyy").format(date)

    /**
     * Each bucket total is formatted with the longer "minute" label.
     */
    fun updateData() {
        graphLiveData.value = graphData
        classDurationLiveData.value = ArrayList(totalDuration.map { hoursMinutes(it) })
    }

    data class GraphViewData(
        val weeklyAverage: String,
        val month: String,
        val scale: Int,
        val graphs: ArrayList<GraphData>
    ) {
        data class GraphData(
            val xAxis: String,
            val yAxis: ArrayList<Float>
        )
    }

    companion object {
        private const val TAG = "MyActivityViewModel"

        /**
         * For example, 61 gives "1h 1 min", 45 gives "45 mins" and 120 gives "2h 0 mins". The
         * hours part is dropped below 60.
         */
        fun hoursMin(minute: Int, min: String = "min"): String {
            val hours = minute / 60
            val minutes = minute % 60
            val hrs = if (hours > 0) "${hours}h " else ""
            return "$hrs$minutes $min${if (minutes == 1) "" else "s"}"
        }

        /**
         * For example, 90 gives "1h 30 minutes".
         */
        fun hoursMinutes(minute: Int) = hoursMin(minute, "minute")
    }
}
