/*
 * Robolectric tests of booked and bookable classes, run against seeded classes and student records
 * in LsBRoutes. Tests open the dashboard's events tab or BookingActivity, wait for rows to appear,
 * and find each row by its contentDescription, which holds the class id. Server-side effects are
 * checked on the LsBRoutes records and the request log. The remaining-bookings count is followed
 * across cancel and book: it starts at 5, rises to 6 after a cancel and falls to 4 after a
 * booking. classTimeRules checks the join, start and late-join boundaries directly on
 * BookingUtils.
 */
package com.veldazo.ls.lib.features.events

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.features.POSITIVE
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.events.utils.BookingUtils
import com.veldazo.ls.lib.features.dashboard.fragments.BookedClassFragment
import com.veldazo.ls.lib.features.press
import com.veldazo.ls.lib.features.shownDialog
import com.veldazo.ls.lib.features.signedIn
import com.veldazo.ls.lib.features.texts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.EntryRoutes
import stubserver.LsBRoutes
import testsupport.idleUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BookingTest {

    /**
     * Opens a fresh dashboard on the events tab, where the booked list is shown; each call builds
     * a new activity, so it reloads from the server.
     */
    private fun bookedClasses(): DashboardActivity {
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        activity.navigateToEvents()
        return activity
    }

    /**
     * Only attached children are read, so this is the visible rows in layout order, not the
     * adapter's data.
     */
    private fun DashboardActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.bookedClassList)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Throws NoSuchElementException when no row carries that class id, which fails the test at the
     * lookup.
     */
    private fun DashboardActivity.row(classId: String) = rows().first { it.contentDescription == classId }

    @Test
    fun bookedListShowsSeededBookingsAndCount() {
        signedIn()
        val activity = bookedClasses()
        // The two rows arrive from the server asynchronously; the count text is read only after
        // they have appeared.
        idleUntil { activity.rows().size == 2 }
        assertEquals("5", activity.findViewById<TextView>(R.id.countTv).text.toString())
        assertEquals(listOf("Encounter", "Social Club"), activity.rows().map { it.findViewById<TextView>(R.id.title).text.toString() })
        // The online Encounter starts in 5 minutes: its join window is open, cancel is gone.
        val encounter = activity.row("c-enc-1")
        assertEquals(View.VISIBLE, encounter.findViewById<View>(R.id.joinButton).visibility)
        assertEquals(View.GONE, encounter.findViewById<View>(R.id.cancel).visibility)
        assertTrue(encounter.texts().contains("Online Encounter started"))
        // The in-centre Social Club is days away: date, time and cancel show.
        val club = activity.row("c-sc-1")
        assertEquals(View.VISIBLE, club.findViewById<View>(R.id.cancel).visibility)
        assertEquals(View.GONE, club.findViewById<View>(R.id.joinButton).visibility)
        assertTrue(club.findViewById<TextView>(R.id.time).text.contains("m."))
    }

    @Test
    fun joinOpensTheClassAddress() {
        signedIn()
        val activity = bookedClasses()
        idleUntil { activity.rows().size == 2 }
        activity.row("c-enc-1").findViewById<View>(R.id.joinButton).performClick()
        var started: Intent? = null
        // nextStartedActivity takes the intent off the queue, so it is captured in the same call
        // that tests for it; a second read would miss it.
        idleUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertTrue(started!!.dataString!!.endsWith("/classroom/ref-enc-1?activityId=c-enc-1"))
        // The join also registers on the server that student u1001 accessed the class.
        assertTrue("ref-enc-1" in LsBRoutes.students.getValue("u1001").accessed)
    }

    @Test
    fun cancelFreesTheBookingAndGivesTheCountBack() {
        signedIn()
        val activity = bookedClasses()
        idleUntil { activity.rows().size == 2 }
        activity.row("c-sc-1").findViewById<View>(R.id.cancel).performClick()
        // Cancel asks for confirmation first; the second dialog, with its "You have canceled"
        // message, appears only after the server replies.
        shownDialog()!!.press(POSITIVE)                    // "Are you sure ...?" YES
        idleUntil { shownDialog()?.let { it.findViewById<TextView>(android.R.id.message)?.text?.startsWith("You have canceled") } == true }
        shownDialog()!!.press(POSITIVE)                    // "... Canceled" OK
        idleUntil { activity.rows().size == 1 }
        assertEquals("c-enc-1", activity.rows()[0].contentDescription)
        // The freed booking is given back: 5 becomes 6.
        assertEquals("6", activity.findViewById<TextView>(R.id.countTv).text.toString())
        assertTrue(LsBRoutes.students.getValue("u1001").bookings.none { it.classId == "c-sc-1" })
    }

    @Test
    fun bookAClassPutsItInTheBookedListAndLowersTheCount() {
        signedIn()
        // The events tab's BOOK CLASS opens the class types; Complementary Class opens the booking screen on its tab.
        val booked = bookedClasses()
        idleUntil { booked.rows().size == 2 }
        booked.findViewById<View>(R.id.bookClassButton).performClick()
        val typesIntent = shadowOf(booked).nextStartedActivity
        val types = Robolectric.buildActivity(BookingTypesActivity::class.java, typesIntent).setup().get()
        val list = types.findViewById<android.widget.LinearLayout>(R.id.bookingTypesList)
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == "Complementary Class" }.performClick()
        // The intent started by the types screen is what selects the Complementary Class tab.
        val booking = Robolectric.buildActivity(BookingActivity::class.java, shadowOf(types).nextStartedActivity).setup().get()

        val classes = booking.findViewById<RecyclerView>(R.id.availableClassList)
        fun row() = (0 until classes.childCount).map { classes.getChildAt(it) }.first { it.contentDescription == "c-cc-1" }
        // The list holds two complementary classes once loaded; c-cc-1 is the one booked.
        idleUntil { classes.childCount == 2 }
        row().findViewById<View>(R.id.bookButton).performClick()
        idleUntil { shownDialog()?.let { it.findViewById<TextView>(android.R.id.message)?.text?.startsWith("Your class is booked") } == true }
        shownDialog()!!.press(POSITIVE)
        // After OK the row shows the Booked status and hides its button; the row is looked up
        // afresh each time because rebinding can replace the view.
        idleUntil { row().findViewById<TextView>(R.id.status).isShown && row().findViewById<TextView>(R.id.status).text == "Booked" }
        assertEquals(View.GONE, row().findViewById<View>(R.id.bookButton).visibility)

        val again = bookedClasses()
        idleUntil { again.rows().size == 3 }
        assertTrue(again.rows().any { it.contentDescription == "c-cc-1" })
        // A new booking uses one: 5 becomes 4.
        assertEquals("4", again.findViewById<TextView>(R.id.countTv).text.toString())
    }

    @Test
    fun fullClassesCannotBeBookedAndCountsFromHundredShowTheConstant() {
        signedIn()
        // From 100 on, the count is shown as the three_digit_constant string instead of the
        // number, so 120 must show the constant.
        LsBRoutes.students.getValue("u1001").available = 120
        val booked = bookedClasses()
        idleUntil { booked.rows().size == 2 }
        assertEquals(booked.getString(R.string.three_digit_constant), booked.findViewById<TextView>(R.id.countTv).text.toString())

        val booking = Robolectric.buildActivity(BookingActivity::class.java,
            Intent().putExtra("fragment", BookingActivity.CLASS_TYPES.indexOf("Social Club"))).setup().get()
        val classes = booking.findViewById<RecyclerView>(R.id.availableClassList)
        idleUntil { classes.childCount == 2 }
        val full = (0 until classes.childCount).map { classes.getChildAt(it) }.first { it.contentDescription == "c-sc-2" }
        assertEquals("Full", full.findViewById<TextView>(R.id.status).text.toString())
        // A full class shows "Full" and no book button.
        assertFalse(full.findViewById<View>(R.id.bookButton).isShown)

        // The location filter: Social Clubs are all in the centre, so "Online" alone leaves none.
        fun filter(vararg picks: Int) {
            booking.findViewById<View>(R.id.bookingFilter).performClick()
            val dialog = shownDialog()!!
            picks.forEach { dialog.listView.performItemClick(dialog.listView.getChildAt(it), it, it.toLong()) }
            dialog.press(POSITIVE)
        }
        filter(0)
        idleUntil { booking.findViewById<View>(R.id.noClassContainer).isShown }
        // One chosen location gives the label "Filter (1)".
        assertEquals("Filter (1)", booking.findViewById<TextView>(R.id.bookingFilter).text.toString())
        // Items 0 and 1 are tapped on the same dialog, after which both Social Club rows must be
        // back.
        filter(0, 1)
        idleUntil { classes.isShown && !booking.findViewById<View>(R.id.noClassContainer).isShown && classes.childCount == 2 }
    }

    @Test
    fun aStarredUnitIsLeftOutOnlyWhereUnusedEncountersAreShown() {
        signedIn()
        // A copy of c-enc-2 with a new id and the unit "12*", starting in an hour with 4 places
        // and none taken.
        val json = LsBRoutes.classes.getValue("c-enc-2").json.deepCopy().apply {
            addProperty("classId", "c-enc-4"); addProperty("refClassId", "ref-enc-4"); addProperty("unitNumber", "12*")
        }
        LsBRoutes.classes["c-enc-4"] = LsBRoutes.SchoolClass(json, System.currentTimeMillis() + 60 * 60_000L, 4, 0)
        fun encounters(): RecyclerView {
            val classes = Robolectric.buildActivity(BookingActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.availableClassList)
            idleUntil { classes.childCount > 0 }
            return classes
        }
        var classes = encounters()
        // With the seeded student state the starred class is left out: only the two original
        // encounters show.
        assertEquals(listOf("c-enc-1", "c-enc-2"), (0 until classes.childCount).map { classes.getChildAt(it).contentDescription })

        // Without the unused-encounter setting the class shows with its unit as given.
        SharedContext.saveUserState(JSONObject(EntryRoutes.byName("student").state.toString()).put("showUnusedEncounters", false))
        classes = encounters()
        idleUntil { classes.childCount == 3 }
        assertTrue((0 until 3).map { classes.getChildAt(it) }.first { it.contentDescription == "c-enc-4" }.texts().contains("At work, Unit 12*"))
    }

    @Test
    fun aRefusedBookingKeepsTheListWorking() {
        signedIn()
        // No bookings left, so every booking attempt is refused.
        LsBRoutes.students.getValue("u1001").available = 0
        val controller = Robolectric.buildActivity(BookingActivity::class.java,
            Intent().putExtra("fragment", BookingActivity.CLASS_TYPES.indexOf("Complementary Class"))).setup()
        val booking = controller.get()
        val classes = booking.findViewById<RecyclerView>(R.id.availableClassList)
        idleUntil { classes.childCount == 2 }
        fun book() {
            (0 until classes.childCount).map { classes.getChildAt(it) }.first { it.contentDescription == "c-cc-1" }
                .findViewById<View>(R.id.bookButton).performClick()
            idleUntil { shownDialog()?.findViewById<TextView>(android.R.id.message)?.text == "You have no bookings left in this level." }
            shownDialog()!!.press(POSITIVE)
        }
        // The refusal is shown, and Book can be tapped again.
        book()
        book()

        // Back on the screen, the list is asked for again.
        val asked = stubserver.StubServer.log.size
        // Pausing and resuming the same activity must ask the server for the available classes
        // again.
        controller.pause().resume()
        idleUntil { "GET /lsapi/api/classes/available" in stubserver.StubServer.log.drop(asked) }
    }

    @Test
    fun classTimeRules() {
        // Each offset sits one minute either side of a 10-minute boundary, so a rule off by a
        // minute or more fails.
        val min = 60_000L
        fun at(offset: Long) = java.util.Date(System.currentTimeMillis() + offset)
        // Join opens 10 minutes before the start.
        assertFalse(BookingUtils.isShowJoinButton(at(11 * min)))
        assertTrue(BookingUtils.isShowJoinButton(at(9 * min)))
        // Started from the start time on.
        assertFalse(BookingUtils.isClassStarted(at(min)))
        assertTrue(BookingUtils.isClassStarted(at(-min)))
        // Late join closes 10 minutes after the start.
        assertFalse(BookingUtils.isClassExpired(at(-9 * min), "c"))
        assertTrue(BookingUtils.isClassExpired(at(-11 * min), "c"))
        // A class without a date never opens, starts or expires.
        assertFalse(BookingUtils.isShowJoinButton(null) || BookingUtils.isClassStarted(null) || BookingUtils.isClassExpired(null, "c"))
    }

    @Test
    fun afterTheLateJoinWindowOnlyAStudentWhoEnteredCanRejoin() {
        signedIn()
        val old = LsBRoutes.classes.getValue("c-enc-1")
        // The class now started 11 minutes ago, one minute past the late-join window.
        LsBRoutes.classes["c-enc-1"] = LsBRoutes.SchoolClass(old.json, System.currentTimeMillis() - 11 * 60_000L, old.capacity, old.taken)
        val activity = bookedClasses()
        idleUntil { activity.rows().size == 2 }
        val access = "GET /lsapi/api/classes/ref-enc-1/access"
        idleUntil { access in stubserver.StubServer.log }
        // Real time passes here so that any repeating check would have had the chance to ask again
        // before the count is taken.
        Thread.sleep(2500)
        idleUntil { true }
        // Asked once, not on every tick; never entered, so no join.
        assertEquals(1, stubserver.StubServer.log.count { it == access })
        assertEquals(View.GONE, activity.row("c-enc-1").findViewById<View>(R.id.joinButton).visibility)

        // Once the student is recorded as having entered, a freshly opened list shows join again,
        // even though the late-join window has closed.
        LsBRoutes.students.getValue("u1001").accessed.add("ref-enc-1")
        val again = bookedClasses()
        idleUntil { again.rows().size == 2 && again.row("c-enc-1").findViewById<View>(R.id.joinButton).visibility == View.VISIBLE }
    }
}
