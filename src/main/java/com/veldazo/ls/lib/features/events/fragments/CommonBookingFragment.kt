/*
 * Shows a list of bookable classes for one category, fetched from the request URL stored in the
 * fragment arguments. The response is parsed into AvailableClassResponse and narrowed by the
 * user's online or in-center access. It is then grouped into a strip of date chips: seven-day
 * ranges, or single days for names containing "Channel Class" or "Online English Corner". Row
 * rendering and booking actions live in CommonBookingAdapter, which calls back through
 * IBookingFragment to list, book, cancel, join or fetch scheme data. The fields stage, api and
 * classId remember the last request so a CustomSnackbar retry can replay it. isFilterApplied
 * switches listing from a network fetch to redrawing the cached response.
 */
package com.veldazo.ls.lib.features.events.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.analytics.AnalyticsApplication
import com.veldazo.ls.lib.application.APIConfig
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.dataCenter.DashboardHomeData
import com.veldazo.ls.lib.features.dashboard.viewModel.ProgressViewModel
import com.veldazo.ls.lib.features.events.BookingActivity
import com.veldazo.ls.lib.features.events.adapters.CommonBookingAdapter
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.sdk.utils.NetworkUtil
import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.ls.lib.webServices.ErrorMessage
import com.veldazo.ls.lib.webServices.WebServices
import com.veldazo.sdk.utils.Swrve

import org.json.JSONArray
import org.json.JSONObject

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Acts as the adapter's callback target (IBookingFragment) and the snackbar's retry target. Its
 * state lives in instance fields that the network callbacks update on the main flow.
 */
class CommonBookingFragment : Fragment(), CommonBookingAdapter.IBookingFragment,
    CustomSnackbar.Callback {

    /**
     * Names the request that retryApiRequest replays. LISTING, BOOKING and CANCEL are each
     * assigned and replayed below; JOIN is never assigned here.
     */
    enum class STAGE {
        LISTING, BOOKING, CANCEL, JOIN
    }

    /**
     * The API and fragmentName of each instance are kept in its arguments.
     */
    companion object {
        /**
         * Shared by every instance through the companion object, and each newInstance call wraps
         * the previous value. Example: "Encounter" then "Social Club" gives "{{:-> Encounter}:->
         * Social Club}".
         */
        var TAG = ""
        /**
         * Stores both values in the arguments Bundle, which fragmentName and CONSTRUCTED_API below
         * read back on every access.
         */
        fun newInstance(constructedAPI: String, fragmentName: CharSequence): CommonBookingFragment {
            TAG = "{" + TAG + ":-> " + fragmentName + "}"
            Log.d(TAG, "newInstance")
            val fragment = CommonBookingFragment()
            fragment.arguments = Bundle().apply {
                putString("fragmentName", fragmentName.toString())
                putString("CONSTRUCTED_API", constructedAPI)
            }
            return fragment
        }

        private var classDataNew: String = ""
    }

    /**
     * Filter selections received from BookingActivity. A date chip click hands them to
     * adapter.filterInvalidateItems while a filter is applied and at least one entry has a
     * selection.
     */
    private var checkDetails: java.util.ArrayList<BookingActivity.FilterDetails> = ArrayList()
    /**
     * When true, getAvailableClassList redraws classData without a request, setDateWidget keeps
     * the existing chips, and showClassList is skipped. applyChanges sets it; book, cancel and
     * join reset it to false.
     */
    private var isFilterApplied: Boolean = false
    /**
     * Set by the adapter through showEmptyDatas; it picks which layout showFilterEmptyMsg shows.
     */
    private var isFilteredDataEmpty: Boolean = false
    /**
     * Last successfully parsed listing, reused when a filter triggers a redraw without fetching.
     */
    private var classData: AvailableClassResponse? = null
    lateinit var adapter: CommonBookingAdapter
    /**
     * True while a request is in flight. doResume then skips the reload, and onPause skips
     * adapter.onPause.
     */
    var isLoading = false
    private lateinit var viewModel: ProgressViewModel
    private var stage: STAGE? = null
    /**
     * Request URL of the pending booking, or the pending cancellation, kept so retryApiRequest can
     * resend it.
     */
    private var api: String? = null
    private var classId: String? = null
    private var snackBar: CustomSnackbar? = null
    /**
     * Read from the arguments on each access; empty when the arguments or key are missing, so
     * every contains/equals check then fails.
     */
    private val fragmentName get() = arguments?.getString("fragmentName") ?: ""
    private val CONSTRUCTED_API get() = arguments?.getString("CONSTRUCTED_API") ?: ""


    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d(TAG, "onAttach")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        return inflater.inflate(R.layout.fragment_book_class, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so every fragment of the same activity gets the same
        // ProgressViewModel instance.
        viewModel = ViewModelProviders.of(requireActivity()).get(ProgressViewModel::class.java)
        // Exact match, unlike the contains checks used for other names.
        if (fragmentName.equals("Encounter")) {
            Swrve.event("booking.click")
        }

        // Screen name is built from the fragment name. Example: "Social Club" becomes
        // "events_book_social_club".
        AnalyticsApplication.sendFireBaseScreen(
            requireActivity(),
            "events_book_" + (fragmentName.replace(' ', '_')).lowercase(Locale.getDefault()),
            "CommonBookingFragment"
        )
        AnalyticsApplication.sendFireBaseEvent(
            requireActivity(),
            "events_book_" + (fragmentName.replace(' ', '_')).lowercase(Locale.getDefault()),
            "CommonBookingFragment"
        )

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Starts empty; validateAndSetClassData later fills it through updateItems. The adapter
        // must exist before onResume reaches getAvailableClassList, and before applyChanges or
        // onActivityResult run.
        adapter =
            CommonBookingAdapter(requireContext(), this, AvailableClassResponse(), fragmentName)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1 carries the filter screen's result. A null list leaves the current
        // filters unchanged, and isFilterApplied is not touched here.
        if (requestCode == 1) {
            data?.extras?.let {
                val selectedFiltersData =
                    it.getParcelableArrayList<BookingActivity.FilterDetails>("selectedFiltersData")
                if (selectedFiltersData != null) {
                    checkDetails = selectedFiltersData
                    adapter.setFilters(selectedFiltersData)
                }
            }
        }
    }

    /**
     * Either fetches the listing, or, when a filter is applied, redraws the cached classData and
     * restarts the adapter's timer.
     */
    override fun getAvailableClassList() {
        Log.d("findFilterAppled", isFilterApplied.toString())

        if (!isFilterApplied) {
            if (isAdded) {

                (requireActivity() as? BookingActivity)?.isLoading(true)
                // LISTING is recorded before the request, so a failed fetch can be retried from
                // the snackbar.
                stage = STAGE.LISTING
                isLoading = true
                // Three callbacks: parsed JSON on success, a CustomVolley.ErrorMsg for transport
                // failures, and a raw error body string.
                WebServices.getAvailableClassList(CONSTRUCTED_API,
                    {
                        Log.i(TAG, it.toString())
                        if (isAdded) {
                            isLoading = false
                            // stage is cleared only here, so after either failure path
                            // retryApiRequest still replays the listing.
                            stage = null
                            (requireActivity() as? BookingActivity)?.isLoading(false)
                            // The response is turned back into text and re-read by Gson into the
                            // typed list.
                            classData = Gson().fromJson(
                                it.toString(),
                                AvailableClassResponse::class.java
                            )
                            validateAndSetClassData()
                            // Runs after the data is bound, so the empty-state image matches this
                            // fragment whenever the no-class container is shown.
                            setEmptyImage()
                        }
                    }, {
                        Log.e(TAG, it.toString())
                        if (isAdded) {
                            isLoading = false
                            showError(it)
                            // On transport failure the date strip and list are hidden and the
                            // no-class container is shown in their place.
                            requireView().findViewById<HorizontalScrollView>(R.id.dateContainer).visibility =
                                View.GONE
                            (requireActivity() as? BookingActivity)?.isLoading(false)
                            requireView().findViewById<RecyclerView>(R.id.availableClassList).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.noClassContainer).visibility =
                                View.VISIBLE
                        }
                    }, {
                        Log.e(TAG, it.toString())
                        // Reset even when the fragment is detached. If the body isn't an
                        // ErrorMessage, or its message is null, the exception path shows a toast
                        // instead of a dialog.
                        isLoading = false
                        try {
                            if (isAdded) {
                                val errorMessage = Gson().fromJson(it, ErrorMessage::class.java)
                                showErrorInDialog(errorMessage.message!!)
                                (requireActivity() as? BookingActivity)?.isLoading(false)
                            }
                        } catch (e: Exception) {
                            isLoading = false
                            (requireActivity() as? BookingActivity)?.isLoading(false)
                            showErrorToast()
                            e.printStackTrace()
                        }
                    })
            }
        } else {
            // Filtered path: no request is made, so stage and the activity's loading indicator are
            // left as they are.
            validateAndSetClassData()

            adapter.runTimer()
        }
    }

    /**
     * Binds the adapter, filters classData by access, builds the date chips and picks the visible
     * layout. When classData is null, the elvis branch runs showEmpty.
     */
    private fun validateAndSetClassData() {
        val linearLayoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.availableClassList).layoutManager =
            linearLayoutManager

        requireView().findViewById<RecyclerView>(R.id.availableClassList).adapter = adapter
        classData?.let { data ->
            var data = getFilteredData(data)
            var withUnit = AvailableClassResponse()

            // For Encounter lists with showUnusedEncounters true, only items whose unitNumber is
            // non-null and has no "*" are kept. Example: "3" is kept, while "3*" and null are
            // dropped.
            if (fragmentName.contains("Encounter") && SharedContext.showUnusedEncounters != null && SharedContext.showUnusedEncounters == true) {
                for (i in data.indices) {
                    val unitNumber = data[i].unitNumber
                    if (unitNumber != null) {
                        if (!unitNumber.toString().contains("*"))
                            withUnit.add(data[i])
                    }
                }


                adapter.updateItems(withUnit)
                setDateWidget(withUnit)
                if (!isFilterApplied)
                    showClassList(withUnit)
            } else {
                adapter.updateItems(data)
                setDateWidget(data)
                if (!isFilterApplied)
                    showClassList(data)
            }
        }
            ?: showEmpty()

    }

    /**
     * Items with no online flag are always kept. Online items are kept only with
     * isOnlineClassAccess, and in-center items only with isInCenterClassAccess.
     */
    private fun getFilteredData(data: AvailableClassResponse): AvailableClassResponse {
        val filteredData = AvailableClassResponse()
        for (classItem in data) {
            when (classItem.isOnline()) {
                null -> filteredData.add(classItem)
                true -> if (SharedContext.isOnlineClassAccess) {
                    filteredData.add(classItem)
                }
                false -> if (SharedContext.isInCenterClassAccess) {
                    filteredData.add(classItem)
                }
            }
        }
        return filteredData
    }

    /**
     * A list of size zero hides the list and date strip, shows the no-class container and disables
     * the activity's filter button. Any other size shows the list through showEmpty.
     */
    private fun showClassList(it: AvailableClassResponse) {
        if (it.size <= 0) {
            requireView().findViewById<RecyclerView>(R.id.availableClassList).visibility =
                View.GONE
            requireView().findViewById<HorizontalScrollView>(R.id.dateContainer).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.noClassContainer).visibility =
                View.VISIBLE
            (requireActivity() as? BookingActivity)?.isBookingFilterEnable(false)
        } else {
            showEmpty()
        }
    }

    private fun showErrorInDialog(message: String) {
        HelperFunctions.showNoActionAlertDialog(
            requireContext(),
            "Sorry",
            message,
            "OK"
        )
    }

    /**
     * Makes the list and date strip visible, hides the no-class container and enables the
     * activity's filter button.
     */
    private fun showEmpty() {
        requireView().findViewById<RecyclerView>(R.id.availableClassList).visibility =
            View.VISIBLE
        requireView().findViewById<HorizontalScrollView>(R.id.dateContainer).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.noClassContainer).visibility = View.GONE

        (requireActivity() as? BookingActivity)?.isBookingFilterEnable(true)
    }

    /**
     * The checks are independent ifs, so a name matching several substrings ends with the last
     * matching image. "English Corner" uses equals, so "Online English Corner" only matches the
     * check above it.
     */
    private fun setEmptyImage() {
        if (fragmentName.contains("Encounter")) {
            requireView().findViewById<AppCompatImageView>(R.id.bookingImage).setImageResource(R.drawable.ic_group)
            requireView().findViewById<TextView>(R.id.filterStatus).text =
                getString(R.string.no_encounters)
        }
        if (fragmentName.contains("Social Club")) {
            requireView().findViewById<AppCompatImageView>(R.id.bookingImage)
                .setImageResource(R.drawable.ic_social_club_empty)
            requireView().findViewById<TextView>(R.id.filterStatus).text =
                getString(R.string.no_social_club)
        }
        if (fragmentName.contains("Complementary Class")) {
            requireView().findViewById<AppCompatImageView>(R.id.bookingImage)
                .setImageResource(R.drawable.ic_complementary_empty)
            requireView().findViewById<TextView>(R.id.filterStatus).text =
                getString(R.string.no_complementary)
        }
        if (fragmentName.contains("Channel Class")) {
            requireView().findViewById<AppCompatImageView>(R.id.bookingImage)
                .setImageResource(R.drawable.ic_channel_empty)
            requireView().findViewById<TextView>(R.id.filterStatus).text =
                getString(R.string.no_channel)
        }
        if (fragmentName.equals("Online English Corner")) {
            requireView().findViewById<AppCompatImageView>(R.id.bookingImage)
                .setImageResource(R.drawable.ic_oec_empty)
            requireView().findViewById<TextView>(R.id.filterStatus).text =
                getString(R.string.no_online_english_corner)
        }
        if (fragmentName.equals("English Corner")) {
            requireView().findViewById<AppCompatImageView>(R.id.bookingImage)
                .setImageResource(R.drawable.ic_ec_empty)
            requireView().findViewById<TextView>(R.id.filterStatus).text =
                getString(R.string.no_english_corner)
        }
    }


    /**
     * Rebuilds the chips only when no filter is applied. The first chip is highlighted, and
     * adapter.invalidateItems gets its label so the list starts on that range. With no dates, no
     * chips are added.
     */
    private fun setDateWidget(availableClassResponse: AvailableClassResponse) {
        if (!isFilterApplied) {
            requireView().findViewById<LinearLayout>(R.id.dateLayout).removeAllViews()
            val data = getDateWidgetData(availableClassResponse)
            for ((pos, data1) in data.withIndex()) {
                val dateTv = TextView(requireContext())
                val layoutParams =
                    LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                    )
                dateTv.layoutParams = layoutParams
                dateTv.text = data1
                // The chip's index is stored under the R.string.encounter key. contentDescription
                // numbers the chips from 1, so the first is "slot1".
                dateTv.setTag(R.string.encounter, pos)
                dateTv.contentDescription = "slot" + (pos + 1)
                dateTv.gravity = Gravity.CENTER

                setTextViewColor(dateTv, pos)
                registerOnClickListener(dateTv)
                if (pos == 0)
                    adapter.invalidateItems(dateTv.text.toString())
                // Padding and margins are raw pixel values, not dp.
                dateTv.setPadding(48, 16, 48, 16)
                val params = dateTv.layoutParams as LinearLayoutCompat.LayoutParams
                params.setMargins(14, 0, 24, 0)
                requireView().findViewById<LinearLayout>(R.id.dateLayout).addView(dateTv)
                requireView().findViewById<LinearLayout>(R.id.dateLayout).visibility = View.VISIBLE
            }
        } else {
            // While a filter is applied the existing chips stay, and only the empty or non-empty
            // layout is switched.
            showFilterEmptyMsg()
        }
    }

    /**
     * Each click resets every chip in dateLayout to the unselected style, then highlights the
     * clicked one. The cast to TextView holds because setDateWidget adds only TextViews there.
     */
    private fun registerOnClickListener(dateTv: TextView) {
        val thisFragment = this@CommonBookingFragment
        dateTv.setOnClickListener {
            val count =
                thisFragment.requireView().findViewById<LinearLayout>(R.id.dateLayout).childCount
            if (count > 0)
                for (index in 0 until count) {
                    val child = thisFragment.requireView()
                        .findViewById<LinearLayout>(R.id.dateLayout).getChildAt(index) as TextView
                    child.setBackgroundResource(R.drawable.corner_radius_white)
                    child.setTextColor(
                        ContextCompat.getColor(
                            thisFragment.requireContext(),
                            R.color.black_ls
                        )
                    )
                }

            dateTv.setTextColor(
                ContextCompat.getColor(
                    thisFragment.requireContext(),
                    R.color.white_ls
                )
            )
            dateTv.setBackgroundResource(R.drawable.corner_radius_accent_blue)
            (thisFragment.requireActivity() as? BookingActivity)?.dateSelected(dateTv.text.toString())

            // Without a filter, or with a filter that has no selected entries, the list is
            // narrowed by date alone. Otherwise checkDetails are applied as well.
            if (!thisFragment.isFilterApplied) {
                adapter.invalidateItems(dateTv.text.toString())
            } else {
                if (thisFragment.isDataSelected(checkDetails)) adapter.filterInvalidateItems(
                    dateTv.text.toString(),
                    thisFragment.checkDetails
                ) else adapter.invalidateItems(dateTv.text.toString())
            }
        }
    }


    /**
     * In the empty case the list is INVISIBLE, so it keeps its space, and only filterStatus is
     * shown inside the no-class container. bookingMessage and bookingStatus are hidden.
     */
    private fun showFilterEmptyMsg() {
        if (isFilteredDataEmpty) {
            requireView().findViewById<RecyclerView>(R.id.availableClassList).visibility =
                View.INVISIBLE
            requireView().findViewById<HorizontalScrollView>(R.id.dateContainer).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.noClassContainer).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.filterStatus).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.bookingMessage).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.bookingStatus).visibility = View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.availableClassList).visibility =
                View.VISIBLE
            requireView().findViewById<HorizontalScrollView>(R.id.dateContainer).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.noClassContainer).visibility = View.GONE
        }
    }

    /**
     * Index 0 gets the selected style, which matches the first-chip invalidateItems call in
     * setDateWidget.
     */
    private fun setTextViewColor(dateTv: TextView, pos: Int) {
        if (pos == 0) {
            dateTv.setBackgroundResource(R.drawable.corner_radius_accent_blue)
            dateTv.setTextColor(ContextCompat.getColor(requireContext(), R.color.white_ls))
        } else {
            dateTv.setBackgroundResource(R.drawable.corner_radius_white)
            dateTv.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_ls))
        }
    }

    /**
     * Walks the sorted class dates and emits one label per window that holds a class. Windows run
     * from 00:00:00 to 23:59:59, seven days wide, or one day for Channel/Online English Corner
     * names. Example (seven-day): dates Jan 1, Jan 3, Jan 20. Jan 1 gives Jan 1–7. Jan 3 is
     * skipped as inside it. Jan 20 first gives an empty Jan 8–14, then Jan 15–21, which is
     * labelled.
     */
    private fun getDateWidgetData(classData: AvailableClassResponse): ArrayList<String> {
        val dates = getDateList(classData)
        val retVal = arrayListOf<String>()
        var lastAddedTime: Date? = null
        var isDataAvailable: Boolean
        var i = 0
        while (i < dates.size) {
            var date = dates[i]
            if (lastAddedTime != null) {
                // A date before the end of the last window is already covered, so the index moves
                // on.
                if (lastAddedTime.compareTo(date) > 0) {    //...skip to after
                    i++
                    continue
                } else {
                    // This condition is false only when the name contains both substrings.
                    // Otherwise the next window starts the day after the previous window's end.
                    if (!fragmentName.contains("Channel Class") || !fragmentName.contains("Online English Corner")) {
                        date = validateLastAdded(lastAddedTime, date).time
                    }
                }
            }

            val sTime = Calendar.getInstance()
            val eTime = Calendar.getInstance()
            sTime.time = date
            eTime.time = date

            if (fragmentName.contains("Channel Class") || fragmentName.contains("Online English Corner")) {
                eTime.add(Calendar.DATE, 0)
            } else {
                eTime.add(Calendar.DATE, 6)
            }
            sTime[Calendar.HOUR_OF_DAY] = 0;
            sTime[Calendar.MINUTE] = 0;
            sTime[Calendar.SECOND] = 0;


            eTime[Calendar.HOUR_OF_DAY] = 23;
            eTime[Calendar.MINUTE] = 59;
            eTime[Calendar.SECOND] = 59;


            isDataAvailable = false
            for (classDatum in classData) {
                var classDate = getClassDate(classDatum) ?: continue
                // Exact-timestamp matching applies only when the name contains both substrings.
                // All other names use the sTime..eTime range check.
                if (fragmentName.contains("Channel Class") && fragmentName.contains("Online English Corner")) {
                    if (classDate.time == date.time) {
                        isDataAvailable = true
                        break
                    }
                } else {
                    if (classDate.time >= sTime.time.time && classDate.time <= eTime.time.time) {
                        isDataAvailable = true
                        break
                    }
                }
            }
            // On a miss, i stays put while lastAddedTime moves one window forward, so the same
            // date is tested against the next window.
            if (isDataAvailable) {
                val sDate = getFormattedDate(eTime, date)
                lastAddedTime = eTime.time
                addDate(sDate, retVal)
                i++
            } else {
                lastAddedTime = eTime.time
            }
        }
        return retVal
    }

    /**
     * Prefers startDate and falls back to dateTime. Returns null when both are missing or the text
     * doesn't parse to a date.
     */
    private fun getClassDate(classDatum: ClassResponseItem): Date? {
        val stringDate = classDatum.startDate ?: classDatum.dateTime
        return if (stringDate == null) null else HelperFunctions.getFormattedServerDate(stringDate)
    }

    /**
     * The start date alone for single-day windows, otherwise "start - end" built from
     * HelperFunctions.getMonthDate.
     */
    private fun getFormattedDate(eTime: Calendar, startDate: Date): String {
        return if (fragmentName.contains("Channel Class") || fragmentName.contains("Online English Corner")) {
            "${HelperFunctions.getMonthDate(startDate)}"
        } else {
            "${HelperFunctions.getMonthDate(startDate)} - ${HelperFunctions.getMonthDate(eTime.time)}"
        }
    }

    /**
     * Keeps labels unique, so two windows that format alike yield one chip.
     */
    private fun addDate(sDate: String, retVal: ArrayList<String>) {
        if (retVal.isEmpty())
            retVal.add(sDate)
        else if (!retVal.contains(sDate)) {
            retVal.add(sDate)
        }
    }


    /**
     * Compares calendar fields through Date's year/month/date getters in the default time zone. On
     * the same day it moves rDate one day ahead; otherwise it moves lastaddedTime one day ahead.
     */
    private fun validateLastAdded(lastaddedTime: Date, rDate: Date): Calendar {
        val c = Calendar.getInstance()
        if (lastaddedTime.year == rDate.year && lastaddedTime.month == rDate.month && lastaddedTime.date == rDate.date) {
            c.time = rDate
        } else {
            c.time = lastaddedTime
        }
        c.add(Calendar.DAY_OF_MONTH, 1)
        return c
    }

    /**
     * Uses the same startDate/dateTime fallback as getClassDate and skips entries without a
     * parsable date. The result is sorted ascending, which getDateWidgetData's skip logic needs.
     */
    private fun getDateList(classData: AvailableClassResponse?): ArrayList<Date> {
        val dateList = arrayListOf<Date>()
        classData?.let { list ->
            for (classDatum in list) {
                var stringDate: String? =
                    classDatum.startDate
                if (stringDate == null) {
                    stringDate =
                        classDatum.dateTime
                }
                if (stringDate == null)
                    continue

                val date = HelperFunctions.getFormattedServerDate(stringDate) ?: continue
                dateList.add(date)
            }
        }

        dateList.sortWith(java.util.Comparator<Date> { o1, o2 ->
            compareDates(
                o1,
                o2
            )
        })
        return dateList
    }


    /**
     * Treats a null as equal to anything; getDateList never adds nulls.
     */
    private fun compareDates(o1: Date?, o2: Date?): Int {
        if (o1 == null || o2 == null) return 0

        return o1.compareTo(o2)

    }

    /**
     * Resets the applied filter, then posts a join request to
     * APIConfig.APIURL/classes/{refClassId}/students/{ssdsRefId}/join. stage is not set, so
     * retryApiRequest does not replay a join.
     */
    override fun joinChannelClass(refClassId: String) {

        isLoading = true
        isFilterApplied = false
        (requireActivity() as? BookingActivity)?.clearFilterDatas()
        if (isAdded) {
            (requireActivity() as? BookingActivity)?.isLoading(true)
            val apiStr = APIConfig.APIURL + "/classes/" + refClassId + "/students/" +
                    SharedContext.ssdsRefId + "/join"
            WebServices.joinChannelClass(requireContext(), apiStr, {
                // Analytics event name comes from the fragment name. Example: "Channel Class"
                // gives "channel_class_joined".
                AnalyticsApplication.sendFireBaseEvent(
                    requireActivity(),
                    (fragmentName.replace(' ', '_')).lowercase(Locale.getDefault()) + "_joined",
                    "class_joined"
                )
                isLoading = false
                if (isAdded)
                    adapter.onSchemeDataCompleted(it)
            }, {
            }, {
                isLoading = false
                if (isAdded) {
                    showError(it)
                    adapter.onSchemeDataFailure()
                    (requireActivity() as? BookingActivity)?.isLoading(false)
                }
            }, {
                Log.e(TAG, it)
                isLoading = false
                if (isAdded) {
                    var errorMessageStr = "Unknown Error"
                    // The error body is read first as a JSON array whose first element is an
                    // ErrorMessage, then as a single JSON object. errorMessage wins over message,
                    // and if both parses fail the raw body is shown.
                    try {
                        val error = Gson().fromJson(
                            JSONArray(it).get(0).toString(),
                            ErrorMessage::class.java
                        )
                        errorMessageStr = error.errorMessage ?: (error.message ?: errorMessageStr)
                    } catch (e: Exception) {
                        errorMessageStr = it
                        try {
                            val otherError = Gson().fromJson(
                                JSONObject(it).toString(),
                                ErrorMessage::class.java
                            )
                            errorMessageStr =
                                otherError.errorMessage ?: (otherError.message ?: "Unknown Error")
                        } catch (e: Exception) { //...show the raw response
                        }
                    }
                    HelperFunctions.showNoActionAlertDialog(
                        requireContext(),
                        "Sorry",
                        errorMessageStr,
                        "OK"
                    )
                    adapter.onSchemeDataFailure()
                    (requireActivity() as? BookingActivity)?.isLoading(false)
                }
            })
        }
    }

    override fun getSchemeData(refClassId: String, isChannelClass: Boolean) {
        if (isAdded) {
            (requireActivity() as? BookingActivity)?.isLoading(true)
            isLoading = true
            // China builds and other builds share the channel-class join URL. For other classes
            // the China build also removes "/snb" from scheduledClasses and swaps "lsapi" for
            // "snbapi", beyond the "/api" removal both builds do.
            val apiStr = if (SharedContext.isChinaApp) {
                if (isChannelClass) {
                    APIConfig.APIURL + "/classes/" + refClassId + "/students/" +
                            SharedContext.ssdsRefId + "/join"
                } else {
                    APIConfig.scheduledClasses.replace("/api", "").replace("/snb", "").replace(
                        "lsapi",
                        "snbapi"
                    ) + "/" + refClassId + "/Student/Url"
                }
            } else {
                if (isChannelClass) {
                    APIConfig.APIURL + "/classes/" + refClassId + "/students/" +
                            SharedContext.ssdsRefId + "/join"
                } else {
                    APIConfig.scheduledClasses.replace("/api", "") + "/" + refClassId + "/Student/Url"
                }
            }

            WebServices.getSchemeData(apiStr, {
                if (isAdded) {
                    isLoading = false
                    adapter.onSchemeDataCompleted(it)
                }
            }, {
                if (isAdded) {
                    isLoading = false
                    showError(it)
                    adapter.onSchemeDataFailure()
                    (requireActivity() as? BookingActivity)?.isLoading(false)
                }
            }, {
                Log.e(TAG, it)
                if (isAdded) {
                    isLoading = false
                    var errorMessageStr = it
                    // Only the JSON-array form is parsed here; a body in any other shape is shown
                    // as it is.
                    try {
                        val error = Gson().fromJson(
                            JSONArray(it).get(0).toString(),
                            ErrorMessage::class.java
                        )
                        errorMessageStr = error.errorMessage ?: (error.message ?: "Unknown Error")
                    } catch (e: Exception) { //...show the raw response
                    }
                    HelperFunctions.showNoActionAlertDialog(
                        requireContext(),
                        "Sorry",
                        errorMessageStr,
                        "OK"
                    )

                    adapter.onSchemeDataFailure()
                    (requireActivity() as? BookingActivity)?.isLoading(false)
                }
            })
        }
    }

    /**
     * Resets the applied filter, records BOOKING and the URL for retry, then posts the booking.
     */
    override fun onBookClicked(api: String) {

        isFilterApplied = false
        (requireActivity() as? BookingActivity)?.clearFilterDatas()

        if (isAdded) {
            isLoading = true
            (requireActivity() as? BookingActivity)?.isLoading(true)
            stage = STAGE.BOOKING
            this.api = api
            WebServices.bookAClass(api, {
                Log.e(TAG, it.toString())
                if (isAdded) {
                    // api is cleared but stage stays BOOKING. A later retryApiRequest then finds a
                    // null api and does nothing. DashboardHomeData.reset runs before the adapter
                    // is told the booking completed.
                    isLoading = false
                    this.api = null
                    DashboardHomeData.reset()
                    if (::adapter.isInitialized) {
                        adapter.onBookingCompleted()
                    }
                }

            }, {
                // The second callback also counts as a completed booking, and it clears stage as
                // well.
                Log.e(TAG, it)
                if (isAdded) {
                    isLoading = false
                    stage = null
                    this.api = null
                    adapter.onBookingCompleted()
                }
            }, {
                if (isAdded) {
                    isLoading = false
                    showError(it)
                    adapter.onInternetFailure()
                    (requireActivity() as? BookingActivity)?.isLoading(false)
                }
            }, {
                Log.e(TAG, it)
                if (isAdded) {
                    try {
                        // A null message throws at !!, which lands in the catch and shows the
                        // generic toast instead of the dialog.
                        var errorMessage = Gson().fromJson(it, ErrorMessage::class.java)
                        HelperFunctions.showOkActionAlertDialog(
                            requireContext(),
                            "Sorry",
                            errorMessage.message!!,
                            "OK"
                        ) {
                            onBookClickedDialogDismissed()
                        }
                        isLoading = false
                        adapter.onFailure()
                        (requireActivity() as? BookingActivity)?.isLoading(false)
                    } catch (ex: Exception) {
                        isLoading = false
                        adapter.onFailure()
                        (requireActivity() as? BookingActivity)?.isLoading(false)
                        showErrorToast()
                        ex.printStackTrace()
                    }
                }
            })
        }
    }

    private fun onBookClickedDialogDismissed() {
    }

    override fun hideLoading() {
        isLoading = false
    }

    /**
     * Forwards the chosen label to the activity; a missing or different host activity makes this a
     * no-op.
     */
    override fun dateSelected(data: String) {

        val bookingActivity = activity as BookingActivity?
        bookingActivity?.getDateMonthFilter(data)
    }

    /**
     * Records the adapter's empty-result flag and redraws the layout at once.
     */
    override fun showEmptyDatas(msg: Boolean) {
        isFilteredDataEmpty = msg
        showFilterEmptyMsg()
    }

    override fun showLoading() {

        isLoading = true
    }

    /**
     * Resets the applied filter and records CANCEL, the URL and classId so retryApiRequest can
     * resend. The request itself is sent with classId only.
     */
    override fun onCancelBookClicked(api: String, classId: String) {
        isFilterApplied = false
        (requireActivity() as? BookingActivity)?.clearFilterDatas()
        if (isAdded) {
            (requireActivity() as? BookingActivity)?.isLoading(true)
            stage = STAGE.CANCEL
            this.api = api
            this.classId = classId
            isLoading = true
            WebServices.cancelBooking(
                classId, {
                    // State is cleared before the confirmation, and onCancelConfirmed clears it
                    // again when that dialog's callback runs.
                    stage = null
                    this.api = null
                    this.classId = null
                    if (isAdded)
                        adapter.showCancelConfirmationMsg(dialogDismissCallback = {

                            onCancelConfirmed()
                        })
                }, {
                    isLoading = false
                    Log.e(TAG, it.toString())
                    if (isAdded) {
                        showError(it)
                        adapter.onInternetFailure()
                        (requireActivity() as? BookingActivity)?.isLoading(false)
                    }
                }, {
                    Log.e(TAG, it)
                    isLoading = false
                    if (isAdded) {
                        try {
                            // A blank error body reloads the listing, which fetches because
                            // isFilterApplied was reset above, and then shows a generic toast.
                            if (it.isBlank()) {
                                (requireActivity() as? BookingActivity)?.isLoading(false)
                                getAvailableClassList()
                                adapter.onFailure()
                                showErrorToast()
                            } else {
                                isLoading = false
                                val errorMessage = Gson().fromJson(it, ErrorMessage::class.java)
                                HelperFunctions.showNoActionAlertDialog(
                                    requireContext(),
                                    "Sorry",
                                    errorMessage.message!!,
                                    "OK"
                                )
                                adapter.onFailure()
                                (requireActivity() as? BookingActivity)?.isLoading(false)
                            }
                        } catch (ex: Exception) {
                            isLoading = false
                            (requireActivity() as? BookingActivity)?.isLoading(false)
                            showErrorToast()

                            ex.printStackTrace()
                        }
                    }
                })
        }
    }

    private fun onCancelConfirmed() {
        stage = null
        api = null
        classId = null

    }

    /**
     * Fixed English text, not a string resource.
     */
    private fun showErrorToast() {
        val errorToast =
            Toast.makeText(requireContext(), "Something went wrong. Try again", Toast.LENGTH_SHORT)
        errorToast.show()
    }


    /**
     * Connection and timeout errors show the INTERNET snackbar, and sync errors the API snackbar;
     * both retry through retryApiRequest. Any other ErrorMsg shows nothing.
     */
    private fun showError(it: CustomVolley.ErrorMsg) {
        when (it) {
            CustomVolley.ErrorMsg.NoConnectionError, CustomVolley.ErrorMsg.TimeoutError -> {
                val view = requireActivity().findViewById<ViewGroup>(R.id.rootBooking)
                snackBar = CustomSnackbar.make(view, CustomSnackbar.Type.INTERNET) {
                    retryApiRequest()
                }
                snackBar?.show()
            }

            CustomVolley.ErrorMsg.SyncError -> {
                val view = requireActivity().findViewById<ViewGroup>(R.id.rootBooking)
                snackBar = CustomSnackbar.make(view, CustomSnackbar.Type.API) {
                    retryApiRequest()
                }
                snackBar?.show()
            }
            else -> {
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "OnStart")
    }

    /**
     * A visible snackbar means a retry is still offered, so the list is not reloaded behind it.
     */
    override fun onResume() {
        super.onResume()
        Log.i(TAG, "isLoading: $isLoading")
        HelperFunctions.setDefaultToEnglish()
        snackBar?.let {
            if (it.isShown) {
                Log.i(TAG, "No refresh needed")
            } else
                doResume()
        } ?: doResume()
        Log.d(TAG, "OnResume")
    }

    /**
     * Skips the reload while a request is in flight. Otherwise adapter.disableUI runs before the
     * fetch starts.
     */
    private fun doResume() {

        if (!isLoading) {
            if (::adapter.isInitialized)
                adapter.disableUI()
            getAvailableClassList()
        }
    }

    override fun onPause() {
        super.onPause()

        if (::adapter.isInitialized && !isLoading)
            adapter.onPause()
        Log.d(TAG, "OnPause")
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "OnStop")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "OnDestroyView")
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::adapter.isInitialized)
            adapter.onDestroy()

        Log.d(TAG, "OnDestroy")
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun retryInternet() {
        retryApiRequest()
    }

    /**
     * Offline, the connection snackbar is shown again. Online, each stage check is a separate if,
     * so only the recorded request is replayed. BOOKING needs api, and CANCEL needs both api and
     * classId.
     */
    override fun retryApiRequest() {
        snackBar?.dismiss()
        if (NetworkUtil.getConnectivityStatus(requireContext())) {
            if (stage == STAGE.LISTING)
                getAvailableClassList()
            if (stage == STAGE.BOOKING)
                api?.let { onBookClicked(it) }
            if (stage == STAGE.CANCEL)
                if (api != null && classId != null) onCancelBookClicked(api!!, classId!!)

        } else {
            showError(CustomVolley.ErrorMsg.NoConnectionError)
        }
    }

    /**
     * Marks the filter as applied, so the next getAvailableClassList redraws cached data rather
     * than fetching. The previous list is cleared before the new one replaces it.
     */
    fun applyChanges(data: ArrayList<BookingActivity.FilterDetails>) {
        checkDetails.clear()
        isFilterApplied = true
        checkDetails = data
        adapter.setFilters(data)
    }

    /**
     * True when at least one entry has selectedCount above zero; an empty list gives false.
     */
    private fun findSelected(list: ArrayList<BookingActivity.FilterDetails>): Boolean {
        val selected: ArrayList<BookingActivity.FilterDetails> = ArrayList()
        for (item in list) {
            if (item.selectedCount > 0) selected.add(item)
        }
        return selected.isNotEmpty()
    }

    /**
     * Public entry to findSelected; the date-chip click handler uses it to choose between filtered
     * and date-only invalidation.
     */
    fun isDataSelected(data: ArrayList<BookingActivity.FilterDetails>): Boolean {
        return findSelected(data)
    }


}
