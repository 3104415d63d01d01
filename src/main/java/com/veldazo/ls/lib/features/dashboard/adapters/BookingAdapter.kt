/*
 * Shows booked classes from a ClassDetailsResponse as list rows with date, time, location, standby
 * state and a join or cancel control, and passes booking actions to the host through Callback.
 * onCreateViewHolder records each holder in arrayViewHolder. A one-second Timer started in init
 * walks that list on the UI thread and reruns setDateTime and validateCancelJoin, so countdowns
 * and the switch to a join button happen without a rebind. Joining calls Callback.getSchemeData,
 * and the host answers with onSchemeDataCompleted or onSchemeDataFailure; cancelling goes through
 * a confirmation dialog, Callback.cancelBooking and then showCancelConfirmationMsg. isClickable is
 * one gate shared by all rows, so only one join or cancel runs at a time.
 */
package com.veldazo.ls.lib.features.dashboard.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.analytics.AnalyticsApplication
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.dashboard.fragments.ClassDetailsResponse
import com.veldazo.ls.lib.features.dashboard.fragments.ClassDetailsResponseItem
import com.veldazo.ls.lib.features.events.utils.BookingUtils
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.sdk.utils.Swrve
import org.json.JSONObject
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * The context must be an Activity, because the timer task casts it to Activity to post work to the
 * UI thread.
 */
class BookingAdapter(context: Context, response: ClassDetailsResponse,
                     callback: Callback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val context: Context
    private val response: ClassDetailsResponse
    private val layoutInflater: LayoutInflater
    /**
     * Class last chosen for join or cancel. onSchemeDataCompleted and showCancelConfirmationMsg
     * read it, and the cancel confirmation's OK handler sets it back to null.
     */
    private var lastSelectedItem: ClassDetailsResponseItem? = null
    val callback: Callback
    private val whiteTimeIcon: Drawable
    private val blackTimeIcon: Drawable
    /**
     * Every holder this adapter has created, in creation order, and none is ever removed. The
     * timer and onClassAccessCompleted use it to reach rows without a rebind.
     */
    private val arrayViewHolder = ArrayList<ClassViewHolder>()
    /**
     * Single background Timer thread. onPause and onDestroy cancel it, and a cancelled
     * java.util.Timer accepts no new tasks, so the ticks stop for the rest of this adapter's life.
     */
    private val timer = Timer()
    /**
     * A join or cancel click clears this flag. onSchemeDataFailure and the cancel dialog's CANCEL
     * button set it again, and until then clicks on every row are ignored.
     */
    var isClickable = true
    /**
     * refClassIds already sent to Callback.isClassAccessed. HashSet.add returns false on a
     * duplicate, which stops a repeat request on each tick.
     */
    private val accessRequested = HashSet<String>()
    /**
     * Host-side operations. Some of them must be answered by calling back into this adapter:
     * getSchemeData with onSchemeDataCompleted or onSchemeDataFailure, and isClassAccessed with
     * onClassAccessCompleted.
     */
    interface Callback {
        fun getSchemeData(refClassId: String, isChannelClass: Boolean)
        fun getDataFromBackend()
        fun cancelBooking(classId: String)
        fun hideLoading()
        fun showLoading()
        // The host is expected to pass parseDate and data unchanged to onClassAccessCompleted,
        // together with a JSON object holding classAccessed.
        fun isClassAccessed(refClassId: String, parseDate: Date?, data: ClassDetailsResponseItem)
    }


    init {
        this.context = context
        this.response = response
        this.callback = callback
        this.layoutInflater = LayoutInflater.from(context)
        // Loaded once and shared by every row. setTimeAttrs picks the white icon for Encounter
        // rows and time pills, and the black icon for the other plain times.
        whiteTimeIcon = context.getResources().getDrawable(R.drawable.ic_baseline_access_time_24)
        blackTimeIcon = context.getResources().getDrawable(R.drawable.ic_baseline_access_time_black)
        // Refresh the time labels and join/cancel state of all bound rows every second
        timer.scheduleAtFixedRate(object : TimerTask() {
            // Runs on the Timer thread with a first run at once and then every 1000 ms. Views may
            // only be touched on the main thread, hence runOnUiThread.
            override fun run() {
                (context as Activity).runOnUiThread {
                    Log.i(TAG, "time updated")
                    for (holder in arrayViewHolder) {
                        // A holder that was created but not yet bound has a null itemData and is
                        // skipped until setAttrs assigns one.
                        val itemData = holder.itemData ?: continue
                        setDateTime(holder.date, holder.time, holder.classStartedMsg, itemData)
                        validateCancelJoin(itemData, holder.joinButton, holder.cancelTv, holder.time, holder.classType, holder.classStartedMsg, holder.isClassAccessed)
                    }
                }
            }
        }, 0, 1000)
    }

    /**
     * Matching is by substring and the first hit wins, so "Online English Corner" must be tested
     * before "English Corner". For example "Online English Corner" gives ONLINE_EC, not EC_CLASS.
     * The returned type does not change the layout, because onCreateViewHolder ignores viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return if (response.get(position).classTypeName.contains("Encounter")) {
            ENCOUNTER
        } else if (response.get(position).classTypeName.contains("Social Club")) {
            SOCIAL_CLUB
        } else if (response.get(position).classTypeName.contains("Complementary Class")) {
            COMP_CLASS
        } else if (response.get(position).classTypeName.contains("Channel Class")) {
            CHANNEL_CLASS
        } else if (response.get(position).classTypeName.contains("Online English Corner")) {
            ONLINE_EC
        } else if (response.get(position).classTypeName.contains("English Corner")) {
            EC_CLASS
        } else {
            OTHER_CLASS
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // All view types share one layout. setBgAttrs and setAttrs give each row its type-specific
        // look at bind time.
        val view: View = layoutInflater.inflate(R.layout.item_classes_booked, parent, false)
        val holder = ClassViewHolder(view)
        // Registers the holder so the timer tick and onClassAccessCompleted can update it
        // directly.
        arrayViewHolder.add(holder)
        return holder
    }

    /**
     * The steps run in order. The check at the refClassId comparison reads itemData before
     * setAttrs replaces it with this item, so it still sees the class the holder showed before.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: ClassDetailsResponseItem = response.get(position)
        if (holder is ClassViewHolder) {
            val viewHolder: ClassViewHolder = holder
            viewHolder.itemContainer.contentDescription = item.classId
            // Strips the first word "Online" with its trailing space, so "Online Social Club" is
            // shown as "Social Club".
            val title = item.classTypeName.replace("Online ","")
            viewHolder.title.text = title
            setContentDescription(viewHolder)

            setSubTitle(item, viewHolder.subTitle)
            setClassType(item, viewHolder.classType)

            setDateTime(viewHolder.date, viewHolder.time, viewHolder.classStartedMsg, item)
            // The holder now shows a different class, so its stored access answer belongs to the
            // old one and is cleared. The new class's id is also removed from accessRequested so
            // it can be requested again. Rebinding the same class keeps the answer.
            if (viewHolder.itemData?.refClassId != item.refClassId) {
                viewHolder.isClassAccessed = null
                item.refClassId?.let { accessRequested.remove(it) }
            }
            validateCancelJoin(item, viewHolder.joinButton, viewHolder.cancelTv, viewHolder.time, viewHolder.classType, viewHolder.classStartedMsg, viewHolder.isClassAccessed)
            setStandByMode(viewHolder.standBy, item)
            // setAttrs is where holder.itemData is set, so the timer only starts refreshing this
            // row after this call.
            setAttrs(viewHolder, item)
            setBgAttrs(viewHolder, item)
        }
    }

    /**
     * Each label is a string resource with the adapter position appended. For example, position 3
     * gives the al_title text followed by "3", so labels are unique per row.
     */
    private fun setContentDescription(holder: ClassViewHolder) {
        holder.title.contentDescription = context.getString(R.string.al_title) + holder.adapterPosition
        holder.subTitle.contentDescription = context.getString(R.string.al_subtitle) + holder.adapterPosition
        holder.date.contentDescription = context.getString(R.string.al_date) + holder.adapterPosition
        holder.time.contentDescription = context.getString(R.string.al_time) + holder.adapterPosition
        holder.classType.contentDescription = context.getString(R.string.al_class_type) + holder.adapterPosition
        holder.classStartedMsg.contentDescription = context.getString(R.string.al_class_started_msg) + holder.adapterPosition
        holder.standBy.contentDescription = context.getString(R.string.al_standby) + holder.adapterPosition
        holder.joinButton.contentDescription = context.getString(R.string.al_join) + holder.adapterPosition
        holder.cancelTv.contentDescription = context.getString(R.string.al_cancel) + holder.adapterPosition
    }

    /**
     * Uses the same substring order as getItemViewType. Only Encounter rows get a coloured
     * container; every other type keeps a white row and is marked by the colour strip and the
     * icon.
     */
    private fun setBgAttrs(holder: ClassViewHolder, itemData: ClassDetailsResponseItem) {
        val white: Int = ContextCompat.getColor(context, R.color.white_ls)
        if (itemData.classTypeName.contains("Encounter")) {
            holder.itemContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.encounter_ls))
            holder.classTypeColor.setBackgroundColor(ContextCompat.getColor(context, R.color.encounter_ls))
            holder.classTypeImage.setImageResource(R.drawable.ic_book_encounter)
        } else if (itemData.classTypeName.contains("Social Club")) {
            holder.itemContainer.setBackgroundColor(white)
            holder.classTypeColor.setBackgroundColor(ContextCompat.getColor(context, R.color.social_club_ls))
            holder.classTypeImage.setImageResource(R.drawable.ic_social_club_class)
        } else if (itemData.classTypeName.contains("Complementary Class")) {
            holder.itemContainer.setBackgroundColor(white)
            holder.classTypeColor.setBackgroundColor(ContextCompat.getColor(context, R.color.complementary_ls))
            holder.classTypeImage.setImageResource(R.drawable.ic_complementary_class)
        } else if (itemData.classTypeName.contains("Channel Class")) {
            holder.itemContainer.setBackgroundColor(white)
            holder.classTypeColor.setBackgroundColor(ContextCompat.getColor(context, R.color.channel_class_ls))
            holder.classTypeImage.setImageResource(R.drawable.ic_channel_class)
        } else if (itemData.classTypeName.contains("Online English Corner")) {
            holder.itemContainer.setBackgroundColor(white)
            holder.classTypeColor.setBackgroundColor(ContextCompat.getColor(context, R.color.oec_ls))
            holder.classTypeImage.setImageResource(R.drawable.ic_oec)
        } else if (itemData.classTypeName.contains("English Corner")) {
            holder.itemContainer.setBackgroundColor(white)
            holder.classTypeColor.setBackgroundColor(ContextCompat.getColor(context, R.color.ec_ls))
            holder.classTypeImage.setImageResource(R.drawable.ic_ec)
        } else {
            holder.itemContainer.setBackgroundColor(white)
            holder.classTypeColor.setBackgroundColor(ContextCompat.getColor(context, R.color.other_class_ls))
            holder.classTypeImage.setImageResource(R.drawable.ic_default_class)
        }
    }

    /**
     * Also stores the bound item on the holder. Encounter rows get white text to contrast with
     * their coloured background, and every other type gets black text; the cancel label has its
     * own colour per case.
     */
    private fun setAttrs(holder: ClassViewHolder, itemData: ClassDetailsResponseItem) {
        val white: Int = ContextCompat.getColor(context, R.color.white_ls)
        val black: Int = ContextCompat.getColor(context, R.color.black_ls)
        holder.itemData = itemData
        if (itemData.classTypeName.contains("Encounter")) {
            holder.title.setTextColor(white)
            holder.subTitle.setTextColor(white)
            holder.date.setTextColor(white)
            holder.standBy.setTextColor(white)
            holder.classType.setTextColor(white)
            holder.classStartedMsg.setTextColor(white)
            holder.cancelTv.setTextColor(ContextCompat.getColor(context, R.color.cancel_encounter_ls))
        } else {
            holder.title.setTextColor(black)
            holder.subTitle.setTextColor(black)
            holder.date.setTextColor(black)
            holder.standBy.setTextColor(black)
            holder.classType.setTextColor(black)
            holder.classStartedMsg.setTextColor(black)
            holder.cancelTv.setTextColor(ContextCompat.getColor(context, R.color.cancel_class_ls))
        }
    }


    /**
     * Only bookMode 1 shows the standby label. A null value or any other number hides it.
     */
    private fun setStandByMode(standBy: TextView, itemData: ClassDetailsResponseItem) {
        val bookingMode = itemData.bookMode
        if (bookingMode == null || bookingMode != 1) {
            standBy.visibility = View.GONE
        } else {
            standBy.visibility = View.VISIBLE
        }
    }

    /**
     * Called on every bind and on every timer tick. Cancel visibility first follows
     * cancelAvailable; then an expired class is handled here from the access answer, and any other
     * class goes to showHideJoin.
     */
    private fun validateCancelJoin(data: ClassDetailsResponseItem, joinBtn: TextView, cancelTv: TextView, timeTv: TextView, classType: TextView, classStartedMsg: TextView, isClassAccessed: Boolean?) {
        primaryCancelValidation(data, cancelTv)
        // A null startDate gives a null parseDate, which is passed as is to
        // BookingUtils.isClassExpired and showHideJoin.
        val parseDate: Date? = if (data.startDate == null) null else HelperFunctions.getFormattedServerDate(data.startDate!!)
        val isClassExpired = BookingUtils.isClassExpired(parseDate, data.classId)
        if (isClassExpired) {
            cancelTv.visibility = View.GONE
            timeTv.visibility = View.GONE
            classType.visibility = View.GONE
            // A null isClassAccessed means no answer is stored on the holder yet. Join visibility
            // is left as it was; the request is sent once per class, not on every timer tick.
            if (isClassAccessed == null) {
                // Sends the request only the first time a refClassId is added. Classes with a null
                // refClassId are never asked about, and their join visibility is left unchanged.
                if (data.refClassId != null && accessRequested.add(data.refClassId!!))
                    callback.isClassAccessed(data.refClassId!!, parseDate, data)
            } else if (isClassAccessed == false) {
                joinBtn.visibility = View.GONE
            } else {
                joinBtn.visibility = View.VISIBLE
            }
        } else {
            showHideJoin(data, parseDate, classType, cancelTv, timeTv, joinBtn, classStartedMsg, isClassAccessed)
        }
    }

    /**
     * A started online class hides class type, cancel and time, and shows join unless the booking
     * is standby (bookMode 1) or access was denied. A null access answer still shows join.
     * Example: online, started, bookMode 1 shows the started message with no join button. A
     * started offline class shows the message with no join button. A class not yet started shows
     * its class type, and both join and the message are hidden.
     */
    private fun showHideJoin(data: ClassDetailsResponseItem, parseDate: Date?, classType: TextView, cancelTv: TextView, timeTv: TextView, joinBtn: TextView, classStartedMsg: TextView, isClassAccessed: Boolean?) {
        val isClass_Started = BookingUtils.isShowJoinButton(parseDate)
        if (data.isOnline && isClass_Started) {
            classType.visibility = View.GONE
            cancelTv.visibility = View.GONE
            timeTv.visibility = View.GONE
            val bm = data.bookMode
            if ((bm == null || bm != 1)
                    && data.isOnline && (isClassAccessed == null || isClassAccessed == true)) {
                joinBtn.visibility = View.VISIBLE
            } else {
                joinBtn.visibility = View.GONE
            }
            setClassStartedMsg(classStartedMsg, isClass_Started, data)
        } else {
            joinBtn.visibility = View.GONE
            if (isClass_Started) {
                timeTv.visibility = View.GONE
                classType.visibility = View.GONE
                cancelTv.visibility = View.GONE
                setClassStartedMsg(classStartedMsg, isClass_Started, data)
            } else {
                classType.visibility = View.VISIBLE
                classStartedMsg.visibility = View.GONE
            }
        }
    }

    /**
     * Must run on the main thread because it changes views. Every registered holder currently
     * showing the same refClassId gets the answer. getBoolean throws JSONException if
     * classAccessed is missing or not a boolean.
     */
    fun onClassAccessCompleted(response: JSONObject, parseDate: Date?, data: ClassDetailsResponseItem) {
        Log.i(TAG, response.toString())
        for (holder in arrayViewHolder) {
            if (data.refClassId == holder.itemData?.refClassId) {
                holder.isClassAccessed = response.getBoolean("classAccessed")
                // Join visibility is recomputed through showHideJoin rather than the expired
                // branch, using the answer just stored on the holder.
                this.showHideJoin(data, parseDate, holder.classType, holder.cancelTv, holder.time, holder.joinButton, holder.classStartedMsg, holder.isClassAccessed)
            }
        }
    }

    /**
     * The text is built from the online-status prefix, the class title with "Online" removed, and
     * " started". Example: an empty prefix and classTypeName "Social Club" give "Social Club
     * started".
     */
    private fun setClassStartedMsg(classStartedMsg: TextView, isClassStarted: Boolean, data: ClassDetailsResponseItem) {
        val msgBuilder = StringBuilder()
        msgBuilder.append(BookingUtils.getOnlineStatus(data))
        if (isClassStarted) {
            val msg: String = msgBuilder.toString() + getItemTitle(data.classTypeName).replace("Online","") + " started"
            classStartedMsg.text = msg
            classStartedMsg.visibility = View.VISIBLE
        } else {
            classStartedMsg.visibility = View.GONE
        }
    }

    /**
     * Only an explicit true shows the cancel label; null and false both hide it.
     */
    private fun primaryCancelValidation(data: ClassDetailsResponseItem, cancelTv: TextView) {
        val cancelAvailable = data.cancelAvailable
        if (cancelAvailable == null) {
            cancelTv.visibility = View.GONE
        } else if (cancelAvailable == true) {
            cancelTv.visibility = View.VISIBLE
        } else {
            cancelTv.visibility = View.GONE
        }
    }

    /**
     * Joins the description and the unit with ", Unit ". Example: description "Level 2" and unit 5
     * give "Level 2, Unit 5". With no description it gives "Unit 5", and with neither value the
     * view is hidden.
     */
    private fun setSubTitle(itemData: ClassDetailsResponseItem, subTitle: TextView) {
        val constructedSubTitle = StringBuilder()
        if (itemData.description != null) {
            constructedSubTitle.append(itemData.description)
        }
        val unit = itemData.classUnit
        if (unit != null) {
            if (constructedSubTitle.length > 0) {
                constructedSubTitle.append(", Unit ")
            } else {
                constructedSubTitle.append("Unit ")
            }
            constructedSubTitle.append(unit)
        }
        if (constructedSubTitle.toString().equals("")) {
            subTitle.visibility = View.GONE
        } else {
            subTitle.visibility = View.VISIBLE
            subTitle.text = constructedSubTitle.toString()
        }
    }

    /**
     * A class at another center than SharedContext.centerName shows "At <center>". A null center,
     * or the user's own center, falls back to "Online" or "My Center".
     */
    private fun setClassType(itemData: ClassDetailsResponseItem, classType: TextView) {
        if (itemData.centerName == null) {
            checkOnline(itemData, classType)
        } else {
            val centerName: String? = itemData.centerName
            if (SharedContext.centerName != centerName) {
                classType.text = "At " + centerName
            } else {
                checkOnline(itemData, classType)
            }
        }
    }

    private fun checkOnline(itemData: ClassDetailsResponseItem, classType: TextView) {
        if (itemData.isOnline) {
            classType.text = "Online"
        } else {
            classType.text = "My Center"
        }
    }

    /**
     * Reduces a type name to its canonical title with the same substring order as getItemViewType;
     * an unmatched name is returned unchanged.
     */
    private fun getItemTitle(classTypeName: String): String {
        if (classTypeName.contains("Encounter")) {
            return "Encounter"
        } else if (classTypeName.contains("Social Club")) {
            return "Social Club"
        } else if (classTypeName.contains("Complementary Class")) {
            return "Complementary Class"
        } else if (classTypeName.contains("Channel Class")) {
            return "Channel Class"
        } else if (classTypeName.contains("Online English Corner")) {
            return "Online English Corner"
        } else if (classTypeName.contains("English Corner")) {
            return "English Corner"
        } else {
            return classTypeName
        }
    }

    /**
     * A null startDate changes none of these views. Before the start, the date and time are shown
     * and styled; once the class has started, both are hidden and the started message is shown.
     */
    private fun setDateTime(date: TextView, time: TextView, classStartedMsg: TextView, itemClass: ClassDetailsResponseItem) {
        if (itemClass.startDate != null) {
            val parseDate = HelperFunctions.getFormattedServerDate(itemClass.startDate!!)
            val isClassStarted = BookingUtils.isClassStarted(parseDate)
            if (!isClassStarted) {
                date.visibility = View.VISIBLE
                time.visibility = View.VISIBLE
                // Sets the date text only for a non-empty startDate.
                if (itemClass.startDate!!.length > 0) date.text = HelperFunctions.getDate(parseDate)
                val constructedTime = HelperFunctions.getShowTiming(parseDate, false)
                time.text = constructedTime
                setTimeAttrs(constructedTime, time, itemClass)
            } else {
                date.visibility = View.GONE
                time.visibility = View.GONE
                setClassStartedMsg(classStartedMsg, isClassStarted, itemClass)
            }
        }
    }

    /**
     * A time that contains "a.m." or "p.m." is shown as plain text with a clock icon whose colour
     * matches the row. Any other text is drawn as a blue rounded pill with white text. Padding
     * values are raw pixels.
     */
    private fun setTimeAttrs(constructedTime: String, time: TextView, itemClass: ClassDetailsResponseItem) {
        if (constructedTime.contains("a.m.") || constructedTime.contains(
                        "p.m.")) {
            time.background = null
            time.setPadding(0, 0, 0, 0)
            if (itemClass.classTypeName.contains("Encounter")) {
                time.setTextColor(ContextCompat.getColor(context, R.color.white_ls))
                time.setCompoundDrawablesWithIntrinsicBounds(whiteTimeIcon, null, null, null)
            } else {
                time.setTextColor(ContextCompat.getColor(context, R.color.black_ls))
                time.setCompoundDrawablesWithIntrinsicBounds(blackTimeIcon, null, null, null)
            }
            time.compoundDrawablePadding = 12
        } else {
            time.setTextColor(ContextCompat.getColor(context, R.color.white_ls))
            time.setBackgroundResource(R.drawable.corner_radius_btn_blue)
            time.setPadding(24, 0, 24, 0)
            time.setCompoundDrawablesWithIntrinsicBounds(whiteTimeIcon, null, null, null)
            time.compoundDrawablePadding = 18
        }
    }

    override fun getItemCount(): Int {
        return response.size
    }

    /**
     * Holds the row's views plus two fields written by the adapter: the bound item and the stored
     * access answer, which is null when none is stored yet.
     */
    inner class ClassViewHolder(
            itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val title: TextView
        val subTitle: TextView
        val date: TextView
        val time: TextView
        val classType: TextView
        val classTypeImage: AppCompatImageView
        val joinButton: TextView
        val cancelTv: TextView
        val itemContainer: RelativeLayout
        val classTypeColor: View
        val standBy: TextView
        val classStartedMsg: TextView
        var isClassAccessed: Boolean? = null
        var itemData: ClassDetailsResponseItem? = null

        init {
            title = itemView.findViewById(R.id.title)
            subTitle = itemView.findViewById(R.id.subTitle)
            date = itemView.findViewById(R.id.date)
            time = itemView.findViewById(R.id.time)
            classType = itemView.findViewById(R.id.classType)
            cancelTv = itemView.findViewById(R.id.cancel)
            classTypeColor = itemView.findViewById(R.id.classTypeColor)
            itemContainer = itemView.findViewById(R.id.itemContainer)
            classTypeImage = itemView.findViewById(R.id.classTypeImage)
            joinButton = itemView.findViewById(R.id.joinButton)
            classStartedMsg = itemView.findViewById(R.id.classStartedMsg)
            standBy = itemView.findViewById(R.id.standBy)
            // The holder itself handles clicks; onClick tells the two views apart by id.
            joinButton.setOnClickListener(this@ClassViewHolder)
            cancelTv.setOnClickListener(this@ClassViewHolder)
        }

        /**
         * adapterPosition can be -1 (NO_POSITION) while the list is changing, so an out-of-range
         * position yields null and the click does nothing more.
         */
        private val currentSelectedClass: ClassDetailsResponseItem?
            get() {
                if (adapterPosition >= 0 && adapterPosition < response.size) {
                    return response.get(adapterPosition)
                }
                return null
            }

        /**
         * The lock is on this holder only. The shared isClickable flag is what blocks a second
         * join or cancel from any other row.
         */
        @Synchronized
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.joinButton -> {
                    if (isClickable) {
                        isClickable = false
                        val currentSelectedClass = currentSelectedClass
                        if (currentSelectedClass != null) {
                            lastSelectedItem = currentSelectedClass
                            // Builds the analytics event name from the class type, for example
                            // "Social Club" becomes "social_club_joined".
                            AnalyticsApplication.sendFireBaseEvent(context, lastSelectedItem!!.classTypeName
                                    .replace(' ', '_').toLowerCase() + "_joined", "class_joined")
                            Session.preferences.addJoinClassIds(lastSelectedItem!!.classId)
                            // The second argument is true for Channel Class and Online English
                            // Corner. refClassId is force-unwrapped, so a null value throws here.
                            callback.getSchemeData(lastSelectedItem!!.refClassId!!,
                                    lastSelectedItem!!.classTypeName.contains("Channel Class") ||
                                            lastSelectedItem!!.classTypeName.contains("Online English Corner"))
                        }
                    }
                }
                R.id.cancel -> {
                    if (isClickable) {
                        isClickable = false
                        val currentSelectedClass = currentSelectedClass
                        if (currentSelectedClass != null) {
                            callback.showLoading()
                            lastSelectedItem = currentSelectedClass
                            // The dialog decides the outcome. Loading stays shown and isClickable
                            // stays false until its buttons run.
                            cancelClicked(lastSelectedItem!!, getAlertMsg(currentSelectedClass).toString())
                        }
                    }
                }
            }
        }

    }

    /**
     * Sends the Encounter attend event when the last selected class is an Encounter, then opens
     * the URL from the response. JSONObject.get throws if "url" is absent, and a JSON null becomes
     * the string "null".
     */
    fun onSchemeDataCompleted(response: JSONObject) {
        if (lastSelectedItem != null)
            when {
                lastSelectedItem!!.classTypeName.contains("Encounter") -> Swrve.event("encounter.attend")
            }
        val respUrl = response["url"].toString()
        // A URL containing "digitalclassroom" opens the separate classroom app when it is
        // installed, otherwise its store page.
        if (respUrl.contains("digitalclassroom")) {
            if (HelperFunctions.isDCAppInstalled(context)) {
                launchDCApp(respUrl)
            } else {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + HelperFunctions.packageId)))
            }
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            // With no URL from the backend, a fresh access token is fetched first and the stored
            // onSuccess address is opened; a failed token fetch does nothing.
            if (respUrl == "null") {
                SharedContext.getAccessToken({ accessTokenNew ->
                    intent.data = Uri.parse(Session.preferences.onSuccess)
                    context.startActivity(intent)
                }, { })
            } else {
                intent.data = Uri.parse(respUrl)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Builds a deep link from the user id, the activityId query parameter of the response URL, and
     * the stored access token, then starts the app's launch intent with that link as its data.
     */
    private fun launchDCApp(respUrl: String) {
        val launchIntent: Intent? = context.packageManager
                .getLaunchIntentForPackage(HelperFunctions.packageId);
        launchIntent?.addCategory(Intent.ACTION_VIEW)
        val activityId = Uri.parse(respUrl).getQueryParameter("activityId")
        val authorization = Session.preferences.accessToken
        val dcURL = ("digitalclassroom-example://open?userId=" + SharedContext.userId +
                "&activityId=" + activityId + "&authorization=" + authorization)
        launchIntent?.setData(Uri.parse(dcURL));
        context.startActivity(launchIntent);
    }

    /**
     * Re-opens the click gate so the user can try joining again.
     */
    fun onSchemeDataFailure() {
        isClickable = true
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    private val isAppInstalled: Boolean
        get() {
            val appInstalled: Boolean
            appInstalled = try {
                val pm: PackageManager? = (context as Activity).packageManager
                pm?.getPackageInfo(HelperFunctions.packageId, PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            return appInstalled
        }

    /**
     * Title example: bookMode 1, an empty online-status prefix and "Encounter" give "Cancel
     * standby for Encounter". YES calls cancelBooking and leaves the gate closed for the host
     * flow. CANCEL re-opens the gate and hides the loading indicator.
     */
    private fun cancelClicked(classDetailsResponseItem: ClassDetailsResponseItem, msg: String) {
        val title = StringBuilder()
        title.append("Cancel ")
        val bm = classDetailsResponseItem.bookMode
        if (bm != null) {
            title.append(if (bm == 1) "standby for " else "")
        }
        title.append(BookingUtils.getOnlineStatus(classDetailsResponseItem))
        title.append(getItemTitle(classDetailsResponseItem.classTypeName))

        HelperFunctions.showActionAlertDialog(context, title = title.toString(), msg = msg, okTxt = "YES", cancelTxt = "CANCEL",
                completion = {
                    callback.cancelBooking(classDetailsResponseItem.classId)
                }, cancelClicked = {
            isClickable = true
            callback.hideLoading()
        })
    }

    /**
     * Unlike the dialog title, this message uses the full classTypeName. The formatted start date
     * follows " on ", or nothing when startDate is null, and a "?" ends it.
     */
    private fun getAlertMsg(classDetailsResponseItem: ClassDetailsResponseItem): StringBuilder {
        val msg = StringBuilder()
        msg.append("Are you sure you want to cancel your ")
        val bm = classDetailsResponseItem.bookMode
        if (bm != null) {
            msg.append(if (bm == 1) "standby for " else "")
        }
        msg?.append(classDetailsResponseItem.classTypeName + " on ")
        msg.append(if (classDetailsResponseItem!!.startDate == null) {
            ""
        } else HelperFunctions.getDayMonthDateYear(HelperFunctions.getFormattedServerDate(classDetailsResponseItem?.startDate!!)))
        return msg.append("?")
    }

    /**
     * Stops the refresh ticks for good; the Timer is not restarted anywhere in this adapter.
     */
    fun onDestroy() {
        timer.cancel()
    }

    /**
     * Cancels the same Timer as onDestroy, so after a pause the rows are only updated on bind.
     */
    fun onPause() {
        timer.cancel()
    }

    /**
     * Example: bookMode 1, an empty prefix and "Online Social Club" give "You have canceled your
     * standby for Social Club on " followed by the date and ".".
     */
    private fun getCancelAlertMsg(classDetailsResponseItem: ClassDetailsResponseItem): StringBuilder {
        val msg = StringBuilder()
        msg.append("You have canceled your ")
        val bm = classDetailsResponseItem.bookMode
        if (bm != null) {
            msg.append(if (bm == 1) "standby for " else "")
        }
        msg.append(BookingUtils.getOnlineStatus(classDetailsResponseItem))
        msg.append(classDetailsResponseItem.classTypeName.replace("Online ","") + " on ")
        msg.append(if (classDetailsResponseItem!!.startDate == null) "" else HelperFunctions.getDayMonthDateYear(HelperFunctions.getFormattedServerDate(classDetailsResponseItem!!.startDate!!)))
        return msg.append(".")
    }

    /**
     * Meant to be called after a successful cancellation. Without a last selected item, completion
     * runs at once with no dialog, no analytics and no reload. Otherwise the title reads, for
     * example, "Standby for Encounter Canceled" for a standby Encounter.
     */
    fun showCancelConfirmationMsg(completion: () -> Unit) {
        if (lastSelectedItem == null) {
            completion()
            return
        }
        val title = StringBuilder()
        val bm = lastSelectedItem!!.bookMode
        if (bm != null) {
            title.append(if (bm == 1) "Standby for " else "")
        }
        title?.append(BookingUtils.getOnlineStatus(lastSelectedItem!!))
        HelperFunctions.showOkActionAlertDialog(context,
                title = title.toString() + getItemTitle(lastSelectedItem!!.classTypeName) + " Canceled",
                msg = getCancelAlertMsg(lastSelectedItem!!).toString(),
                okTxt = "OK", completion = {
            var str = ""
            if (BookingUtils.getOnlineStatus(lastSelectedItem!!).isNotEmpty()) {
                // Example: an empty online-status prefix and "Social Club" give the event
                // "social_club_cancel"; a non-empty prefix adds "online_" in front.
                str = "online_"
            }
            str += getItemTitle(lastSelectedItem!!.classTypeName).replace(' ', '_').toLowerCase()
            Log.d("checkin33", str)
            AnalyticsApplication.sendFireBaseEvent(context, str + "_cancel", "class_cancelled")
            lastSelectedItem = null
            completion()
            // The list and the class count are reloaded, so the cancelled class leaves the list.
            callback.getDataFromBackend()
        })
    }

    /**
     * View type ids from 10 to 16, returned only by getItemViewType.
     */
    companion object {
        const val CHANNEL_CLASS: Int = 13
        const val COMP_CLASS: Int = 12
        const val EC_CLASS: Int = 15
        const val ENCOUNTER: Int = 10
        const val ONLINE_EC: Int = 14
        const val OTHER_CLASS: Int = 16
        const val SOCIAL_CLUB: Int = 11
        val TAG: String = BookingAdapter::class.java.getSimpleName()
    }

}
