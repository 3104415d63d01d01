/*
 * Renders the dashboard home screen from a ProgressViewModel that is shared with the hosting
 * DashboardActivity. Observers set up in onViewCreated drive the banner, class message, next-step
 * widget, progress bar, feedback prompt and loading overlays from the view model's LiveData. Taps
 * share one isClicked guard that blocks further taps until enableClick, a snackbar retry or a flow
 * callback clears it. onResume checks connectivity, requests banner data when none is loading, and
 * gives DashboardHomeData two refresh callbacks, paired with DashboardHomeData.onPause. The play
 * icon goes through a disclaimer check and web call before opening in-app purchase, and the
 * workbook icons mark the workbook completed before anything else happens.
 */
package com.veldazo.ls.lib.features.dashboard.fragments

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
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
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.dataCenter.DashboardHomeData
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.dashboard.viewModel.NextStepWidget
import com.veldazo.ls.lib.features.dashboard.viewModel.ProgressViewModel
import com.veldazo.ls.lib.features.dashboard.viewModel.WidgetView
import com.veldazo.ls.lib.features.events.BookingActivity
import com.veldazo.ls.lib.iap.IapIntegration
import com.veldazo.ls.lib.utils.CustomImageView
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.sdk.utils.NetworkUtil
import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.ls.lib.webServices.WebServices
import com.veldazo.sdk.utils.Swrve

/**
 * Keeps screen state only in the flags below; all content comes from the activity-scoped view
 * model, so it outlives view recreation.
 */
class HomeFragment : Fragment() {
    private val TAG = HomeFragment::class.java.simpleName
                /**
                 * Set by nextStepWidget: false for ENABLED_LOCK, true for other non-disabled
                 * widgets. descriptionView and workBookInfo read it to decide whether to replace
                 * the lock background and show workbook icons.
                 */
                private var widgetEnabled:Boolean = false
                /**
                 * Used by redirectDsw on the old-workbook path, to launch the app or to build the
                 * store URI when it isn't installed.
                 */
                private var dswPackageName: String = "com.blinklearning.wallstreet"
               /**
                * Set by playIconClicked and cleared only by the IAP completion callback or a
                * declined disclaimer. While true, further play taps are ignored and onResume skips
                * its refresh.
                */
               private var isNextClicked: Boolean = false
                /**
                 * True from the disclaimer dialog being shown until the disclaimer is declined or
                 * confirmed by the server. onResume skips its refresh while it is set.
                 */
                private var isDisclaimerCalled: Boolean = false
                /**
                 * Assigned in onViewCreated. Every later lifecycle method and click handler relies
                 * on that having run first.
                 */
                lateinit var viewModel: ProgressViewModel
                /**
                 * Holds the last error snackbar shown. onResume reads isShown to keep taps blocked
                 * while it is on screen.
                 */
                private var snackBar: CustomSnackbar? = null
                /**
                 * Tap guard shared by every clickable view here. A handler runs only if it is
                 * false, and sets it at once so a second tap is dropped.
                 */
                var isClicked: Boolean = false

    companion object {
        /**
         * Takes no arguments, so no Bundle is attached.
         */
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dashboard_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so this fragment and any other user of the same activity's
        // provider get the same instance.
        viewModel = ViewModelProviders.of(requireActivity()).get(ProgressViewModel::class.java)
        // Observers are registered before the one-shot IAP check below, so loading flags set by
        // that flow reach the activity.
        homePageInfo()
       // openIap is a one-shot request from the activity. It is reset before the flow starts, so a
       // later view creation does not reopen it.
       if(context is DashboardActivity){
           if((context as DashboardActivity).openIap==true){
               (context as DashboardActivity).openIap=false
               playIconClicked()
           }
       }
        requireView().findViewById<ImageView>(R.id.playIcon).setOnClickListener {
         playIconClicked()
        }
        requireView().findViewById<ImageView>(R.id.workbookPlayIcon).setOnClickListener {
            // Shows the white overlay and marks the workbook completed. Only on success does it
            // redirect and hide the overlay; redirectDsw releases the guard. On failure
            // completedWorkBook shows a retry snackbar, and isClicked stays true.
            if( !isClicked) {
                isClicked = true
                viewModel.loadingWhite.value = true
                completedWorkBook {
                    redirectDsw()
                    viewModel.loadingWhite.value = false
                }
            }
           }
        // Navigation is synchronous here, so the guard is released 100 ms later via enableClick.
        requireView().findViewById<TextView>(R.id.checkNow).setOnClickListener {
            if( !isClicked) {
            isClicked = true
            (requireActivity() as DashboardActivity).navigateToEvents()
            enableClick()
        }
        }
        // Marks the workbook completed without redirecting. The guard is released only on success.
        requireView().findViewById<ImageView>(R.id.nextIcon).setOnClickListener {
            if ( !isClicked) {
                isClicked = true
                completedWorkBook { enableClick() }
            }
        }
        // Opens BookingActivity with the int extra "fragment" set to 0.
        requireView().findViewById<TextView>(R.id.dashboardHeadBook).setOnClickListener {
            if( !isClicked) {
                isClicked = true
                val intent = Intent(requireContext(), BookingActivity::class.java)
                intent.putExtra("fragment", 0)
                startActivity(intent)
                enableClick()
            }
        }
    }

     /**
      * Both flags must be clear. isNextClicked stays set across the whole disclaimer and IAP flow,
      * not just for the 100 ms guard.
      */
     private fun playIconClicked(){
        if (!isNextClicked && !isClicked) {
           viewModel.loadingWhite.value=true
            isClicked = true
            isNextClicked = true
            openEnglishAnyTime()
        }
    }

    private fun enableClick(){
        // Handler() uses the calling thread's looper, the main thread for click handlers. The 100
        // ms delay swallows a double tap before re-enabling clicks.
        Handler().postDelayed({isClicked = false},100)
    }

    // refresh banner and event data
    override fun onResume() {
        super.onResume()
                // Sends screen and event analytics on every resume, including a return from
                // another activity.
                Swrve.event("home")
        AnalyticsApplication.sendFireBaseScreen(requireActivity(), "dashboard", "HomeFragment")
        AnalyticsApplication.sendFireBaseEvent(requireActivity(), "dashboard", "HomeFragment")

        // A visible snackbar keeps taps blocked until its retry runs. Otherwise isClicked follows
        // connectivity: offline blocks taps and posts NoConnectionError, which the errorShown
        // observer turns into an internet snackbar. Online clears any guard left set before
        // pausing.
        if (snackBar!=null && snackBar!!.isShown) {
            isClicked = true
        } else {
            isClicked = !(NetworkUtil.getConnectivityStatus(requireContext()))
            if( !(NetworkUtil.getConnectivityStatus(requireContext()))){
                viewModel.errorShown.value= CustomVolley.ErrorMsg.NoConnectionError
            }
        }

           // Skipped while the disclaimer or IAP flow is in progress, so returning from it does
           // not trigger a reload.
           if (!isDisclaimerCalled && !isNextClicked) {
               // Requests banner data only when the view model reports false for isDataLoading, so
               // requests do not overlap.
               if (viewModel.isDataLoading() == false) {
                   viewModel.bannerData()
               }
               // When the current events data carries a message, DashboardHomeData.extendTime is
               // called.
               if (viewModel.eventsData.value != null && viewModel.eventsData.value != null) {
                   val s = (viewModel.eventsData.value !!.msg) ?: null
                   if (s != null) {
                       DashboardHomeData.extendTime()
                   }
               }
               // The first callback re-requests banner data under the same loading check. The
               // second clears eventsData, which hides the class widgets through the eventsData
               // observer. The exception is a message containing "has started": for example "Class
               // has started" keeps the data and the widget stays visible.
               DashboardHomeData.onResume({
                                              if (viewModel.isDataLoading() == false) {
                                                  viewModel.bannerData()
                                              }
                                          },{
                                              if (viewModel.eventsData.value != null) {
                                                  val s = viewModel.eventsData.value !!.msg
                                                  if (s != null) {
                                                      if (s.contains("has started")) {
                                                          // Returns from this lambda only, leaving eventsData
                                                          // unchanged.
                                                          return@onResume
                                                      }
                                                  }
                                              }
                                              viewModel.eventsData.value = null
                                          })
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the DashboardHomeData.onResume registration in onResume.
        DashboardHomeData.onPause()
    }

    // Dashboard home screen data
     private fun homePageInfo() {
        // Each change of the main loading flag is forwarded to the activity and then re-runs
        // deep-link handling. A pending deep link is therefore acted on once loading state is
        // known.
        viewModel.loading.observe(viewLifecycleOwner, {
            (activity as DashboardActivity?)?.isLoading(it)
            checkDeeplinking()
        })
        viewModel.loadingWhite.observe(viewLifecycleOwner, {
            (activity as DashboardActivity?)?.isLoadingWhite(it)
        })
        // SyncError gets an API snackbar; NoConnectionError and TimeoutError get an internet one.
        // Each hides the main loader and blocks taps, and its retry refetches banner data and
        // releases the guard. Any other value, including null, is only logged.
        viewModel.errorShown.observe(viewLifecycleOwner, {
            when (it) {
                CustomVolley.ErrorMsg.SyncError -> {
                    snackBar = CustomSnackbar.make(requireActivity().findViewById(R.id.rootDashboard), CustomSnackbar.Type.API) {
                        viewModel.bannerData()
                        isClicked = false
                    }
                    viewModel.loading.value = false
                    isClicked = true
                    snackBar?.show()
                }

                CustomVolley.ErrorMsg.NoConnectionError,
                CustomVolley.ErrorMsg.TimeoutError -> {
                    snackBar = CustomSnackbar.make(requireActivity().findViewById(R.id.rootDashboard), CustomSnackbar.Type.INTERNET) {
                        viewModel.bannerData()
                        isClicked = false
                    }
                    viewModel.loading.value = false
                    isClicked = true
                    snackBar?.show()
                }

                else -> {
                    Log.e(TAG, "unknownError")
                }
            }

        })
        // Registers the banner observer, which also unhides the root layout and picks the trial or
        // regular widgets.
        updateBannerInfo()
        // A null value, as set by the DashboardHomeData refresh callback, hides both class
        // containers. Otherwise it shows them with the message text.
        viewModel.eventsData.observe(viewLifecycleOwner, { it ->
            if (it==null) {
                requireView().findViewById<LinearLayout>(R.id.classMsgContainer).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.classWidget).visibility = View.GONE
            }else{
                requireView().findViewById<LinearLayout>(R.id.classMsgContainer).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.classWidget).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.classMsg).text = it.msg
            }
        })
        viewModel.nextStepInfo.observe(viewLifecycleOwner, { it->
            nextStepWidget(it)
        })
        viewModel.feedback.observe(viewLifecycleOwner, {
          // A feedback dialog appears only for a non-null value whose isValue() is true.
          if (viewModel.feedback.value != null && it.isValue()) {
              showFeedback(it.name, it.staffName, it.id)
          }
        })
       // An enabled value fills level, unit and percent; percent must be non-null because of the
       // !! below. For example percent 40 gives the text "40%" and bar progress 40. A disabled
       // value swaps in the objectiveReach layout.
       viewModel.progressBar.observe(viewLifecycleOwner, {
            if (it.isEnabled()) {
                requireView().findViewById<TextView>(R.id.levelInfo).text = "${getString(R.string.level)} ${it.level}"
                requireView().findViewById<TextView>(R.id.unitName).text = "${getString(R.string.unit)} ${it.unit}"
                requireView().findViewById<TextView>(R.id.unitPercent).text = "${it.percent}%"
                requireView().findViewById<ProgressBar>(R.id.progressBar).progress = it.percent!!
                requireView().findViewById<LinearLayout>(R.id.progressInfo).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.objectiveReach).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.progressInfo).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.objectiveReach).visibility = View.VISIBLE

            }
        })
    }
    /**
     * Reads the pending deep-link event from SharedContext. Only "dashboard" and "practice" are
     * cleared here; "englishAnytime" is cleared in the banner observer for non-trial users. Values
     * not listed are ignored.
     */
    private fun checkDeeplinking() {
        val activity: DashboardActivity = (requireActivity() as DashboardActivity)
        val deepLinkEvent=SharedContext.getDeeplinkEvent()

        if (deepLinkEvent != null) {
            when (deepLinkEvent) {

                "englishAnytime" -> playIconClicked()

                "booking" ->

                    activity.navigateToEvents()

                "dashboard","practice"->SharedContext.setDeeplinkEvent(null)

                "gradeBook" -> activity.navigateToGradebook()

             "profile"->activity.navigateToProfile()

            }

        }

    }

    // Banner data in Dashboard
    private fun updateBannerInfo() {
        // The first banner emission unhides the whole home layout. A booking banner swaps the text
        // header for the encounter message layout.
        viewModel.bannerMsg.observe(viewLifecycleOwner, { it ->

            requireView().findViewById<ConstraintLayout>(R.id.homeFragment).visibility = View.VISIBLE

            if (it.isBooking()) {      //  booking message
                requireView().findViewById<TextView>(R.id.dashboardHead).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.encounterMsg).visibility = View.VISIBLE
            } else {        //  banner message
                requireView().findViewById<TextView>(R.id.dashboardHead).text = it.msg
                requireView().findViewById<TextView>(R.id.dashboardHead).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.encounterMsg).visibility= View.GONE
            }

            // Trial users whose trial expired, or whose course ended, see only the expired widget.
            // Otherwise the header is replaced by an HTML trial notice with the end date in bold,
            // shown even if the booking branch hid the header.
            if (SharedContext.isTrailUser()) {
                if (SharedContext.isTrailExpired() || viewModel.isCourseEnded()) {
                    requireView().findViewById<LinearLayout>(R.id.expiredWidget).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.baseWidget).visibility=View.GONE
                    requireView().findViewById<LinearLayout>(R.id.progressBase).visibility=View.GONE
                }
                else{
                    val dataMsg:String = SharedContext.getUserName()+",<br>Your trial ends on <b>"+SharedContext.getEndDate()+"</b><br>"+"Contact your center today!"
                    // The two-argument Html.fromHtml exists only from API 24 (N). Older devices
                    // use the one-argument form.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                        requireView().findViewById<TextView>(R.id.dashboardHead).text = Html.fromHtml(dataMsg,Html.FROM_HTML_MODE_LEGACY)
                    }else
                    {
                        requireView().findViewById<TextView>(R.id.dashboardHead).text = Html.fromHtml(dataMsg)
                    }
                    requireView().findViewById<LinearLayout>(R.id.expiredWidget).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.baseWidget).visibility=View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.progressBase).visibility=View.VISIBLE
                    }
            }
            else {
                requireView().findViewById<LinearLayout>(R.id.expiredWidget).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.baseWidget).visibility=View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.progressBase).visibility=View.VISIBLE

                // For non-trial users, a pending "englishAnytime" deep link is cleared before
                // loading is set to true. The loading observer's checkDeeplinking therefore finds
                // nothing to act on.
                if(SharedContext.getDeeplinkEvent() == "englishAnytime"){
                    SharedContext.setDeeplinkEvent(null)
                    viewModel.loading.value=true
                }
            }
        })
    }

    // Next Course widget
    private fun nextStepWidget(it: NextStepWidget) {
        // DISABLED shows either the membership widget or the locked widget. Other states fill the
        // texts, then lock (ENABLED_LOCK) or unlock the widget before descriptionView applies
        // type-specific details. widgetEnabled changes only in this branch.
        if (it.widget == WidgetView.DISABLED) {
            if (it.isMembershipStudent()) {
                setWidgetImage(R.drawable.bg_membership_widget)
                requireView().findViewById<LinearLayout>(R.id.membershipWidget).visibility = View.VISIBLE
            } else {
                disabledWidget(true)
               requireView().findViewById<LinearLayout>(R.id.widgetDetails).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.widgetDetails).visibility = View.VISIBLE
            // lessonHeading starts as the raw type. descriptionView overwrites it for Activity,
            // Quiz and digital workbooks.
            requireView().findViewById<TextView>(R.id.nextStepInfo).text = it.nextInfo
            requireView().findViewById<TextView>(R.id.lessonHeading).text = it.type
            if (it.widget == WidgetView.ENABLED_LOCK) {
                disabledWidget(true)
                widgetEnabled = false
            } else {
                disabledWidget(false)
                widgetEnabled = true
            }
            descriptionView(it)
        }
    }

    private fun descriptionView(it: NextStepWidget) {
        // Matches the exact type string. An unmatched type keeps the texts set in nextStepWidget.
        // Type backgrounds replace the lock background only when widgetEnabled is true.
        when (it.type) {
            "Activity", "Quiz" -> {
                requireView().findViewById<TextView>(R.id.lessonHeading).text =
                    "Lesson ${it.lesson}"
                requireView().findViewById<TextView>(R.id.levelUnitNumber).text =
                    "Unit ${it.unit}, Level ${it.level}"
                    if (widgetEnabled )
                        setWidgetImage(R.drawable.bg_with_book_img)
                // Hides workbook icons that an earlier Workbook step may have made visible, since
                // the observer re-runs this on each next-step update.
                disableWorkbook()
            }

            "Workbook" -> workBookInfo(it)


            "Checkpoint" -> {
                    requireView().findViewById<TextView>(R.id.levelUnitNumber).text =
                    "Level ${it.level}"
                requireView().findViewById<TextView>(R.id.nextStepInfo).text =
                    "Checkpoint"
                if (widgetEnabled )
                    setWidgetImage(R.drawable.bg_checkpoint)
                disableWorkbook()
            }

            "Remediation" -> {
                requireView().findViewById<TextView>(R.id.levelUnitNumber).text =
                    "Level ${it.level}"
                requireView().findViewById<TextView>(R.id.nextStepInfo).text =
                    "Checkpoint Remediation"
                if(widgetEnabled )
                    setWidgetImage(R.drawable.bg_remediation)
                disableWorkbook()
            }

            "Encounter" -> {
                    // Hides the play icon even when the widget is unlocked, since this step has
                    // nothing to launch from the app.
                    requireView().findViewById<ImageView>(R.id.playIcon).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.nextStepInfo).text =
                    "Visit Your Learning Center"
                requireView().findViewById<TextView>(R.id.levelUnitNumber).text =
                    "Unit ${it.unit}, Level ${it.level}"
                if (widgetEnabled )
                    setWidgetImage(R.drawable.bg_encounter)
                disableWorkbook()
            }
        }
    }

    // WorkBook widget in Dashboard
    private fun workBookInfo(it: NextStepWidget) {
        // A digital workbook offers workbookPlayIcon, which completes and then redirects. A
        // non-digital one offers nextIcon, which only completes. Both hide the play icon, and each
        // icon is made visible only when widgetEnabled is true.
        if (it.isDigital()) {
            requireView().findViewById<TextView>(R.id.lessonHeading).text =
                "Digital Book"
            requireView().findViewById<TextView>(R.id.levelUnitNumber).text =
                "Unit ${it.unit}, Level ${it.level}"
            requireView().findViewById<ImageView>(R.id.playIcon).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.nextIcon).visibility = View.GONE
            if (widgetEnabled ) {
                setWidgetImage(R.drawable.bg_digital_workbook)
                requireView().findViewById<ImageView>(R.id.workbookPlayIcon).visibility =
                    View.VISIBLE
            }
        } else {
            requireView().findViewById<TextView>(R.id.levelUnitNumber).text =
                "Unit ${it.unit}, Level ${it.level}"
            requireView().findViewById<ImageView>(R.id.playIcon).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.workbookPlayIcon).visibility = View.GONE
            if (widgetEnabled ) {
                setWidgetImage(R.drawable.bg_nondigital_workbook)
                requireView().findViewById<ImageView>(R.id.nextIcon).visibility = View.VISIBLE
            }
        }
    }

    private fun disableWorkbook() {
        requireView().findViewById<ImageView>(R.id.workbookPlayIcon).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.nextIcon).visibility = View.GONE
    }

    /**
     * true sets the lock background, swaps the play icon for the lock icon and disables the three
     * texts. false reverses the icons and texts but leaves the background to the caller.
     */
    private fun disabledWidget(it: Boolean) {
        if (it) {
            setWidgetImage(R.drawable.bg_widget_lock)
            requireView().findViewById<ImageView>(R.id.playIcon).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.lockIcon).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.lessonHeading).isEnabled = false
            requireView().findViewById<TextView>(R.id.levelUnitNumber).isEnabled = false
            requireView().findViewById<TextView>(R.id.nextStepInfo).isEnabled = false
        } else {
            requireView().findViewById<ImageView>(R.id.lockIcon).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.playIcon).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.lessonHeading).isEnabled = true
            requireView().findViewById<TextView>(R.id.levelUnitNumber).isEnabled = true
            requireView().findViewById<TextView>(R.id.nextStepInfo).isEnabled = true
        }
    }

    private fun setWidgetImage(image: Int) {
        val widgetImage = requireView().findViewById<CustomImageView>(R.id.widgetImage)
        // The view is set to software rendering each time before its image resource is changed.
        widgetImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        widgetImage.setImageResource(image)
    }

    // Marks the workbook as completed, shows a retry snackbar on failure
    private fun completedWorkBook(completion: () -> Unit) {
        // The completion runs only on success. The error lambda receives the error message:
        // SyncError maps to an API snackbar and anything else to an internet one. Retrying calls
        // this method again with the same completion, and isClicked stays set until it succeeds.
        viewModel.completedWorkbook(completion) {
            viewModel.loadingWhite.value = false
            snackBar = CustomSnackbar.make(
                requireActivity().findViewById(R.id.rootDashboard), if (CustomVolley.ErrorMsg.SyncError == it) CustomSnackbar.Type.API else CustomSnackbar.Type.INTERNET
            ) {
                completedWorkBook(completion)
            }
            snackBar?.show()
        }
    }

    // Feedback alert
     private fun feedbackInfo(){
        // Asks for feedback data again. If the new value passes isValue(), the feedback observer
        // opens another rating dialog.
        viewModel.feedbackData()
     }

    // Feedback Dialog
    private fun showFeedback(name: String, staffName: String,id: String) {

        // The title is HTML with the name and staff name in bold. The first callback submits the
        // rating taken from its argument, converted to Int. The third callback rejects the
        // feedback instead.
        HelperFunctions.showDialog(
            requireContext(),
            R.layout.rate_layout,
            "Rate your <b>" + name + "</b> with <b>" + staffName + "</b>",
            resources.getString(R.string.submit_feedback),
            resources.getString(R.string.al_cancel),
            {
                // Shows the main loader. The success path of ratingSubmit turns it off.
                viewModel.loading.value =true
                ratingSubmit(it.rating.toInt(),id)

            },
             {}, {
                ratingCancel(id)
            }
        )
    }

    private fun ratingSubmit(rating: Int,id: String) {

        // Sends the rating as a string. On success the loader goes off and a confirmation dialog
        // appears, whose second callback refetches feedback. On failure an error dialog's second
        // callback resubmits the same rating and id.
        WebServices.updateFeedback(
            id,
            rating.toString(),
            {
                viewModel.loading.value =false
                HelperFunctions.showDialog(
                    requireContext(),
                    R.layout.feedback_meesage,
                    "",
                    resources.getString(R.string.close_feedback),
                    "",
                    {},
                    { feedbackInfo() },
                    {}
                )
            },
            {
                HelperFunctions.showDialog(
                    requireContext(),
                    R.layout.feedback_error_message,
                    "",
                    resources.getString(R.string.close_feedback),
                    "",
                    {},
                    { ratingSubmit(rating, id) },
                    {}
                )
            }
        )
    }

        /**
         * Rejects the feedback behind the main loader. Success hides the loader and refetches
         * feedback; failure shows an error dialog whose second callback retries with the same id.
         */
        private fun ratingCancel(id: String){
        viewModel.loading.value =true
        WebServices.rejectFeedback(
            id,
            {
                viewModel.loading.value =false
                feedbackInfo()
            },
            {
                HelperFunctions.showDialog(
                    requireContext(),
                    R.layout.feedback_error_message,
                    "",
                    resources.getString(R.string.close_feedback),
                    "",
                    {},
                    { ratingCancel(id) },
                    {}
                )
            }
        )
    }

    // on Open workbook Button click in Dashboard
    private fun redirectDsw() {
        // The two targets exclude each other: new needs a new workbook or study started in the new
        // one, and old needs neither. For example, a DSW-enabled user with no new workbook and no
        // study started goes to the old app. If neither applies, nothing is launched.
        val enableDsw = SharedContext.isDswEnabledUser()
        val isNewDigitalWorkBook = SharedContext.isNewDigitalWorkBook()
        val redirectNewDsw =enableDsw && SharedContext.isStudentExistInNewDSW() && (isNewDigitalWorkBook || SharedContext.isStudentHasStartedStudyInNewDSW())
        val redirectOldDsw = !isNewDigitalWorkBook && enableDsw && !SharedContext.isStudentHasStartedStudyInNewDSW()

        if (redirectNewDsw) {
            // The activity is resolved by name at runtime, so Class.forName throws
            // ClassNotFoundException if it isn't packaged. The dashboard activity is finished
            // after starting it.
            val intent = Intent(context, Class.forName("com.veldazo.dsw.MyLibraryActivity"))
            intent.putExtra("isLSDashboard",true)
            startActivity(intent)
            requireActivity().finish()

        } else if (redirectOldDsw) {
            // Launches the installed app if there is one, otherwise opens its store listing
            // through a market: URI.
            if (HelperFunctions.isAppInstalled(dswPackageName, requireActivity())) {
                HelperFunctions.launchApp(dswPackageName, requireActivity())
            } else {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=$dswPackageName")
                startActivity(intent)
            }
        }
        if (redirectNewDsw || redirectOldDsw) {
            // The event name records which workbook target was opened.
            AnalyticsApplication.sendFireBaseEvent(requireActivity(), when {
                redirectNewDsw -> {      "workbooks"             }
                redirectOldDsw -> {       "digital_student_workbooks"           }
                else -> {"noworkbooks"           }
            }, "dsw_redirection")
        }
        // Releases the tap guard whether or not a redirect happened.
        enableClick()
    }

    // IAP Integration
     private fun openEnglishAnyTime() {
        // With the disclaimer already confirmed, IAP opens directly. The error callback shows a
        // snackbar whose retry calls this method again; the second callback clears both tap flags.
        // Without confirmation, the disclaimer dialog is shown first and onResume refreshes are
        // blocked meanwhile.
        if(viewModel.isDisclaimerConfirmed()) {
            IapIntegration.openEnglishAnyTime(
                requireActivity(),
                {
                    snackBar = CustomSnackbar.make(
                        requireActivity().findViewById(R.id.rootDashboard), if (it == CustomVolley.ErrorMsg.SyncError) CustomSnackbar.Type.API else CustomSnackbar.Type.INTERNET
                    ) {
                        openEnglishAnyTime()
                    }
                    snackBar?.show()
                },
                {
                    isNextClicked = false
                    isClicked = false
                }
            )
        }
        else{
            isDisclaimerCalled=true
            HelperFunctions.showDisclaimerAlertDialog(requireContext(),
                                                      {
                                                          disclaimerCall()
                },
                                                      {
                                                          // Declining ends the whole flow: all flags are
                                                          // cleared and the white overlay hidden, so play can
                                                          // be tapped again.
                                                          isDisclaimerCalled=false
                    isNextClicked=false
                    isClicked=false
                    viewModel.loadingWhite.value = false
                })
        }
    }

     /**
      * Sends the user and course ids. On success the disclaimer is stored as confirmed and
      * openEnglishAnyTime is re-entered, now taking its IAP branch. On failure a snackbar retry
      * repeats this call.
      */
     private fun disclaimerCall() {
        viewModel.loadingWhite.value=true
        WebServices.getDisclaimer(SharedContext.getUserId(),viewModel.getCourseId(),
            {
                isDisclaimerCalled=false
                viewModel.setDisclaimerConfirmed(true)
                openEnglishAnyTime()

            },
            {
                snackBar = CustomSnackbar.make(
                    requireActivity().findViewById(R.id.rootDashboard),if (it == CustomVolley.ErrorMsg.SyncError) CustomSnackbar.Type.API else CustomSnackbar.Type.INTERNET
                ) {
                    disclaimerCall()
                }
                snackBar?.show()
            }
        )

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the view-bound observers as the view is torn down. The next onViewCreated
        // registers fresh ones on the new view lifecycle.
        viewModel.bannerMsg.removeObservers(viewLifecycleOwner)
        viewModel.nextStepInfo.removeObservers(viewLifecycleOwner)
        viewModel.eventsData.removeObservers(viewLifecycleOwner)
        viewModel.loading.removeObservers(viewLifecycleOwner)
        viewModel.loadingWhite.removeObservers(viewLifecycleOwner)
        viewModel.errorShown.removeObservers(viewLifecycleOwner)
        viewModel.feedback.removeObservers(viewLifecycleOwner)
    }
}
