/*
 * Drives the word-sorting screen under Robolectric. open builds CategoryWordsActivity from
 * categorise_words.json and a configuration, and sort repeats the pick-then-drop gesture. Each
 * test asserts on the feedback fragment, on the shared CategoriesAdapter.dAnswerList and on the
 * score extra of the next activity started. The controller kept in screen is destroyed after every
 * test, so each test has to call open first. In the delayed test the controller is also paused and
 * resumed around the second screen.
 */
package com.veldazo.sdk.interaction

import com.veldazo.sdk.R
import com.veldazo.sdk.activity.ResultActivity
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.adapter.CategoriesAdapter
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.view.CategoryAnswerActivity
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.view.CategoryWordsActivity
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CategoriseWordsTest {

    /**
     * Set by open and read by tearDown; a test that never calls open leaves it uninitialised, and
     * tearDown then throws.
     */
    private lateinit var screen: ActivityController<CategoryWordsActivity>

    @Before
    fun setUp() = SdkB.start()

    @After
    fun tearDown() {
        screen.destroy()
    }

    private fun open(config: ConfigurationJson = SdkB.config()): CategoryWordsActivity {
        val intent = SdkB.intent(CategoryWordsActivity::class.java, "categorise_words.json", config)
        screen = Robolectric.buildActivity(CategoryWordsActivity::class.java, intent).setup()
        SdkB.idle()
        return screen.get()
    }

    /** Opens the choices, picks [word] and taps the category column [category]. */
    private fun sort(activity: CategoryWordsActivity, word: String, category: Int) {
        SdkB.click(activity, R.id.choiceContainer)
        SdkB.tap(activity, word)
        SdkB.idle(600)
        SdkB.tap(activity, "category$category")
    }

    @Test
    fun wordsSortedIntoCategoriesAreCheckedAndScored() {
        val activity = open()
        sort(activity, "apple", 1)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("AnswerSpecificFeedbackFragment"))
        // Column 1 is Vehicles, as the second test's assertion shows, so apple dropped there is
        // wrong and is not kept: the list stays empty.
        assertEquals(0, CategoriesAdapter.dAnswerList.size)
        sort(activity, "apple", 0)
        sort(activity, "banana", 0)
        sort(activity, "bus", 1)
        sort(activity, "train", 1)
        SdkB.idle(2000)
        SdkB.click(activity, R.id.nextButton)
        val result = SdkB.started(activity)!!
        assertEquals(ResultActivity::class.java.name, result.component?.className)
        // Four words give 75 as three of four, so apple's wrong first drop still costs it even
        // though it was sorted right afterwards.
        assertEquals("75", result.getStringExtra("score"))
    }

    @Test
    fun delayedWordsCanBeMovedInTheCategoryScreenBeforeSubmit() {
        // With delayed checking, the wrong drop of apple is not settled, so it can still be moved
        // before Submit.
        val activity = open(SdkB.config(delayed = true, paginated = true))
        sort(activity, "apple", 1)
        sort(activity, "banana", 0)
        sort(activity, "bus", 1)
        sort(activity, "train", 1)
        // Tapping a column with nothing picked opens its words; "apple" moves to Fruit there.
        SdkB.tap(activity, "category1")
        val intent = SdkB.started(activity)!!
        assertEquals(CategoryAnswerActivity::class.java.name, intent.component?.className)
        // The sorting screen is paused while the answer screen is built from the started intent,
        // and it is resumed below as if returning from it.
        screen.pause()
        val answers = Robolectric.buildActivity(CategoryAnswerActivity::class.java, intent).setup().get()
        SdkB.tap(answers, "answer0")
        // Picking title 0 in the sheet moves the tapped word to the first column, Fruit, which the
        // assertion below checks.
        SdkB.tapInSheet(answers, "CategoryBottomSheetFragment", "category_title_0", 1100)
        // Sorted by word, the list runs apple, banana, bus, train, so the two fruits must be under
        // Fruit and the two vehicles under Vehicles; the adapter's static list is read directly.
        assertEquals(listOf("Fruit", "Fruit", "Vehicles", "Vehicles"), CategoriesAdapter.dAnswerList.sortedBy { it.answer }.map { it.category })
        screen.resume()
        SdkB.idle(1000)
        SdkB.click(activity, R.id.submitButton)
        SdkB.idle(2000)
        SdkB.click(activity, R.id.nextButton)
        // Only the placement at Submit is scored, so all four in place gives 100 even though apple
        // was first dropped wrong.
        assertEquals("100", SdkB.started(activity)!!.getStringExtra("score"))
    }
}
