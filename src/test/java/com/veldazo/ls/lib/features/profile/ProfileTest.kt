/*
 * Robolectric tests of the profile screen, reading the seeded student u1001 through the server.
 * profile opens ProfileActivity and waits until its page shows. The About tab is checked field by
 * field, including social-network icons and the edit dialog that leads to the web site. The
 * Progress tab is checked against figures computed from unit and lesson percentages.
 * profileMappingRules calls the view-model mapping functions directly, then adds a network that
 * has no icon to the served profile.
 */
package com.veldazo.ls.lib.features.profile

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.application.APIConfig
import com.veldazo.ls.lib.features.POSITIVE
import com.veldazo.ls.lib.features.press
import com.veldazo.ls.lib.features.profile.fragments.MyProfile
import com.veldazo.ls.lib.features.profile.viewModel.genderDetails
import com.veldazo.ls.lib.features.profile.viewModel.preferContactDetails
import com.veldazo.ls.lib.features.shownDialog
import com.veldazo.ls.lib.features.signedIn
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.LsBRoutes
import testsupport.idleUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileTest {

    /**
     * The profile arrives asynchronously; waiting for the page to show keeps the field reads below
     * from seeing empty views.
     */
    private fun profile(): ProfileActivity {
        val activity = Robolectric.buildActivity(ProfileActivity::class.java, Intent()).setup().get()
        idleUntil { activity.findViewById<View>(R.id.myProfilePage).isShown }
        return activity
    }

    private fun ProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aboutTabShowsTheStudentsDetails() {
        signedIn()
        val activity = profile()
        assertEquals("Li Wei", activity.text(R.id.userName))
        assertEquals("li.wei@example.com", activity.text(R.id.emailID))
        assertEquals("WeChat", activity.text(R.id.preferContactInfo))
        assertEquals("(86) 13800000001", activity.text(R.id.mobileTelephone))
        // Fields with no value are hidden, not shown empty.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.homeTelephoneNum).visibility)
        assertEquals("Male", activity.text(R.id.genderInfo))
        assertEquals("China", activity.text(R.id.territoryInfo))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.secondaryLanguageInfo).visibility)
        assertEquals("Work, Travel", activity.text(R.id.iStudyEnglishInfo))
        assertEquals(activity.getString(R.string.interests_and_hobbies),
            activity.text(R.id.hobbiesHeading))
        assertTrue(activity.findViewById<ImageView>(R.id.profileImage).drawable != null)

        // Two social networks: two icons, each opening its address.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE),
            listOf(R.id.socialNetworkImage1, R.id.socialNetworkImage2, R.id.socialNetworkImage3, R.id.socialNetworkImage4)
                .map { activity.findViewById<View>(it).visibility })
        activity.findViewById<View>(R.id.socialNetworkImage2).performClick()
        assertEquals("https://social.example/linkedin/liwei", shadowOf(activity).nextStartedActivity.dataString)

        // Editing happens on the web site.
        activity.findViewById<View>(R.id.profileImageEdit).performClick()
        shownDialog()!!.press(POSITIVE)
        // The positive button of the edit dialog opens APIConfig.baseUrl plus "/logout" in a
        // browser intent.
        assertEquals(APIConfig.baseUrl + "/logout", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun progressTabShowsTheComputedFigures() {
        signedIn()
        val activity = profile()
        // Tab 1 is Progress; its fragment loads on selection, so the test waits for the level
        // name.
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idleUntil { activity.findViewById<TextView?>(R.id.LevelProgressName)?.text?.isNotEmpty() == true }
        assertEquals("Level 1", activity.text(R.id.startLevel))
        assertEquals("Level 6", activity.text(R.id.endLevel))
        assertEquals("Sep 1, 2024", activity.text(R.id.startDate))
        assertEquals("Level 3", activity.text(R.id.LevelProgressName))
        // Units 9-12 of level 3 at 100, 100, 53 and 0 %: the level is 63 % done, the course (6 levels from 1) 43.83 %.
        assertEquals("63%", activity.text(R.id.levelPercent))
        assertEquals(4383, activity.findViewById<ProgressBar>(R.id.levelProgress).progress)
        assertEquals(listOf("U9", "U10", "U11", "U12"),
            listOf(R.id.unitProgress1, R.id.unitProgress2, R.id.unitProgress3, R.id.unitProgress4).map { activity.text(it) })
        // The lessons of the unit in progress (11).
        assertEquals(listOf("100%", "60%", "0%"), listOf(R.id.lesson1Percent, R.id.lesson2Percent, R.id.lesson3Percent).map { activity.text(it) })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.levelCompletedCard).visibility)

        // Back returns to the About tab, and the tab indicator follows.
        activity.onBackPressed()
        // Back is handled by the activity: it swaps the About fragment back in rather than
        // closing, and the tab indicator must follow to 0.
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.profileFragment) is MyProfile }
        assertEquals(0, activity.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition)
    }

    @Test
    fun profileMappingRules() {
        // Codes without a label give null, as for 5; 9 has its own label.
        assertEquals("Male", genderDetails(1))
        assertEquals("Prefer not to say", genderDetails(9))
        assertNull(genderDetails(5))
        val networks = JSONArray("""[{"socialNetworkName":"Twitter","isUserPreferred":false},{"socialNetworkName":"WeChat","isUserPreferred":true}]""")
        // The string "null" maps to empty text, not to null.
        assertEquals("", preferContactDetails("null", networks))
        assertEquals("Home Telephone", preferContactDetails("1", networks))
        // Code 4 takes the name of the network marked isUserPreferred, so WeChat is returned
        // rather than Twitter.
        assertEquals("WeChat", preferContactDetails("4", networks))
        assertNull(preferContactDetails("3", networks))

        // A network without an icon leaves its slot empty instead of failing the screen.
        signedIn()
        // The extra network goes into the profile object of the progress record, which is where
        // the screen reads its social networks.
        LsBRoutes.progressOf("u1001")!!.getAsJsonObject("profile").getAsJsonArray("socialNetworks").add(JsonParser.parseString(
            """{"socialNetworkName": "Other", "socialNetworkAddress": "https://social.example/other", "isUserPreferred": false}"""))
        val activity = profile()
        // The unknown network's slot stays hidden while the known ones still show, so one bad
        // entry does not stop the rest.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.socialNetworkImage3).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.socialNetworkImage2).visibility)
    }
}
