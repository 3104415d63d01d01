/*
 * Shared helpers with no state of their own. Server date-times are parsed as UTC and shown in
 * English formats. A 401 answer logs the user out and reopens the login screen, and the screen
 * orientation is chosen by device type. The object also builds several shapes of alert dialog and
 * checks for, and launches, other installed apps. Every date format is created anew on each call.
 */
package com.veldazo.ls.lib.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.text.Html
import android.view.LayoutInflater
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.android.volley.VolleyError
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.login.LoginActivity
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object HelperFunctions {
    /** Package of the digital-classroom app that joins online classes. */
    const val packageId = "com.digitalclassroom.example"

    /** Dates of the weekly study report, e.g. "2027-03-01". */
    val webServiceReportDateFormat: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

    /** Date-times sent by the server, in UTC, e.g. "2027-03-01T09:30:00Z". */
    fun getSimpleDateFormat(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Text that cannot be parsed gives null instead of an exception, and callers such as
     * LoginActivity treat that as no date.
     */
    fun getFormattedServerDate(date: String): Date? = try {
        getSimpleDateFormat().parse(date)
    } catch (e: Exception) {
        null
    }

    /** e.g. "Mon, Mar 1" */
    fun getDate(date: Date?): String = date?.let { SimpleDateFormat("EEE, MMM d", Locale.ENGLISH).format(it) } ?: ""

    /** The clock time, e.g. "9:30 a.m."; with [range] the class's hour range, e.g. "9:30 a.m. - 10:30 a.m.". */
    fun getShowTiming(date: Date?, range: Boolean): String {
        if (date == null) return ""
        // Uses the device time zone, unlike the UTC parser above, so a server time is shown as
        // local time.
        val format = SimpleDateFormat("h:mm a", Locale.ENGLISH)
        fun clock(d: Date) = format.format(d).replace("AM", "a.m.").replace("PM", "p.m.")
        // The end of the range is always the start plus one hour; the AM/PM markers are rewritten
        // after formatting.
        return if (range) clock(date) + " - " + clock(Date(date.time + 60 * 60 * 1000)) else clock(date)
    }

    /** e.g. "Monday, March 1, 2027" */
    fun getDayMonthDateYear(date: Date?): String =
        date?.let { SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.ENGLISH).format(it) } ?: ""

    /** e.g. "Mar 1" */
    fun getMonthDate(date: Date): String = SimpleDateFormat("MMM d", Locale.ENGLISH).format(date)

    /**
     * A 401 answer means the session is no longer accepted: the user is logged out and the login
     * screen opened; the caller then drops the error.
     */
    fun checkIsUnauthorized(error: VolleyError): Boolean {
        // Errors with no network response, or with any other status, are left to the caller.
        if (error.networkResponse?.statusCode != 401) return false
        // The session is cleared before the login screen opens.
        SharedContext.logoutUser()
        // Without a stored context the logout still happens and true is still returned, but no
        // screen opens.
        Session.context?.let {
            // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK removes every
            // screen of the old session.
            it.startActivity(Intent(it, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        return true
    }

    /** Tablets follow the sensor in every orientation, phones stay in portrait. */
    fun setOrientation(activity: Activity) {
        // is_tablet is a resource value, so the device's resource qualifiers decide which branch
        // is taken.
        activity.requestedOrientation = if (activity.resources.getBoolean(R.bool.is_tablet))
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun setDefaultToEnglish() {
        // Changes the JVM default locale, which affects any format created afterwards without an
        // explicit locale.
        Locale.setDefault(Locale.ENGLISH)
    }

    /** True when the student's onboarding has not been started yet and must be triggered. */
    fun validateOnBoarding(res: JSONObject): Boolean = res.has("triggered") && !res.getBoolean("triggered")

    /** Two buttons: [okTxt] runs [completion], [cancelTxt] (drawn in [buttonColor]) runs [cancelClicked]. */
    fun showActionAlertDialog(context: Context, title: String, msg: String, okTxt: String, cancelTxt: String,
                              completion: () -> Unit, cancelClicked: () -> Unit, buttonColor: Int = R.color.colorPrimary) {
        // Not cancelable, so only the two buttons close it.
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(okTxt) { _, _ -> completion() }
            .setNegativeButton(cancelTxt) { _, _ -> cancelClicked() }
            .show()
        // The buttons exist only once the dialog is shown, so the colour is set after show.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, buttonColor))
    }

    fun showOkActionAlertDialog(context: Context, title: String, msg: String, okTxt: String, completion: () -> Unit) {
        // Not cancelable: the single button is the only way out, and it always runs completion.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(okTxt) { _, _ -> completion() }
            .show()
    }

    /**
     * Cancelable, and the button has no listener, so it only dismisses the dialog.
     */
    fun showNoActionAlertDialog(context: Context, title: String, msg: String, okTxt: String) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(okTxt, null)
            .show()
    }

    fun showNoActionIconAlertDialog(context: Context, icon: Drawable, title: String, msg: String, okTxt: String,
                                    completion: () -> Unit) {
        // Can be dismissed without pressing the button, and in that case completion does not run.
        AlertDialog.Builder(context)
            .setIcon(icon)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(okTxt) { _, _ -> completion() }
            .show()
    }

    /**
     * A dialog showing [layout]. The positive button hands the layout's rating bar (if it has one) to
     * [onRating], then runs [onPositive]; the negative button (shown when [negativeTxt] is set) runs [onNegative].
     */
    fun showDialog(context: Context, layout: Int, title: String, positiveTxt: String, negativeTxt: String,
                   onRating: (RatingBar) -> Unit, onPositive: () -> Unit, onNegative: () -> Unit) {
        // Inflated without a parent because the dialog supplies its own container.
        val view = LayoutInflater.from(context).inflate(layout, null)
        val builder = AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(positiveTxt) { _, _ ->
                findRatingBar(view)?.let(onRating)
                // Runs after onRating, so the rating is handed over before the positive action.
                onPositive()
            }
        // The title is parsed as HTML, so markup in it is rendered.
        if (title.isNotEmpty()) builder.setTitle(Html.fromHtml(title))
        // With an empty negativeTxt, the dialog has only the positive button.
        if (negativeTxt.isNotEmpty()) builder.setNegativeButton(negativeTxt) { _, _ -> onNegative() }
        builder.show()
    }

    /**
     * Searches depth first in child order; the first rating bar found wins, and null is returned
     * when the layout has none.
     */
    private fun findRatingBar(view: android.view.View): RatingBar? = when (view) {
        is RatingBar -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findRatingBar(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /**
     * Not cancelable, so the user must either accept or cancel.
     */
    fun showDisclaimerAlertDialog(context: Context, onAccept: () -> Unit, onCancel: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(R.string.disclaimer_title)
            .setMessage(R.string.disclaimer_message)
            .setCancelable(false)
            .setPositiveButton(R.string.i_agree) { _, _ -> onAccept() }
            .setNegativeButton(R.string.disclaimer_cancel) { _, _ -> onCancel() }
            .show()
    }

    /**
     * The NameNotFoundException thrown for a missing package becomes false.
     */
    fun isAppInstalled(packageName: String, activity: Activity): Boolean = try {
        activity.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun launchApp(packageName: String, activity: Activity) {
        // A package without a launch intent is not started, and no error is raised.
        activity.packageManager.getLaunchIntentForPackage(packageName)?.let { activity.startActivity(it) }
    }

    /**
     * Same check as isAppInstalled, fixed to packageId and usable with any context.
     */
    fun isDCAppInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
