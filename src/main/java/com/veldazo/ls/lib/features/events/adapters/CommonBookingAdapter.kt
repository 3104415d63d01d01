/*
 * Lists, for one class type, the classes whose start date falls in the selected date-strip label
 * and that pass the location filters. The list is sorted by start. Rows are kept current by a
 * one-second timer. updateItems swaps the source data. invalidateItems and filterInvalidateItems
 * set the date label and filters, and all three re-run select, which fills shown, the list the
 * rows read. A click locks further clicks through isClickable and hands the request to the
 * IBookingFragment. The click also remembers the class in lastSelectedItem, so that the completion
 * callbacks can name it in their dialogs.
 */
package com.veldazo.ls.lib.features.events.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.events.BookingActivity
import com.veldazo.ls.lib.features.events.fragments.AvailableClassResponse
import com.veldazo.ls.lib.features.events.fragments.ClassResponseItem
import com.veldazo.ls.lib.features.events.utils.BookingUtils
import com.veldazo.ls.lib.utils.HelperFunctions
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * The classes of one class type that fall in the date window picked in the date strip (and match
 * the filters, when a filter is applied). A row offers BOOK while the class has seats and has not
 * started; a booked row offers CANCEL, and JOIN once the join window of an online class opens.
 * A 1-s timer keeps the time labels and buttons current, like BookingAdapter.
 */
class CommonBookingAdapter(
    val context: Context,
    private val fragment: IBookingFragment,
    private var data: AvailableClassResponse,
    private val fragmentName: String
) : RecyclerView.Adapter<CommonBookingAdapter.ClassViewHolder>() {

    /**
     * Implemented by the host; the adapter calls it for every network action, loader change and
     * date or empty-state update.
     */
    interface IBookingFragment {
        fun getAvailableClassList()
        fun joinChannelClass(refClassId: String)
        fun getSchemeData(refClassId: String, isChannelClass: Boolean)
        fun onBookClicked(api: String)
        fun onCancelBookClicked(api: String, classId: String)
        fun hideLoading()
        fun showLoading()
        fun dateSelected(data: String)
        fun showEmptyDatas(msg: Boolean)
    }

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Empty until a date label is selected, so data passed to the constructor shows nothing before
     * that.
     */
    private var shown = AvailableClassResponse()
    private var filters = ArrayList<BookingActivity.FilterDetails>()
    private var dateLabel: String? = null
    /**
     * Set on each click and consumed by onBookingCompleted or showCancelConfirmationMsg.
     */
    private var lastSelectedItem: ClassResponseItem? = null
    /**
     * Every holder created is kept here, so each timer tick refreshes all of them.
     */
    private val holders = ArrayList<ClassViewHolder>()
    private var timer: Timer? = null
    /**
     * False from a click until a failure callback, onSchemeDataCompleted, a dialog cancel, or the
     * next select reopens clicks.
     */
    var isClickable = true

    fun setFilters(filters: ArrayList<BookingActivity.FilterDetails>) {
        // Only the list is copied; the FilterDetails objects are shared with the caller.
        this.filters = ArrayList(filters)
    }

    /** New data; the rows shown are picked again for the current date window. */
    fun updateItems(data: AvailableClassResponse) {
        this.data = data
        // Without a date label, nothing is reselected.
        dateLabel?.let { select(it) }
    }

    fun invalidateItems(dateLabel: String) {
        // Picking a date through this path drops any filters.
        this.filters = ArrayList()
        select(dateLabel)
        fragment.dateSelected(dateLabel)
    }

    fun filterInvalidateItems(dateLabel: String, filters: ArrayList<BookingActivity.FilterDetails>) {
        this.filters = ArrayList(filters)
        select(dateLabel)
        fragment.dateSelected(dateLabel)
    }

    private fun select(dateLabel: String) {
        this.dateLabel = dateLabel
        val rows = AvailableClassResponse()
        // A class without a parseable date is dropped by inWindow. The rest are sorted by start,
        // earliest first.
        data.filter { inWindow(it, dateLabel) && matchesFilters(it) }
            .sortedBy { classDate(it)?.time ?: 0L }
            .forEach { rows.add(it) }
        shown = rows
        isClickable = true
        notifyDataSetChanged()
        // The empty state is only reported while some filter has a selection.
        if (filters.any { it.selectedCount > 0 }) fragment.showEmptyDatas(rows.isEmpty())
        // Does nothing when a timer is already running.
        runTimer()
    }

    /**
     * The date strip labels are "start - end" (7-day window) or a single day, both written with
     * HelperFunctions.getMonthDate: a class belongs to the window whose start lies 0..6 days before it.
     */
    private fun inWindow(item: ClassResponseItem, label: String): Boolean {
        val date = classDate(item) ?: return false
        // For a "start - end" label, the class date is stepped back 0 to 6 days, looking for the
        // window start.
        val parts = label.split(" - ")
        // A single-day label matches only the same formatted day.
        if (parts.size == 1) return HelperFunctions.getMonthDate(date) == label
        val c = Calendar.getInstance()
        for (back in 0..6) {
            c.time = date
            c.add(Calendar.DATE, -back)
            // Example: for a class on the 5th and a window from the 3rd to the 9th, back = 2 gives
            // the 3rd, and adding 6 days gives the 9th, so the class is in the window.
            if (HelperFunctions.getMonthDate(c.time) == parts[0]) {
                c.add(Calendar.DATE, 6)
                if (HelperFunctions.getMonthDate(c.time) == parts[1]) return true
            }
        }
        return false
    }

    /** A filter with a selection keeps the classes whose location ("Online"/"My Center") is selected. */
    private fun matchesFilters(item: ClassResponseItem): Boolean {
        for (filter in filters) {
            if (filter.selectedCount == 0) continue
            // isOnline null or false counts as My Center.
            val location = if (item.isOnline() == true) BookingActivity.ONLINE else BookingActivity.MY_CENTER
            // A class passes when its location is ticked in each filter that has a selection. With
            // both values ticked every class passes; a filter with nothing ticked is skipped.
            if (!filter.selected.contains(location)) return false
        }
        return true
    }

    /**
     * startDate takes precedence over dateTime; parsing is done by HelperFunctions.
     */
    private fun classDate(item: ClassResponseItem): Date? =
        (item.startDate ?: item.dateTime)?.let { HelperFunctions.getFormattedServerDate(it) }

    fun runTimer() {
        // Keeps repeated select calls from stacking timers.
        if (timer != null) return
        timer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    (context as Activity).runOnUiThread {
                        for (holder in holders) holder.item?.let { holder.refresh(it) }
                    }
                }
            }, 1000, 1000)
        }
    }

    fun onPause() {
        timer?.cancel()
        // Cleared so that a later runTimer can start a new timer.
        timer = null
    }

    fun onDestroy() = onPause()

    fun disableUI() {
        isClickable = false
    }

    override fun getItemCount(): Int = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClassViewHolder {
        val holder = ClassViewHolder(layoutInflater.inflate(R.layout.item_available_class, parent, false))
        // Registered for the timer refresh.
        holders.add(holder)
        return holder
    }

    override fun onBindViewHolder(holder: ClassViewHolder, position: Int) {
        val item = shown[position]
        holder.item = item
        holder.itemView.contentDescription = item.classId
        // "Online Channel Class" shows as "Channel Class".
        holder.title.text = item.classTypeName.replace("Online ", "")
        val sub = StringBuilder(item.description ?: "")
        // Example: description "Grammar" with unit 3 gives "Grammar, Unit 3". No description gives
        // "Unit 3", and with neither part the line is hidden.
        item.unitNumber?.let { sub.append(if (sub.isEmpty()) "Unit " else ", Unit ").append(it) }
        holder.subTitle.text = sub
        holder.subTitle.visibility = if (sub.isEmpty()) View.GONE else View.VISIBLE
        holder.classType.text = when {
            // A center other than the student's own is named, even for an online class.
            item.centerName != null && item.centerName != SharedContext.centerName -> "At " + item.centerName
            item.isOnline() == true -> "Online"
            else -> "My Center"
        }
        holder.colour.setBackgroundColor(ContextCompat.getColor(context, familyColour(item.classTypeName)))
        holder.refresh(item)
    }

    /**
     * Order matters: "Online English Corner" also contains "English Corner", so it must be tested
     * first to get its own colour.
     */
    private fun familyColour(name: String): Int = when {
        name.contains("Encounter") -> R.color.encounter_ls
        name.contains("Social Club") -> R.color.social_club_ls
        name.contains("Complementary Class") -> R.color.complementary_ls
        name.contains("Channel Class") -> R.color.channel_class_ls
        name.contains("Online English Corner") -> R.color.oec_ls
        name.contains("English Corner") -> R.color.ec_ls
        else -> R.color.other_class_ls
    }

    inner class ClassViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val title: TextView = itemView.findViewById(R.id.title)
        val subTitle: TextView = itemView.findViewById(R.id.subTitle)
        val date: TextView = itemView.findViewById(R.id.date)
        val time: TextView = itemView.findViewById(R.id.time)
        val classType: TextView = itemView.findViewById(R.id.classType)
        val classStartedMsg: TextView = itemView.findViewById(R.id.classStartedMsg)
        val status: TextView = itemView.findViewById(R.id.status)
        val cancel: TextView = itemView.findViewById(R.id.cancel)
        val book: TextView = itemView.findViewById(R.id.bookButton)
        val join: TextView = itemView.findViewById(R.id.joinButton)
        val colour: View = itemView.findViewById(R.id.classTypeColor)
        var item: ClassResponseItem? = null

        init {
            cancel.setOnClickListener(this)
            book.setOnClickListener(this)
            join.setOnClickListener(this)
        }

        /** Time labels and buttons for the current clock. */
        fun refresh(item: ClassResponseItem) {
            val start = classDate(item)
            // A class with no date never counts as started.
            val started = BookingUtils.isClassStarted(start)
            date.text = HelperFunctions.getDate(start)
            time.text = HelperFunctions.getShowTiming(start, false)
            date.visibility = if (started) View.GONE else View.VISIBLE
            time.visibility = if (started) View.GONE else View.VISIBLE
            classStartedMsg.visibility = if (started) View.VISIBLE else View.GONE
            classStartedMsg.text = (if (item.isOnline() == true) "Online " else "") +
                    item.classTypeName.replace("Online ", "") + " started"
            // JOIN shows for a booked, online, non-standby class (bookMode 1 is standby) from 10
            // minutes before the start until 10 minutes after it.
            val canJoin = item.isBooked && item.isOnline() == true && item.bookMode != 1 &&
                    BookingUtils.isShowJoinButton(start) && !BookingUtils.isClassExpired(start, item.classId)
            join.visibility = if (canJoin) View.VISIBLE else View.GONE
            // cancelAvailable null is treated as allowed.
            cancel.visibility = if (item.isBooked && item.cancelAvailable != false && !started) View.VISIBLE else View.GONE
            // availableSeats null is not treated as full.
            val full = item.availableSeats == 0
            book.visibility = if (!item.isBooked && !full && !started) View.VISIBLE else View.GONE
            status.visibility = if (item.isBooked || full) View.VISIBLE else View.GONE
            // Visible only when booked or full. A booked class shows standby or booked; any other
            // visible status means full.
            status.text = when {
                item.isBooked && item.bookMode == 1 -> context.getString(R.string.standby)
                item.isBooked -> context.getString(R.string.booked)
                else -> context.getString(R.string.class_full)
            }
        }

        override fun onClick(v: View?) {
            // No item is bound yet, so the click is ignored.
            val item = item ?: return
            if (!isClickable) return
            // Locks every row until a callback reopens clicks.
            isClickable = false
            lastSelectedItem = item
            when (v?.id) {
                R.id.bookButton -> fragment.onBookClicked(BookingActivity.bookingUrl(item.classId))
                // YES sends the cancel request, while the dialog's CANCEL only reopens clicks.
                R.id.cancel -> HelperFunctions.showActionAlertDialog(context,
                    title = "Cancel " + item.classTypeName.replace("Online ", ""),
                    msg = "Are you sure you want to cancel your " + item.classTypeName + " on " +
                            HelperFunctions.getDayMonthDateYear(classDate(item)) + "?",
                    okTxt = "YES", cancelTxt = "CANCEL",
                    completion = { fragment.onCancelBookClicked(BookingActivity.bookingUrl(item.classId), item.classId) },
                    cancelClicked = { isClickable = true })
                R.id.joinButton -> {
                    // refClassId takes precedence over classId for joining.
                    val refClassId = item.refClassId ?: item.classId
                    // Channel Class and Online English Corner join through joinChannelClass; other
                    // classes ask for scheme data with isChannelClass false.
                    val channel = item.classTypeName.contains("Channel Class") ||
                            item.classTypeName.contains("Online English Corner")
                    if (channel) fragment.joinChannelClass(refClassId)
                    else fragment.getSchemeData(refClassId, false)
                }
            }
        }
    }

    /** Opens the class address the server gave for a join. */
    fun onSchemeDataCompleted(response: JSONObject) {
        isClickable = true
        (context as? BookingActivity)?.isLoading(false)
        // opt on a JSON null gives an object whose text is "null", so that case is skipped along
        // with a missing or empty url.
        val url = response.opt("url")?.toString()
        if (url.isNullOrEmpty() || url == "null") return
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun onSchemeDataFailure() {
        isClickable = true
    }

    /** The class is booked: tell the student, then reload the list (which hides the loader). */
    fun onBookingCompleted() {
        // Taken once. If it is absent, the title falls back to fragmentName and the date is left
        // out.
        val item = lastSelectedItem
        lastSelectedItem = null
        HelperFunctions.showOkActionAlertDialog(context,
            title = (item?.classTypeName?.replace("Online ", "") ?: fragmentName) + " Booked",
            msg = "Your class is booked" + (item?.let { " for " + HelperFunctions.getDayMonthDateYear(classDate(it)) } ?: "") + ".",
            okTxt = "OK") { }
        // The reload reopens clicks once its data reaches select.
        fragment.getAvailableClassList()
    }

    fun onInternetFailure() {
        isClickable = true
    }

    fun onFailure() {
        isClickable = true
    }

    /** The booking is cancelled: tell the student, then reload the list. */
    fun showCancelConfirmationMsg(dialogDismissCallback: () -> Unit) {
        val item = lastSelectedItem
        lastSelectedItem = null
        HelperFunctions.showOkActionAlertDialog(context,
            title = (item?.classTypeName?.replace("Online ", "") ?: fragmentName) + " Canceled",
            msg = "You have canceled your " + (item?.classTypeName ?: fragmentName) + ".",
            okTxt = "OK") { dialogDismissCallback() }
        fragment.getAvailableClassList()
    }
}
