/*
 * Runs a two-tab profile screen: onCreate shows the loading view and adds the "About" fragment,
 * then profileAbout asks ProfileViewModel for profile data. When the profile arrives, the name is
 * shown and the avatar is either a placeholder or a Volley download; after that, profileMyProgress
 * fetches progress data, passes it to ProgressViewModel and reveals the page. Network failures in
 * either step show a retry snackbar that repeats only the step that failed. The isClicked flag is
 * shared by the back button, the edit dialog and the error paths, so that only one of these
 * actions runs at a time.
 */
package com.veldazo.ls.lib.features.profile

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.android.volley.Request
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.application.APIConfig
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.features.dashboard.viewModel.ProgressViewModel
import com.veldazo.ls.lib.features.profile.fragments.MyProfile
import com.veldazo.ls.lib.features.profile.fragments.MyProgressFragment
import com.veldazo.ls.lib.features.profile.viewModel.ProfileViewModel
import com.veldazo.ls.lib.utils.CustomRoundImage
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.utils.Swrve
import com.veldazo.sdk.volley.VolleySingleton

class ProfileActivity : AppCompatActivity() {

    var fragment: Fragment? = null
    internal lateinit var viewModel: ProfileViewModel
    private lateinit var progressViewModel: ProgressViewModel
    /**
     * True blocks the edit dialog and further back taps; set by back, the open dialog and an error
     * snackbar, cleared when the dialog closes or progress data loads.
     */
    private var isClicked = false
    private var snackBar: CustomSnackbar? = null
    // Set while Back re-selects the tab of the fragment it brought back, so no new one is loaded.
    private var syncingTab = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile)
        HelperFunctions.setOrientation(this)
        Swrve.event("profile.view")

        // edit profile icon
        val animIcon: ImageView = findViewById(R.id.profileImageEdit)
        animIcon.setOnClickListener {
            // editAlert checks the flag again and sets it itself, so the dialog cannot open twice.
            if (!isClicked) {
                // redirection alert
                editAlert()
            }

        }
        // default fragment
        loadFragment(MyProfile.newInstance())

        // onclick for tab navigation
        val tab: TabLayout = findViewById(R.id.tabLayout)

        tab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (syncingTab) return
                // Only the exact description "About" loads MyProfile; any other value, null
                // included, loads the progress fragment.
                if (tab?.contentDescription == "About") {
                    loadFragment(MyProfile.newInstance())
                } else {
                    loadFragment(MyProgressFragment.newInstance())
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

        })

        val back: ImageView = findViewById(R.id.profileBack)

        back.setOnClickListener {
            // Set before finish so repeated taps during the exit don't call finish again.
            if (!isClicked) {
                isClicked = true
                this.finish()
            }
        }

        // Loading state
        isLoading(true)

        // view model
        viewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        progressViewModel = ViewModelProviders.of(this).get(ProgressViewModel::class.java)

        // Must follow the view model assignments, because profileAbout and profileMyProgress use
        // both lateinit properties.
        profileAbout()
    }

    private fun profileAbout() {
        viewModel.getProfileData()
        viewModel.errorShown.observe(this, Observer {
            errorShown(it, "Profile")
        })
        viewModel.profilePicture.observe(this, { about ->
            val nameProfile: TextView = findViewById(R.id.userName)
            nameProfile.text = about.name
            // The placeholder is used when the image field holds the text "null"; progress is then
            // loaded at once, because there is nothing to download.
            if (about.userImage == "null") {
                val profileImage: CustomRoundImage = findViewById(R.id.profileImage)
                profileImage.setImageResource(R.drawable.bg_profile_image_ls)
                profileMyProgress()
            } else {
                about.userImage?.let { profileImage(it) }
            }
        })

    }


    fun profileMyProgress() {
        MyProgressServices.getProgressData({
            // With no hierarchy data, only registration and level info are used to compute the
            // reached level; otherwise the full percentage is computed from hierarchy, bookmarks,
            // registration and level.
            if (it.userHierarchyData == null) {
                progressViewModel.objectiveReachedLevel(it.registration, it.userLevelInfo)
            } else {
                progressViewModel.totalLevelPercent(
                    it.userHierarchyData,
                    it.bookmarks,
                    it.registration,
                    it.userLevelInfo
                )
            }
            // Reveals the page and re-enables the edit icon, including after a retried error.
            isLoading(false)
            isClicked = false
        }, {
            // Tagged "Progress" so the snackbar's retry calls profileMyProgress, not
            // getProfileData.
            errorShown(it, "Progress")
        })
    }

    /**
     * Maps the request error to a snackbar style: SyncError gets the API type, timeout and
     * no-connection errors get the INTERNET type, and other errors are ignored. The retry action
     * shows the loading view again and repeats the request named by msg: "Profile" refetches
     * profile data, and any other text reruns the progress load.
     */
    private fun errorShown(data: CustomVolley.ErrorMsg, msg: String) {

        when (data) {
            CustomVolley.ErrorMsg.SyncError -> {
                val snackbar = CustomSnackbar.make(
                    findViewById<View>(R.id.rootProfile) as ViewGroup,
                    CustomSnackbar.Type.API,
                    {
                        if (msg == "Profile") {
                            isLoading(true)
                            viewModel.getProfileData()
                        } else {
                            isLoading(true)
                            profileMyProgress()
                        }

                    })
                // Kept so onResume can tell whether the error is still showing.
                snackBar = snackbar
                snackbar?.show()
                // Blocks the edit dialog while the error stands, and the loading view is dropped
                // so the snackbar shows over the page.
                isClicked = true
                isLoading(false)

            }
            CustomVolley.ErrorMsg.TimeoutError, CustomVolley.ErrorMsg.NoConnectionError -> {
                val snackbar = CustomSnackbar.make(
                    findViewById<View>(R.id.rootProfile) as ViewGroup,
                    CustomSnackbar.Type.INTERNET,
                    {
                        if (msg == "Profile") {
                            isLoading(true)
                            viewModel.getProfileData()
                        } else {
                            isLoading(true)
                            profileMyProgress()
                        }

                    })
                snackBar = snackbar
                snackbar?.show()
                isClicked = true
                isLoading(false)
            }
            else -> Unit
        }

    }


    /**
     * Switches between the two views: true shows only the loading view, and false shows only the
     * main page.
     */
    fun isLoading(loading: Boolean) {
        if (!loading) {
            val myProfileMain: ConstraintLayout = findViewById(R.id.myProfilePage)
            val profileLoading: LinearLayout = findViewById(R.id.profileLoading)
            profileLoading.visibility = View.GONE
            myProfileMain.visibility = View.VISIBLE
        } else {
            val myProfileMain: ConstraintLayout = findViewById(R.id.myProfilePage)
            val profileLoading: LinearLayout = findViewById(R.id.profileLoading)
            profileLoading.visibility = View.VISIBLE
            myProfileMain.visibility = View.GONE
        }
    }

    private fun profileImage(url: String) {

        // Downloads the avatar as raw bytes; success and failure both go on to the progress load,
        // so a broken image never stops the page from loading.
        val request = DownloadTask.InputStreamVolleyRequest(
            Request.Method.GET,
            url,
            {
                val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
                val profileImage: CustomRoundImage = findViewById(R.id.profileImage)
                profileImage.setImageBitmap(bitmap)
                profileMyProgress()

            },
            {

                Log.d("errorImage", "error")
                profileMyProgress()

            }
        )

        // Queued under the SDK's shared tag, so the request can be cancelled together with the
        // other requests under that tag.
        VolleySingleton.instance.addToRequestQueue(request, com.veldazo.sdk.utils.HelperFunctions.tag)

    }

    override fun onBackPressed() {
        // Pops the back stack if it holds an entry; with none left, the activity finishes.
        super.onBackPressed()
        // Back pops the previous tab's fragment: the tab indicator follows it.
        fragment = supportFragmentManager.findFragmentById(R.id.profileFragment)
        // Without this, selecting the tab would run onTabSelected, which would replace the
        // fragment and push a new back stack entry, so Back could never unwind.
        syncingTab = true
        // Index 0 is taken as the About tab and index 1 as the progress tab.
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(if (fragment is MyProfile) 0 else 1)?.select()
        syncingTab = false
    }

    /**
     * Asks the user to confirm before sending them to the website; isClicked stays true while the
     * dialog is open and is cleared by every exit: the positive button, the negative button and
     * cancel.
     */
    fun editAlert() {

        if (!isClicked) {
            isClicked = true
            // alert dialog

            val materialAlertDialogBuilder =
                MaterialAlertDialogBuilder(this, R.style.ProfileAlert)

            materialAlertDialogBuilder.setMessage(
                Html.fromHtml(
                    "Please use our <b> Web version</b>  to edit your personal information"
                )
            )

            // below line is used to set
            // positive button for our dialog box.
            materialAlertDialogBuilder.setPositiveButton(
                resources.getString(R.string.redirectWebsite)
            ) { _, _ ->
                val url = APIConfig.baseUrl + "/logout"
                // Opens baseUrl + "/logout" in an external viewer, such as a browser.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
                isClicked = false
            }
                // below line is used to set negative button
                // for our dialog box and same as above adding
                // on click listener to it.
                .setNegativeButton(
                    resources.getString(R.string.al_cancel)
                ) { _, _ -> isClicked = false }
                .setOnCancelListener {
                    isClicked = false
                }

                // display
                .show()
        }


    }

    /**
     * The first call adds the fragment without a back stack entry, so Back from it ends the
     * activity. Every later call replaces the fragment and records the change, so Back returns to
     * the previous tab's fragment. The field is non-null after the first call, so every later call
     * takes the replace branch.
     */
    private fun loadFragment(fragment: Fragment) {
        if (this.fragment == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.profileFragment, fragment)
            this.fragment = fragment
            transaction.commit()
        } else {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.profileFragment, fragment)
            transaction.addToBackStack(null)
            this.fragment = fragment
            transaction.commit()
        }


    }

    override fun onResume() {
        super.onResume()
        // If an error snackbar is still showing after a pause, the page stays visible and the edit
        // icon stays blocked, matching the state errorShown left.
        if (snackBar != null) {
            if (snackBar!!.isShown) {
                isLoading(false)
                isClicked = true
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches this activity's observers from the view model's LiveData.
        viewModel.errorShown.removeObservers(this)
        viewModel.loading.removeObservers(this)
        viewModel.profilePicture.removeObservers(this)
    }

}
