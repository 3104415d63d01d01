/*
 * Books classes of several class types: each tab shows a CommonBookingFragment for one type, and a
 * location filter narrows what it lists. The tabs come from CLASS_TYPES. Selecting a tab clears
 * the filter selection and swaps in a fresh fragment built from classListUrl for that type. The
 * activity keeps that fragment in current, so the filter dialog can push filter copies to it and
 * ask it to reload. The hosted fragment calls the public methods isLoading, isBookingFilterEnable
 * and dateSelected to drive this screen's loader, filter button and date label.
 */
package com.veldazo.ls.lib.features.events

import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.application.APIConfig
import com.veldazo.ls.lib.features.events.fragments.CommonBookingFragment
import com.veldazo.ls.lib.utils.HelperFunctions

/**
 * Book a class: one tab per class type, each showing a CommonBookingFragment built for that type's
 * class list (extra "fragment" = the tab shown first, 0 = Encounter). The filter keeps the classes
 * of the chosen locations.
 */
class BookingActivity : AppCompatActivity() {

    /** A filter of the class list: its values and the ones selected. */
    class FilterDetails(
        val name: String,
        val values: ArrayList<String>,
        val selected: ArrayList<String> = arrayListOf()
    ) : Parcelable {
        /**
         * Summed over all filters to build the count shown on the filter button.
         */
        val selectedCount: Int
            get() = selected.size

        /**
         * Fresh lists, so that clearing or editing selected here later leaves any copy already
         * handed to a fragment unchanged.
         */
        fun copy() = FilterDetails(name, ArrayList(values), ArrayList(selected))

        /**
         * Writes name, values and selected in the same order createFromParcel reads them; changing
         * one order without the other would read fields into the wrong place.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeStringList(values)
            dest.writeStringList(selected)
        }

        override fun describeContents() = 0

        /**
         * Parcelable looks the creator up under the name CREATOR, which is why the companion
         * carries that name.
         */
        companion object CREATOR : Parcelable.Creator<FilterDetails> {
            /**
             * A null string or list read back becomes "" or an empty list.
             */
            override fun createFromParcel(source: Parcel) = FilterDetails(
                source.readString() ?: "",
                source.createStringArrayList() ?: arrayListOf(),
                source.createStringArrayList() ?: arrayListOf()
            )

            override fun newArray(size: Int): Array<FilterDetails?> = arrayOfNulls(size)
        }
    }

    private var current: CommonBookingFragment? = null
    /**
     * There is one filter, Location. showFilter only reads index 0 of this list.
     */
    private val filters = arrayListOf(FilterDetails("Location", arrayListOf(ONLINE, MY_CENTER)))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking)
        HelperFunctions.setOrientation(this)
        findViewById<ImageView>(R.id.bookingBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.bookingFilter).setOnClickListener { showFilter() }

        val tabs = findViewById<TabLayout>(R.id.bookingTabs)
        // Tabs are added unselected and before the listener exists. Nothing loads until the
        // explicit select below.
        CLASS_TYPES.forEach { tabs.addTab(tabs.newTab().setText(it).setContentDescription(it), false) }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showType(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Clamped to a valid tab: an extra of 9 gives 5 (English Corner), and -1 gives 0.
        val first = intent.getIntExtra("fragment", 0).coerceIn(0, CLASS_TYPES.size - 1)
        tabs.getTabAt(first)?.select()
    }

    /** One fragment at a time, built for the tab shown. */
    private fun showType(position: Int) {
        // The new fragment starts unfiltered, so the button count is reset to match it.
        clearFilterDatas()
        val type = CLASS_TYPES[position]
        val fragment = CommonBookingFragment.newInstance(classListUrl(type), type)
        current = fragment
        // Replace keeps one fragment in the container. current is set first, so the filter dialog
        // talks to the fragment now on screen.
        supportFragmentManager.beginTransaction().replace(R.id.bookingFragment, fragment).commit()
    }

    private fun showFilter() {
        val filter = filters[0]
        // Pre-ticked from the present selection. Dialog clicks only change this array, so Cancel
        // leaves the selection as it was.
        val checked = BooleanArray(filter.values.size) { filter.selected.contains(filter.values[it]) }
        MaterialAlertDialogBuilder(this)
            .setTitle(filter.name)
            .setMultiChoiceItems(filter.values.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(getString(R.string.apply)) { _, _ ->
                filter.selected.clear()
                // Rebuilds the selection in the order of values: with checked = [false, true] it
                // becomes ["My Center"].
                filter.values.filterIndexedTo(filter.selected) { i, _ -> checked[i] }
                showFilterCount()
                // The fragment gets deep copies of the filters, then is asked to reload its list.
                current?.applyChanges(ArrayList(filters.map { it.copy() }))
                current?.getAvailableClassList()
            }
            .setNegativeButton(getString(R.string.al_cancel), null)
            .show()
    }

    private fun showFilterCount() {
        // With both locations ticked the button reads the filter label followed by " (2)". With
        // none ticked it shows the bare label.
        val count = filters.sumOf { it.selectedCount }
        findViewById<TextView>(R.id.bookingFilter).text =
            getString(R.string.filter) + if (count > 0) " ($count)" else ""
    }

    fun isLoading(loading: Boolean) {
        findViewById<LinearLayout>(R.id.bookingLoading).visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun isBookingFilterEnable(enable: Boolean) {
        val filter = findViewById<TextView>(R.id.bookingFilter)
        filter.isEnabled = enable
        // A disabled button is also dimmed to 40% opacity.
        filter.alpha = if (enable) 1f else 0.4f
    }

    fun dateSelected(label: String) {
        findViewById<TextView>(R.id.selectedDate).text = label
    }

    /**
     * Same effect as dateSelected.
     */
    fun getDateMonthFilter(label: String) = dateSelected(label)

    /**
     * Clears the selection of every filter and resets the button label.
     */
    fun clearFilterDatas() {
        filters.forEach { it.selected.clear() }
        showFilterCount()
    }

    companion object {
        const val ONLINE = "Online"
        const val MY_CENTER = "My Center"
        val CLASS_TYPES = listOf(
            "Encounter", "Social Club", "Complementary Class", "Channel Class",
            "Online English Corner", "English Corner"
        )

        /** The open classes of one class type, with the student's own bookings marked. */
        fun classListUrl(classType: String) = APIConfig.APIURL + "/classes/available?classType=" + Uri.encode(classType)

        /** Booking (POST) and its retry address of one class. */
        fun bookingUrl(classId: String) = APIConfig.APIURL + "/classes/" + classId + "/bookings"
    }
}
