/*
 * Shows the dashboard's "more" menu: profile, about, settings, support, workbook and logout rows,
 * plus the version, user name, profile picture and legal text chosen by region and trial status.
 * onActivityCreated wires every row to onClick and sets visibility from Session and SharedContext
 * flags. onClick sends most rows to DashboardActivity.navigation, while the support row and the
 * profile picture go through WebServices calls whose failures reach errorShown. One isClicked flag
 * acts as a tap lock shared by onClick, the network callbacks, the snackbar actions and onResume.
 * dswAuthorization turns four SharedContext flags into one of three workbook states, which both
 * dim the row and decide where a tap leads.
 */
package com.veldazo.ls.lib.features.dashboard.fragments

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.analytics.AnalyticsApplication
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.sdk.utils.NetworkUtil
import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.ls.lib.webServices.WebServices
import kotlinx.android.synthetic.main.fragment_more.*
import org.json.JSONObject

class MoreFragment : Fragment(), View.OnClickListener {

    /**
     * Tap lock: while true, onClick ignores every row. It is cleared by enableClick after a delay,
     * by the success and error callbacks of getProfileData, or by the action of an internet
     * snackbar.
     */
    var isClicked = false
    /**
     * Kept so onResume can read isShown and tie the lock to whether an error snackbar is still
     * visible.
     */
    private var snackBar: CustomSnackbar? = null
    /**
     * The one package name used for the installed check, for launching the app and for the store
     * link.
     */
    private var dswPackageName = "com.blinklearning.wallstreet"


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    /**
     * Runs after onCreateView, so the synthetic view accessors below resolve against the inflated
     * layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (requireActivity() as? DashboardActivity)?.isLoading(false)
        myProfile.setOnClickListener(this)
        about.setOnClickListener(this)
        settings.setOnClickListener(this)
        support.setOnClickListener(this)
        dsw.setOnClickListener(this)
        logOut.setOnClickListener(this)

        // Trial users take the else branch even in the China build, so they get the non-China
        // legal text and no support row. The trial block below only turns the ICP line back on for
        // them.
        if (Session.isAppChina && !SharedContext.isTrailUser) {
            supportIcon.visibility = View.VISIBLE
            support.visibility = View.VISIBLE
            supportLine.visibility = View.VISIBLE
            icpNumber.visibility = View.VISIBLE
            copyRight.text = getString(R.string.wse_hong_kong_limited_china)
            rightReserved.text = getString(R.string.all_rights_reserved_china)
        } else {
            support.visibility = View.GONE
            supportIcon.visibility = View.GONE
            supportLine.visibility = View.GONE
            icpNumber.visibility = View.GONE
            copyRight.text = getString(R.string.wse_hong_kong_limited)
            rightReserved.text = getString(R.string.all_rights_reserved)
        }

        val versionNumber = SharedContext.getVersionNumber()
        version.text = "Version $versionNumber"
        userName.text = SharedContext.userName
        // An empty image key uses the bundled placeholder and makes no network call. Otherwise the
        // loading indicator stays on until getImage's success callback, or errorShown, turns it
        // off.
        if (SharedContext.userImage == "") {
            userProfileImage.setImageResource(R.drawable.bg_profile_image_ls)
        } else {
            (requireActivity() as? DashboardActivity)?.isLoading(true)
            getImage()
        }

        // This runs after the region block and overrides its ICP choice. For example, a China
        // trial user ends with ICP visible, support hidden and the profile and workbook rows gone.
        if (SharedContext.isTrailUser) {
            dswIcon.visibility = View.GONE
            dsw.visibility = View.GONE
            dswLine.visibility = View.GONE
            myProfileIcon.visibility = View.GONE
            myProfile.visibility = View.GONE
            profileLine.visibility = View.GONE
            if (Session.isAppChina) {
                icpNumber.visibility = View.VISIBLE
            } else {
                icpNumber.visibility = View.GONE
            }
        }

        // Only the no-workbook state changes the UI here: the row text is dimmed with a partly
        // transparent colour. The row stays clickable.
        val res = dswAuthorization()
        val isNoWorkbook = res.third
        if (isNoWorkbook) {
            dswText.setTextColor(ColorStateList.valueOf(Color.parseColor("#40000000")))
        }
    }

    /**
     * Each branch checks and sets isClicked before acting, so a second tap that arrives before the
     * lock is released does nothing.
     */
    @Synchronized
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.myProfile -> {
                if (!isClicked) {
                    isClicked = true
                    (activity as? DashboardActivity)?.navigation("Profile")
                    enableClick()
                }
            }

            R.id.about -> {
                if (!isClicked) {
                    isClicked = true
                    (activity as? DashboardActivity)?.navigation("about")
                    enableClick()
                    AnalyticsApplication.sendFireBaseScreen(
                        requireActivity(),
                        "about_nma",
                        "MoreFragment"
                    )
                    AnalyticsApplication.sendFireBaseEvent(
                        requireActivity(),
                        "about_nma",
                        "MoreFragment"
                    )
                }
            }

            R.id.settings -> {
                if (!isClicked) {
                    isClicked = true
                    (activity as? DashboardActivity)?.navigation("settings")
                    enableClick()
                }
            }

            // The lock is released only on CANCEL. On YES the fragment navigates to Login and the
            // lock stays set.
            R.id.logOut -> {
                if (!isClicked) {
                    isClicked = true
                    HelperFunctions.showActionAlertDialog(
                        requireContext(),
                        "Log out",
                        "Are you sure you want to log out?", "YES", "CANCEL", {
                            AnalyticsApplication.sendFireBaseEvent(
                                requireActivity(),
                                "log_out",
                                "log_out"
                            )
                            logOutUser()
                        },
                        {
                            enableClick()
                        })
                }
            }

            R.id.dsw -> {
                if (!isClicked) {
                    isClicked = true

                    // The flags are computed again at tap time rather than reused from
                    // onActivityCreated, so they reflect the current SharedContext values.
                    val res = dswAuthorization()
                    val isWorkbook = res.first
                    val isDigitalStudentWorkbook = res.second
                    val isNoWorkbook = res.third

                    // The in-app workbook screen is loaded by class name with isLSDashboard=false.
                    // The dashboard activity is finished, so Back does not return here.
                    if (isWorkbook && !isDigitalStudentWorkbook) {
                        val openDSWPlugin =
                            Intent(context, Class.forName("com.veldazo.dsw.MyLibraryActivity"))
                        openDSWPlugin.putExtra("isLSDashboard", false)
                        startActivity(openDSWPlugin)
                        requireActivity().finish()
                    }

                    // If the separate app is missing, a market: URI asks a store app to show its
                    // listing.
                    if (!isWorkbook && isDigitalStudentWorkbook) {
                        if (HelperFunctions.isAppInstalled(dswPackageName, requireActivity())) {
                            HelperFunctions.launchApp(dswPackageName, requireActivity())
                        } else {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse("market://details?id=$dswPackageName")
                            startActivity(intent)
                        }
                    }

                    // The event is sent only when one of the two workbook flags is true, named
                    // "workbooks" or "digital_student_workbooks". A no-workbook user's tap only
                    // takes and releases the lock.
                    if (isWorkbook || isDigitalStudentWorkbook) {
                        AnalyticsApplication.sendFireBaseEvent(
                            requireActivity(),
                            if (isWorkbook) "workbooks" else {
                                if (isDigitalStudentWorkbook) "digital_student_workbooks" else "noworkbooks"
                            },
                            "dsw_redirection"
                        )
                    }

                    enableClick()
                }
            }

            // The lock is not released here: getProfileData's callbacks clear it once the request
            // ends.
            R.id.support -> {
                if (!isClicked) {
                    isClicked = true
                    (requireActivity() as? DashboardActivity)?.isLoading(true)
                    getProfileData()
                }
            }
        }
    }

    // Returns (workbook, digital student workbook, no workbook) access flags for the user
    private fun dswAuthorization(): Triple<Boolean, Boolean, Boolean> {
        val isWorkbook: Boolean
        val isDigitalStudentWorkbook: Boolean
        val isNoWorkbook: Boolean
        // Every path sets exactly one flag to true. Example: DSW enabled, student exists, new
        // workbook false, study started true gives the first branch, (true, false, false). Any mix
        // that fails the first two tests, such as new workbook true with DSW disabled, falls
        // through to no workbook.
        if (SharedContext.isDswEnabledUser && SharedContext.isStudentExistInNewDSW && (SharedContext.isNewDigitalWorkBook || SharedContext.isStudentHasStartedStudyInNewDSW)) {
            isWorkbook = true
            isDigitalStudentWorkbook = false
            isNoWorkbook = false
        } else if (!SharedContext.isNewDigitalWorkBook && SharedContext.isDswEnabledUser && !SharedContext.isStudentHasStartedStudyInNewDSW) {
            isWorkbook = false
            isDigitalStudentWorkbook = true
            isNoWorkbook = false
        } else if (!SharedContext.isNewDigitalWorkBook && !SharedContext.isDswEnabledUser && !SharedContext.isStudentHasStartedStudyInNewDSW) {
            isWorkbook = false
            isDigitalStudentWorkbook = false
            isNoWorkbook = true
        } else {
            isWorkbook = false
            isDigitalStudentWorkbook = false
            isNoWorkbook = true
        }
        return Triple(isWorkbook, isDigitalStudentWorkbook, isNoWorkbook)
    }

    /**
     * Handler() binds to the calling thread's looper, which here is the UI thread. Taps within the
     * 100 ms window are still ignored.
     */
    private fun enableClick() {
        Handler().postDelayed({
            isClicked = false
        }, 100)
    }

    /**
     * The cached image and the session are cleared before navigating to Login. For one specific
     * package name, three preference flags are also set to true afterwards.
     */
    private fun logOutUser() {
        WebServices.clearCacheImage()
        SharedContext.logoutUser()
        (activity as? DashboardActivity)?.navigation("Login")
        if (context?.packageName == "com.belronor.wallstreetenglish.nsechina.prodchina") {
            Session.preferences.isChinaApp(true)
            Session.preferences.updatePrivacyPolicyEnabledUser(true)
            Session.preferences.updateTrialScreenShown(true)
        }
    }

    /**
     * isAdded is checked both before the request and inside each callback, because the fragment
     * may be detached while the request is pending and requireActivity would then throw.
     */
    fun getProfileData() {
        if (isAdded) {
            WebServices.getProfile({ data ->
                if (isAdded) {
                    // JSON null for phone or email is stored as a Kotlin null, not read through
                    // getString.
                    Session.preferences.saveUserProfile(
                        if (data.get("mobileTelephone") == JSONObject.NULL) {
                            null
                        } else {
                            data.getString("mobileTelephone")
                        },
                        if (data.get("email") == JSONObject.NULL) {
                            null
                        } else {
                            data.getString("email")
                        }
                    )
                    (requireActivity() as? DashboardActivity)?.isLoading(false)
                    // Builds the support form URL from login, device type, browser=other and
                    // os=android. email and mobile are appended only when non-blank, and every
                    // user value is passed through Uri.encode. Example: a tablet user with a blank
                    // email and a mobile set gets
                    // "...&device=tablet&browser=other&os=android&mobile=<encoded>".
                    val intent = Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            "https://support.example/techsupportform/form?" +
                                    "login=" + Uri.encode(SharedContext.userNameID) +
                                    "&device=" + (if (Session.isTablet) "tablet" else "mobile") +
                                    "&browser=other" +
                                    "&os=android" +
                                    (if (SharedContext.email.isBlank()) "" else ("&email=" + Uri.encode(SharedContext.email))) +
                                    (if (SharedContext.mobile.isBlank()) "" else ("&mobile=" + Uri.encode(SharedContext.mobile)))
                        )
                    )
                    // The lock is cleared at once, and enableClick schedules a second clear 100 ms
                    // later.
                    isClicked = false
                    enableClick()
                    startActivity(intent)
                }
            }, { error ->
                if (isAdded) {
                    // On a connection error the lock is kept, and errorShown's internet snackbar
                    // releases it when its action runs. Any other error frees the rows after 100
                    // ms.
                    if (error.toString().contains("NoConnectionError")) {
                        isClicked = true
                    } else {
                        isClicked = false
                        enableClick()
                    }
                    Log.d("erroeprogf", error.toString())
                    errorShown(error, "profile")
                }
            })
        }
    }

    /**
     * Both callbacks also require view != null, because they touch userProfileImage through the
     * synthetic accessor, which needs the fragment's view.
     */
    fun getImage() {
        WebServices.getUserImage(
            requireContext(),
            SharedContext.userImage,
            { imageData ->
                if (isAdded && view != null) {
                    userProfileImage.setImageBitmap(imageData)
                    (requireActivity() as? DashboardActivity)?.isLoading(false)
                }
            },
            { error ->
                if (isAdded && view != null) {
                    errorShown(error, "image")
                }
            })
    }

    private fun openNonDSWDialog() {
        HelperFunctions.showNoActionIconAlertDialog(
            requireContext(), requireContext().resources.getDrawable(
                R.drawable.ic_non_dsw_alert_ls
            ), resources.getString(R.string.non_dsw_alert_heading),
            resources.getString(R.string.non_dsw_alert_msg), resources.getString(R.string.non_dsw_alert_ok)
        ) { }

    }


    /**
     * msg is a retry tag: "profile" retries getProfileData and "image" retries getImage. Any other
     * tag, as used from onResume, only releases the lock. Error kinds not listed here change
     * nothing, and the loading indicator stays as it is.
     */
    private fun errorShown(data: CustomVolley.ErrorMsg, msg: String) {
        when (data) {
            CustomVolley.ErrorMsg.NoConnectionError, CustomVolley.ErrorMsg.TimeoutError -> {
                val snackbarContainer = requireActivity().findViewById<ViewGroup>(R.id.rootDashboard)
                snackBar =
                    CustomSnackbar.make(
                        snackbarContainer,
                        CustomSnackbar.Type.INTERNET
                    ) {
                        isClicked = false
                        when (msg) {
                            "profile" -> getProfileData()
                            "image" -> getImage()
                        }
                    }
                // The rows stay locked while the snackbar is up. Its action clears the lock before
                // retrying.
                isClicked = true
                (requireActivity() as? DashboardActivity)?.isLoading(false)
                snackBar?.show()
            }

            CustomVolley.ErrorMsg.SyncError -> {
                (requireActivity() as? DashboardActivity)?.isLoading(false)
                // A sync failure for the picture silently falls back to the placeholder. For the
                // profile it shows an API snackbar whose retry calls getProfileData, and that
                // call's callbacks release the lock.
                if (msg == "image") {
                    userProfileImage.setImageResource(R.drawable.bg_profile_image_ls)
                } else {
                    val snackbarContainer = requireActivity().findViewById<ViewGroup>(R.id.rootDashboard)
                    snackBar = CustomSnackbar.make(snackbarContainer, CustomSnackbar.Type.API) { getProfileData() }
                    isClicked = true
                    snackBar?.show()
                }
            }

            else -> {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so returning offline shows the internet snackbar and locks the
        // rows.
        if (!NetworkUtil.getConnectivityStatus(requireContext())) {
            // The tag "test" matches neither retry branch, so this snackbar's action reloads
            // nothing; it only frees the rows again. The lock is set so no row can be opened
            // offline until then.
            errorShown(CustomVolley.ErrorMsg.NoConnectionError, "test")
            isClicked = true
        } else {
            // When online, the lock follows the last snackbar. One still on screen keeps the rows
            // locked, and a dismissed one frees them.
            snackBar?.let { isClicked = it.isShown }
        }
        // A "profile" deep link opens the profile only if the rows are not locked, using the same
        // lock-and-release steps as tapping the profile row.
        SharedContext.getDeeplinkEvent()?.let { deeplink ->
            if (deeplink == "profile" && !isClicked) {
                isClicked = true
                (activity as? DashboardActivity)?.navigation("Profile")
                enableClick()
            }
        }
    }

    companion object {
        /**
         * No arguments are passed. Everything the fragment shows is read from SharedContext and
         * Session when its view is set up.
         */
        fun newInstance() = MoreFragment()
    }
}
