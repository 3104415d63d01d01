/*
 * Shows a vertical list of past encounters and lets the user narrow it by level. The activity
 * gives MyLastEncounterAdapter the same mutable list, filterData, and the encounters observer
 * refills that list in place before notifying the adapter. The first encounters come from the
 * launching intent and are handed to MyLastEncounterViewModel, and then loadData is called. A
 * level picked in SingleSelectLevelFilterActivity comes back through onActivityResult and starts
 * another load. Loading, error and encounter updates reach the views only through the observers
 * registered in setObservers, which run before the first loadData call.
 */
package com.veldazo.ls.lib.features.myLastEncounter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.analytics.AnalyticsApplication
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.features.filter.SingleSelectLevelFilterActivity
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.ls.lib.webServices.CustomVolley
import kotlinx.android.synthetic.main.activity_my_last_encounter.*
import java.io.Serializable

class MyLastEncounterActivity : AppCompatActivity(){
    /**
     * The adapter holds this exact list instance, so it has to be cleared and refilled rather than
     * reassigned; a new list would never reach the adapter.
     */
    var filterData: ArrayList<MyLastEncounterData> = arrayListOf()
    private var snackBar: CustomSnackbar? = null
    private val viewModel: MyLastEncounterViewModel by lazy { ViewModelProviders.of(this).get(MyLastEncounterViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        HelperFunctions.setOrientation(this)
        setContentView(R.layout.activity_my_last_encounter)

        backButton.setOnClickListener {onBackPressed()}
        myLastEncounterRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        myLastEncounterRecyclerView.adapter = MyLastEncounterAdapter(this, filterData)

        val bundleMyLastEncounter = intent.extras
        if (bundleMyLastEncounter != null) {
            // A missing "encounter_list" extra falls back to an empty list, so the view model
            // always gets a non-null list.
            viewModel.setEncounters(bundleMyLastEncounter.getParcelableArrayList("encounter_list") ?: ArrayList())
        }

        myLastEncounterRecyclerView.adapter?.notifyDataSetChanged()

        filterButton.setOnClickListener {
            // Stays disabled until onActivityResult turns it back on, so a quick second tap cannot
            // open the filter screen twice.
            filterButton.isClickable = false
            val i = Intent(this, SingleSelectLevelFilterActivity::class.java)
            i.putExtra("current_level", viewModel.currentLevel)
            i.putExtra("selected_level", viewModel.selectedLevel)
            i.putExtra("levels", viewModel.levelsList as Serializable)
            // Request code 0 is the value onActivityResult checks for.
            startActivityForResult(i, 0)
        }

        setObservers()
        viewModel.loadData()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsApplication.sendFireBaseScreen(
            this,
            "my_progress_encounters",
            "MyLastEncounterActivity"
        )
        AnalyticsApplication.sendFireBaseEvent(
            this, "my_progress_encounters", "MyLastEncounterActivity"
        )
    }

    private fun setObservers() {
        viewModel.loading.observe(this, Observer { loading ->
            loadingPage.visibility = if (loading) View.VISIBLE else View.GONE
        })

        viewModel.errorShown.observe(this, Observer { msg ->
            when (msg) {
                // A timeout and a missing connection share the internet snackbar, and its action
                // retries loadData. Error messages not listed here show nothing.
                CustomVolley.ErrorMsg.TimeoutError, CustomVolley.ErrorMsg.NoConnectionError -> {
                    snackBar = CustomSnackbar.make(
                        rootView,
                        CustomSnackbar.Type.INTERNET
                    ) {
                        // retry after a connection problem
                        viewModel.loadData()
                    }
                    snackBar?.show()
                }
                CustomVolley.ErrorMsg.SyncError -> {
                    snackBar = CustomSnackbar.make(
                        rootView,
                        CustomSnackbar.Type.API
                    ) {
                        // retry after a server-side failure
                        viewModel.loadData()
                    }
                    snackBar?.show()
                }
                else -> {
                }
            }
        })
        viewModel.encounters.observe(this, Observer { encountersData ->
            filterData.clear()
            filterData.addAll(encountersData)
            myLastEncounterRecyclerView.adapter?.notifyDataSetChanged()
        })
    }

    override fun onDestroy() {
        viewModel.loading.removeObservers(this)
        viewModel.errorShown.removeObservers(this)
        viewModel.encounters.removeObservers(this)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Turned back on for every result, including a cancel or null data, so the button works
        // again even when no level was chosen.
        filterButton.isClickable = true
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            val levelReturnValues = data.extras
            if (levelReturnValues != null) {
                // getInt returns 0 when "selected_level" is missing from the extras, and that 0 is
                // then stored before the reload.
                viewModel.selectedLevel = levelReturnValues.getInt("selected_level")
                viewModel.loadData()
            }
        }
    }
}
