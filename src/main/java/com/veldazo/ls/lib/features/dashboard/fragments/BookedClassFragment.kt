/*
 * Shows the signed-in learner's booked classes, with a counter of remaining bookable classes and a
 * button that opens the booking flow. Each load first fetches the class counts and only then
 * fetches the booked-class list, so the counter model is set before the list callback reads it.
 * The adapter calls back here for scheme URLs, class-access checks and cancellations; each request
 * turns on the activity's loading indicator and the shared isLoading flag, and turns them off
 * again on every outcome. Connection, timeout and sync failures show a retry snackbar, and the
 * retry repeats either the pending cancellation or the full reload.
 */
package com.veldazo.ls.lib.features.dashboard.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.analytics.AnalyticsApplication
import com.veldazo.ls.lib.application.APIConfig
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.dashboard.adapters.BookingAdapter
import com.veldazo.ls.lib.features.dashboard.fragments.entities.CountResponseModel
import com.veldazo.ls.lib.features.dashboard.viewModel.BookingViewModel
import com.veldazo.ls.lib.features.events.BookingTypesActivity
import com.veldazo.ls.lib.features.events.fragments.CommonBookingFragment
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.sdk.utils.NetworkUtil
import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.ls.lib.webServices.ErrorMessage
import com.veldazo.ls.lib.webServices.WebServices
import com.veldazo.sdk.utils.Swrve
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists booked classes and handles requests from the adapter and retries from the snackbar; the
 * last shown snackbar and any pending cancellation are kept so that onResume and retryApiRequest
 * can decide what to repeat.
 */
class BookedClassFragment : Fragment(), BookingAdapter.Callback, View.OnClickListener,
    CustomSnackbar.Callback {
    private var viewModel: BookingViewModel? = null
    /**
     * Last snackbar shown by showError; onResume checks whether it is still on screen before
     * reloading.
     */
    private var snackBar: CustomSnackbar? = null
    /**
     * Stays true after a cancellation fails with a Volley error code, so that a retry sends the
     * cancellation again instead of reloading the list.
     */
    private var isCancelBooking = false
    /**
     * Class whose cancellation is pending; it is cleared on success and on a message error, and
     * kept on a Volley error for retryApiRequest.
     */
    private var classId: String? = null
    /**
     * Set only inside the requestClassCount success callback; showClassCount reads it without an
     * initialization check, so it must run after that callback.
     */
    lateinit var countModel: CountResponseModel
    val TAG = BookedClassFragment::class.java.simpleName
    /**
     * Replaced with a new instance on each non-empty list load; callers check isInitialized
     * because an empty result never creates it.
     */
    lateinit var adapter: BookingAdapter

    // Fallback passed to the adapter when the class-access check fails
    private val tempResponse = JSONObject("{\"classAccessed\": false}")

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.i(TAG, "onAttach")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i(TAG, "onCreateView")
        return inflater.inflate(R.layout.fragment_booking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i(TAG, "onViewCreated")
        Swrve.event("booking.view")
        AnalyticsApplication.sendFireBaseScreen(requireActivity(), "events", "BookedClassFragment")
        AnalyticsApplication.sendFireBaseEvent(requireActivity(), "events", "BookedClassFragment")
        registerOnClickListeners()
        // The book button stays hidden until the booked-list request succeeds and makes it
        // visible.
        requireView().findViewById<AppCompatButton>(R.id.bookClassButton).visibility = View.INVISIBLE
        // The count container is shown only when the no-show penalty flag is on;
        // getDataFromBackend applies the same rule again after the counts arrive.
        if (!SharedContext.noShowPenaltyEnabledFlag) {
            requireView().findViewById<RelativeLayout>(R.id.classCountContainer).visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.classCountContainer).visibility =
                View.VISIBLE
        }

    }

    override fun onPause() {
        super.onPause()
        Log.i(TAG, "onPause")
        // The adapter is not paused while a request is still running, but onStop pauses it either
        // way.
        if (this::adapter.isInitialized && !isLoading) {
            adapter.onPause()
        }
    }

    override fun onStop() {
        super.onStop()
        Log.i(TAG, "onPause")
        if (this::adapter.isInitialized) {
            adapter.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume")
        HelperFunctions.setDefaultToEnglish()
        // While a retry snackbar is on screen the list is not reloaded and adapter clicks stay
        // off, so the user has to retry through the snackbar; otherwise the data is fetched again.
        if (snackBar == null) {
            doResume()
        } else if (snackBar?.isShown == true) {
            if (this::adapter.isInitialized) {
                adapter.isClickable = false
            }
        } else {
            doResume()
        }
    }

    fun doResume() {
        // Skips the reload when a request is already running, so resuming during a load does not
        // start a second fetch.
        if (!isLoading) {
            disableUIElements()
            getDataFromBackend()
        }
    }

    override fun onDetach() {
        super.onDetach()
        Log.i(TAG, "onDetach")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.i(TAG, "onDestroyView")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy")
        if (this::adapter.isInitialized) {
            adapter.onDestroy()
        }
    }

    /**
     * Blocks the counter and the book button during a load; the success path calls
     * enableUIElements and then showClassCount, which can turn counter clicks off again.
     */
    private fun disableUIElements() {
        requireView().findViewById<TextView>(R.id.countTv).visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.classCountContainer).isClickable = false
        requireView().findViewById<AppCompatImageView>(R.id.infoIcon).isClickable = false
        requireView().findViewById<TextView>(R.id.countTv).isClickable = false
        requireView().findViewById<AppCompatButton>(R.id.bookClassButton).isEnabled = false
    }

    fun enableUIElements() {
        requireView().findViewById<RelativeLayout>(R.id.classCountContainer).isClickable = true
        requireView().findViewById<AppCompatImageView>(R.id.infoIcon).isClickable = true
        requireView().findViewById<TextView>(R.id.countTv).isClickable = true
        requireView().findViewById<AppCompatButton>(R.id.bookClassButton).isEnabled = true
    }

    private fun registerOnClickListeners() {
        requireView().findViewById<AppCompatImageView>(R.id.infoIcon).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.countTv).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.classCountContainer).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.bookClassButton).setOnClickListener(this)
    }


    /**
     * Loads in two steps: the class counts first, then the booked-class list inside the
     * completion. A failed count request never calls the completion, so the list is not requested
     * in that case.
     */
    override fun getDataFromBackend() {
        if (isAdded) {
            isLoading = true
            showHideLoading(true)
            requestClassCount {
                // The fragment may have been detached while the count request ran; in that case
                // only the loading state is cleared.
                if (isAdded) {

                    if(!SharedContext.noShowPenaltyEnabledFlag){
                        requireView().findViewById<RelativeLayout>(R.id.classCountContainer).visibility = View.GONE
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.classCountContainer).visibility = View.VISIBLE
                    }
                    WebServices.getBookedClassList({ responseArray: JSONArray ->
                        Log.e(TAG, responseArray.toString())
                        isLoading = false
                        if (isAdded) {
                            showHideLoading(false)
                            requireView().findViewById<AppCompatButton>(R.id.bookClassButton).visibility = View.VISIBLE
                            enableUIElements()
                            showClassCount()
                            // The array's text is compared with "[]" and "null" to detect an empty
                            // result; for example a response of [] goes to the no-classes branch.
                            if (responseArray.toString() != "[]" && responseArray.toString() != "null") {
                                requireView().findViewById<LinearLayout>(R.id.noClassContainer).visibility =
                                    View.GONE
                                requireView().findViewById<RecyclerView>(R.id.bookedClassList).layoutManager =
                                    LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
                                // The whole array is parsed by Gson into ClassDetailsResponse, and
                                // a fresh adapter is bound on every load.
                                val data = Gson().fromJson(
                                    responseArray.toString(),
                                    ClassDetailsResponse::class.java
                                )
                                adapter = BookingAdapter(requireContext(), data, this)
                                requireView().findViewById<RecyclerView>(R.id.bookedClassList).adapter =
                                    adapter
                                requireView().findViewById<RecyclerView>(R.id.bookedClassList).visibility =
                                    View.VISIBLE
                            } else {
                                requireView().findViewById<RecyclerView>(R.id.bookedClassList).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.noClassContainer).visibility =
                                    View.VISIBLE
                                // The empty-state image and text depend on whether self-booking is
                                // enabled for this account.
                                if (SharedContext.isSelfBookingEnabled()) {
                                    requireView().findViewById<AppCompatImageView>(R.id.bookingImage)
                                        .setImageResource(R.drawable.ic_booked_class)
                                    requireView().findViewById<TextView>(R.id.bookingStatus).text =
                                        "No classes booked"
                                    requireView().findViewById<TextView>(R.id.bookingMessage).text =
                                        "You have not booked any classes yet."
                                } else {
                                    requireView().findViewById<AppCompatImageView>(R.id.bookingImage)
                                        .setImageResource(R.drawable.ic_self_book_disabled)
                                    requireView().findViewById<TextView>(R.id.bookingStatus).text =
                                        "Self-booking is not available."
                                    requireView().findViewById<TextView>(R.id.bookingMessage).text =
                                        "Please contact a staff member to book a class."
                                }
                            }
                        }
                    }, { error ->
                        Log.e(TAG, error.toString())
                        // Volley errors reach showError, which shows a snackbar only for
                        // connection, timeout and sync errors.
                        isLoading = false
                        showHideLoading(false)
                        if (isAdded) {
                            showError(error)
                        }
                    }) {
                        // The third callback gets a message string, which is shown as a toast.
                        Log.e(TAG, it)
                        isLoading = false
                        showHideLoading(false)
                        if (isAdded) {
                            Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
                        }
                    }

                } else {
                    isLoading = false
                    showHideLoading(false)
                }
            }

        }
    }

    internal fun showHideLoading(flag: Boolean) {
        // The host activity is cast to DashboardActivity to toggle its indicator; when the
        // fragment has no activity the call does nothing.
        val activity = activity as DashboardActivity?
        activity?.isLoading(flag)
    }


    /**
     * Builds the student URL for a class and sends the result, or a failure, back to the adapter.
     */
    override fun getSchemeData(refClassId: String, isChannelClass: Boolean) {
        showHideLoading(true)
        isLoading = true
        // The base URL loses its "/api" segment and gets the class id and "/Student/Url" appended.
        // For example, a base of x/api/Classes with class 42 gives x/Classes/42/Student/Url. The
        // China variant also removes "/snb" and swaps "lsapi" for "snbapi".
        val url =
            if (SharedContext.isChinaApp()) {
                APIConfig.scheduledClasses.replace("/api", "").replace("/snb","").replace("lsapi","snbapi") + "/" + refClassId + "/Student/Url"
            } else {
                APIConfig.scheduledClasses.replace("/api", "") + "/" + refClassId + "/Student/Url"
            }
        if (isAdded) {
            WebServices.getSchemeData(url,
                { result ->
                    isLoading = false
                    if (isAdded) {
                        adapter.onSchemeDataCompleted(result)
                    }
                    showHideLoading(false)
                }, { error ->
                    if (isAdded) {
                        showError(error)
                        adapter.onSchemeDataFailure()
                    }
                    isLoading = false
                    showHideLoading(false)
                }) {
                Log.e(CommonBookingFragment.TAG, it)
                // The raw message is the fallback text. If it parses as a JSON array, the first
                // element's errorMessage is used, then its message, then "Unknown Error". A parse
                // failure keeps the raw text.
                var errorMessage = it
                if (isAdded) {
                    try {
                        val jsonArray = JSONArray(it)
                        val errorJsonObj = jsonArray.get(0).toString()
                        val errorMesageObj = Gson().fromJson(
                            errorJsonObj,
                            ErrorMessage::class.java
                        )
                        errorMessage = errorMesageObj.errorMessage ?: (errorMesageObj.message ?: "Unknown Error")
                    } catch (e: Exception) {

                    }
                    HelperFunctions.showOkActionAlertDialog(requireContext(),
                        "Sorry", errorMessage, "OK") {
                        // isLoading stays set until the user taps OK, so onPause and doResume
                        // treat the fragment as busy while the dialog is open.
                        isLoading = false
                    }
                    adapter.onSchemeDataFailure()
                    showHideLoading(false)
                }
            }
        }
    }

    /**
     * Checks whether the class can be accessed and always hands a response to the adapter: the
     * server's JSON on success, or tempResponse on either kind of failure.
     */
    override fun isClassAccessed(
        refClassId: String,
        parseDate: Date?,
        data: ClassDetailsResponseItem
    ) {
        showHideLoading(true)
        isLoading = true
        if (isAdded) {
            WebServices.isClassAccessed(refClassId, { response: JSONObject ->
                showHideLoading(false)
                isLoading = false
                Log.i(BookingAdapter.TAG, response.toString())
                if (isAdded) {
                    adapter.onClassAccessCompleted(response, parseDate, data)
                }
            }, { error ->
                Log.e(TAG, error.toString())
                if (isAdded) {
                    adapter.onClassAccessCompleted(tempResponse, parseDate, data)
                }
                showHideLoading(false)
                isLoading = false
            }) {
                Log.e(TAG, it)
                if (isAdded) {
                    adapter.onClassAccessCompleted(tempResponse, parseDate, data)
                }
                showHideLoading(false)
                isLoading = false
            }
        }
    }

    /**
     * Shared busy flag: it blocks doResume reloads and skips adapter.onPause while a request or an
     * error dialog is pending.
     */
    private var isLoading = false

    /**
     * These overrides only change the flag; they do not touch the activity's indicator.
     */
    override fun showLoading() {
        isLoading = true
    }

    override fun hideLoading() {
        isLoading = false
    }

    private fun showErrorToast() {
        Toast.makeText(
            requireContext(),
            "Something went wrong. Try again",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Only NoConnectionError and TimeoutError (internet snackbar) and SyncError (API snackbar)
     * give feedback; null and other codes are ignored. Both snackbars need rootDashboard in the
     * host activity, disable adapter clicks, and retry through retryApiRequest.
     */
    internal fun showError(errorCode: CustomVolley.ErrorMsg?) {
        when (errorCode) {
            CustomVolley.ErrorMsg.NoConnectionError, CustomVolley.ErrorMsg.TimeoutError -> {
                val v = requireActivity().findViewById<ViewGroup>(R.id.rootDashboard)
                snackBar = CustomSnackbar.make(v!!, CustomSnackbar.Type.INTERNET) { retryApiRequest() }
                if (this::adapter.isInitialized) {
                    adapter.isClickable = false
                }
                snackBar?.show()
            }
            CustomVolley.ErrorMsg.SyncError -> {
                val v = requireActivity().findViewById<ViewGroup>(R.id.rootDashboard)
                snackBar = CustomSnackbar.make(v!!, CustomSnackbar.Type.API) { retryApiRequest() }
                if (this::adapter.isInitialized) {
                    adapter.isClickable = false
                }
                snackBar?.show()
            }
            else -> {
            }
        }
    }

    /**
     * Runs after enableUIElements, so it can switch the counter off again. The counter is active
     * only when self-booking is on and at least one class is available.
     */
    internal fun showClassCount() {
        val flag = SharedContext.isSelfBookingEnabled()
        if (flag) {
            requireView().findViewById<TextView>(R.id.countTv).visibility = View.VISIBLE
        }
        if (countModel.availableCCorSCPerLevel > 0 && SharedContext.isSelfBookingEnabled()) {
            requireView().findViewById<AppCompatImageView>(R.id.infoIcon)
                .setImageResource(R.drawable.ic_baseline_info_24)
            requireView().findViewById<RelativeLayout>(R.id.classCountContainer).isClickable = true
            requireView().findViewById<AppCompatImageView>(R.id.infoIcon).isClickable = true
            requireView().findViewById<TextView>(R.id.countTv).isClickable = true
            // Counts of 100 or more show the fixed string resource. For example, 7 shows "7",
            // while 150 shows three_digit_constant.
            if (countModel.availableCCorSCPerLevel >= 100) {
                requireView().findViewById<TextView>(R.id.countTv).text =
                    getString(R.string.three_digit_constant)
            } else {
                requireView().findViewById<TextView>(R.id.countTv).text =
                    countModel.availableCCorSCPerLevel.toString().trim()
            }
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.infoIcon)
                .setImageResource(R.drawable.ic_baseline_info_disabled_24)
            requireView().findViewById<RelativeLayout>(R.id.classCountContainer).isClickable = false
            requireView().findViewById<AppCompatImageView>(R.id.infoIcon).isClickable = false
            requireView().findViewById<TextView>(R.id.countTv).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.countTv).isClickable = false
        }
    }


    /**
     * Marks the cancellation as pending before the request, so a Volley failure leaves
     * isCancelBooking and classId in place for retryApiRequest to send again.
     */
    override fun cancelBooking(classId: String) {
        if (isAdded) {
            isLoading = true
            showHideLoading(true)
            this.isCancelBooking = true
            this.classId = classId

            WebServices.cancelBooking(classId, {
                this.isCancelBooking = false
                this.classId = null
                if (isAdded) {
                    // The loading state is cleared only when the adapter's confirmation message
                    // calls back.
                    adapter.showCancelConfirmationMsg {
                        isLoading = false
                        showHideLoading(false)
                    }
                }
            }, {
                Log.e(TAG, it.toString())
                isLoading = false
                // The pending cancellation is kept and adapter clicks are disabled until the user
                // retries from the snackbar.
                this.isCancelBooking = true
                if (isAdded) {
                    disableChildClick()
                    showError(it)
                }
                showHideLoading(false)
            }, {
                Log.e(BookingAdapter.TAG, it)
                var errorMessage: String = it
                // A message error is final, so the pending cancellation is dropped and will not be
                // retried.
                this.isCancelBooking = false
                this.classId = null
                if (isAdded) {
                    if (!it.isNullOrBlank()) {
                        Log.e(CommonBookingFragment.TAG, it)
                        try {
                            // Here the message is parsed as a single ErrorMessage object, not an
                            // array as in getSchemeData; the same fallback order applies.
                            val errorMesageObj = Gson().fromJson(it, ErrorMessage::class.java)
                            errorMessage = errorMesageObj.errorMessage
                                ?: (errorMesageObj.message ?: "Unknown Error")
                        } catch (e: Exception) {
                        }
                        HelperFunctions.showOkActionAlertDialog(
                            requireContext(),
                            "Sorry",
                            errorMessage,
                            "OK"
                        ) {
                            isLoading = false
                        }
                        enableChildClick()
                        showHideLoading(false)
                    } else {

                        isLoading = false
                        showHideLoading(false)
                        enableChildClick()
                        // A blank message gives no text to show, so the list is reloaded to show
                        // the current bookings and a generic toast is shown.
                        getDataFromBackend()
                        Toast.makeText(
                            requireContext(),
                            "Something went wrong. Try again",
                            Toast.LENGTH_SHORT
                        ).show()


                    }
                }
            })
        }
    }


    internal fun enableChildClick() {
        if (this::adapter.isInitialized) {
            adapter.isClickable = true
        }
    }

    private fun disableChildClick() {
        if (this::adapter.isInitialized) {
            adapter.isClickable = false
        }
    }

    /**
     * Stores the parsed counts in countModel before calling completion. On either error path
     * completion is never called and loading is cleared here.
     */
    private fun requestClassCount(completion: () -> Unit) {
        if (isAdded) {
            WebServices.getClassCounts({
                countModel = Gson().fromJson(
                    it.toString(),
                    CountResponseModel::class.java
                )
                // When self-booking is off, the count text is hidden before continuing; in both
                // branches completion runs.
                if (countModel.availableCCorSCPerLevel.toString().isNotEmpty() && SharedContext.isSelfBookingEnabled()) {
                    completion()
                } else {
                    view?.findViewById<TextView>(R.id.countTv)?.visibility =
                        View.INVISIBLE
                    completion()
                }
            }, {
                Log.e(TAG, it.toString())
                isLoading = false
                showHideLoading(false)
                if (isAdded) {
                    showError(it)
                }
            }) {
                Log.e(TAG, it)
                isLoading = false
                showHideLoading(false)
                if (isAdded) {
                    Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Passes the counter's current text, such as "7" or the three-digit constant, to the booking
     * screen as the "count" extra.
     */
    private fun navigateToBooking() {
        AnalyticsApplication.sendFireBaseScreen(requireActivity(), "events_book_class", "BookedClassFragment")
        AnalyticsApplication.sendFireBaseEvent(requireActivity(), "events_book_class", "BookedClassFragment")
        val intent = Intent(activity, BookingTypesActivity::class.java)
        intent.putExtra("count", requireView().findViewById<TextView>(R.id.countTv).text.toString())
        startActivity(intent)
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            // Taps on any part of the counter open the same availability dialog.
            R.id.classCountContainer,
            R.id.countTv,
            R.id.infoIcon -> {
                showAvailableClassCountDialog()
            }
            R.id.bookClassButton -> navigateToBooking()
        }
    }

    private fun showAvailableClassCountDialog() {
        // Does nothing until the first count request has succeeded and set countModel.
        if (this::countModel.isInitialized) {
            // The same 100-or-more rule as showClassCount, so the dialog and the counter show the
            // same value.
            val availableCount = if (countModel.availableCCorSCPerLevel >= 100) {
                getString(R.string.three_digit_constant)
            } else {
                countModel.availableCCorSCPerLevel.toString()
            }
            if (isAdded) {
                HelperFunctions.showNoActionAlertDialog(
                    requireContext(), "$availableCount bookings available.",
                    "You have $availableCount more Complementary and Social Club classes available in this level.",
                    "OK"
                )
            }
        }
    }

    /**
     * The internet snackbar's retry goes through the same path as the API retry.
     */
    override fun retryInternet() {
        retryApiRequest()
    }

    /**
     * Dismisses the snackbar, then checks connectivity. With a network it turns adapter clicks
     * back on and resends a pending cancellation, or reloads everything if there is none. Without
     * a network it shows the no-connection snackbar again.
     */
    override fun retryApiRequest() {
        snackBar?.dismiss()
        val isNetworkAvailable =
            NetworkUtil.getConnectivityStatus(requireContext())
        if (isNetworkAvailable) {
            enableChildClick()
            if (isCancelBooking) {
                // A pending cancellation with no stored class id cannot be resent, so the list is
                // reloaded instead.
                if (!classId.isNullOrEmpty()) {
                    cancelBooking(classId!!)
                } else {
                    getDataFromBackend()
                }
            } else {
                getDataFromBackend()
            }
        } else {
            disableChildClick()
            showError(CustomVolley.ErrorMsg.NoConnectionError)
        }
    }
}
