/*
 * Hosts a two-page lesson player in a ViewPager2: page 0 shows an interaction fragment chosen from
 * the view model's current interaction type and subtype, and page 1 shows the reference list.
 * onCreate parses the lesson JSON held in LessonFlow into a DSWLessonModel, builds a
 * LessonViewModel positioned at LessonFlow.activityIndex, and only then installs the pager
 * adapter; without JSON the activity finishes at once. The view model calls back through
 * loadActivity to rebuild the pager and through redirectEOLScreen to leave the lesson, while
 * ReferenceFragment calls back to return to page 0 or to close. The fragment field remembers the
 * last interaction created so that back presses can be forwarded to it.
 */
package com.veldazo.dswplayer.lesson.view

import android.os.Bundle
import android.view.View
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.veldazo.dswplayer.ActivityDuration
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.dswplayer.databinding.ActivityMainPlayerBinding
import com.veldazo.dswplayer.endOfLesson.view.EndOfLessonCompletionActivity
import com.veldazo.dswplayer.endOfLesson.view.EndOfLessonIncompleteActivity
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.choosePhrase.view.ChoosePhraseFragment
import com.veldazo.dswplayer.interactions.dnd.categorise.fragment.DnDCategoriseFragment
import com.veldazo.dswplayer.interactions.dnd.poolIntoGaps.view.DnDPoolIntoGapsFragment
import com.veldazo.dswplayer.interactions.essay.view.fragment.EssayFragment
import com.veldazo.dswplayer.interactions.fillIn.view.fragment.FillInFragment
import com.veldazo.dswplayer.interactions.gapFill.view.GapFillFragment
import com.veldazo.dswplayer.interactions.matchingSentences.view.MatchingSentencesFragment
import com.veldazo.dswplayer.interactions.orderingSentences.view.fragment.OrderingSentencesFragment
import com.veldazo.dswplayer.interactions.shortAnswers.view.fragment.ShortAnswersFragment
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.viewModel.LessonViewModel
import com.veldazo.dswplayer.references.view.ReferenceFragment

class MainActivityPlayer : AppCompatActivity(), ReferenceFragment.Callback, LessonViewModel.Callback {

    private lateinit var binding: ActivityMainPlayerBinding

    lateinit var lessonViewModel: LessonViewModel
    /**
     * Starts as a plain Fragment and is only replaced when loadInteractionFragment matches a known
     * type, so until then onBackPressed has no interaction class to forward to.
     */
    var fragment: Fragment = Fragment()

    lateinit var objectViewPagerPageChangeCallback: ViewPager2.OnPageChangeCallback

    var tag: String = MainActivityPlayer::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A null lesson JSON ends the activity before the view model exists, and the return keeps
        // the lateinit accesses below from running.
        if (LessonFlow.currentLessonJson != null) {
            // toString turns the stored JSON back into text so that Gson can map it onto
            // DSWLessonModel.
            val lessonModel = HelperFunctions.gson.fromJson(
                LessonFlow.currentLessonJson.toString(),
                DSWLessonModel::class.java
            )

            lessonViewModel = LessonViewModel(lessonModel, this)
            // This runs before setContentFragment, so the pager's first createFragment call reads
            // the view model after the jump to LessonFlow.activityIndex.
            lessonViewModel.jumpToActivity(LessonFlow.activityIndex)
        } else {
            finish()
            return
        }
        setContentFragment()
        // After a recreate the system restores page 0 itself (ViewPager2 tags it "f0"), so back
        // goes to that interaction.
        savedInstanceState?.let { fragment = supportFragmentManager.findFragmentByTag("f0") ?: fragment }

        // Every scroll-state change, including a swipe between the interaction and the reference
        // page, closes the soft keyboard.
        objectViewPagerPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                HelperFunctions.closeKeyboard(this@MainActivityPlayer)
            }
        }

        binding.parentViewpager.registerOnPageChangeCallback(objectViewPagerPageChangeCallback)
        binding.parentViewpager.requestDisallowInterceptTouchEvent(true)

        lessonViewModel.loadingScreen.observe(this) {
            binding.dswPlayerLoader.visibility = if (it) View.VISIBLE else View.GONE
            binding.dswPlayerLoadingBar.visibility = if (it) View.VISIBLE else View.GONE
        }

        // The error overlay reuses the loader view but keeps the bar hidden, so whichever of the
        // two LiveData values emits last decides whether the loader shows.
        lessonViewModel.showErrorOverlay.observe(this) {
            binding.dswPlayerLoader.visibility = if (it) View.VISIBLE else View.GONE
            binding.dswPlayerLoadingBar.visibility = View.GONE
        }
    }

    // For showing loader
    fun showActivityLoader(loading: Boolean) {
        // postValue lets this be called off the main thread; the observers in onCreate apply the
        // change later on the main thread.
        lessonViewModel.loadingScreen.postValue(loading)
    }

    override fun loadActivity() {
        // Nulling the adapter first makes the pager drop the pages of the old adapter before the
        // new one builds pages for the activity the view model now points at.
        binding.parentViewpager.adapter = null
        setContentFragment()
    }

    // Page 0 holds the interaction, page 1 the reference
    private fun setContentFragment() {
        binding.parentViewpager.adapter = object : FragmentStateAdapter(this) {
            // The count is fixed at two, so position 0 is the interaction and any other position
            // is the reference.
            override fun getItemCount(): Int = 2

            override fun createFragment(position: Int): Fragment =
                if (position == 0) loadInteractionFragment() else loadReferenceFragment()
        }
    }

    // loading interactions
    fun loadInteractionFragment(): Fragment {

        // If dswInteraction is null, or its type or subtype matches no branch, the field keeps its
        // previous value and that same instance receives the new arguments below.
        when (lessonViewModel.dswInteraction?.type) {
            "fill_in" -> fragment = FillInFragment()
            "multiple_choice" -> {
                // The !! holds here because this branch only runs when the safe call above
                // produced a non-null type.
                when (lessonViewModel.dswInteraction!!.subType) {
                    "choose_phrase" -> {
                        fragment = ChoosePhraseFragment()
                    }
                    "gap_fill_columns", "gap_fill_multi_item" -> {
                        fragment = GapFillFragment()
                    }
                }
            }
            "writing" -> {
                when (lessonViewModel.dswInteraction!!.subType) {
                    "short_answers_multi_part", "short_answers_columns" -> {
                        fragment = ShortAnswersFragment()
                    }
                    "essay" -> {
                        fragment = EssayFragment()
                    }
                }
            }
            "drag_and_drop" -> {
                when (lessonViewModel.dswInteraction!!.subType) {
                    "categorise" -> fragment = DnDCategoriseFragment()
                    "pool_into_gaps_multi_item", "pool_into_gaps_columns" -> {
                        fragment = DnDPoolIntoGapsFragment()
                    }
                }
            }
            "matching" -> {
                fragment = MatchingSentencesFragment()
            }
            // ordering interaction
            "ordering" -> {
                fragment = OrderingSentencesFragment()
            }
            else -> {

            }
        }
        // Every interaction fragment receives the whole lesson model and the current activity
        // under the same two keys.
        fragment.arguments = Bundle().also { bundle ->
            bundle.putParcelable("lessonKey", lessonViewModel.lessonModel)
            bundle.putParcelable("activityKey", lessonViewModel.dswActivity)
        }
        ActivityDuration.setDuration(1)

        return fragment
    }

    // loading reference
    fun loadReferenceFragment(): Fragment {
        // This local variable shadows the field, so the reference page never becomes the target of
        // onBackPressed.
        val fragment = ReferenceFragment()
        fragment.arguments = Bundle().also {
            it.putParcelableArrayList(
                "referenceKey",
                lessonViewModel.dswReference
            )
        }
        return fragment
    }

    /**
     * In review mode the lesson always returns to the library. Otherwise, a completed lesson
     * returns to the library if the end-of-lesson screen was already viewed and shows the
     * completion screen if not, and an incomplete lesson shows the incomplete screen. For example,
     * with isReviewMode false, isCompleted true and isEndOfLessonViewed null, the == true test
     * fails and the completion screen opens. finish runs in every case.
     */
    override fun redirectEOLScreen(isCompleted: Boolean) {
        if (LessonFlow.isReviewMode) {
            redirectDSWLibraryApp()
        } else if (!LessonFlow.isReviewMode) {
            if (isCompleted) {
                if (LessonFlow.isEndOfLessonViewed == true) {
                    redirectDSWLibraryApp()
                } else {
                    startActivity(Intent(this, EndOfLessonCompletionActivity::class.java))
                }
            } else if (!isCompleted) {
                startActivity(Intent(this, EndOfLessonIncompleteActivity::class.java))
            }
        }
        finish()
    }

    private fun redirectDSWLibraryApp(){
        LessonFlow.dswActivityCompleted()
    }

    override fun closeButtonClicked() {
        // The true argument animates the swipe back from the reference page to the interaction.
        binding.parentViewpager.setCurrentItem(0, true)
    }

    override fun closeInteractions() {
        // This takes the same exit as redirectEOLScreen in review mode, but without any
        // end-of-lesson screen.
        LessonFlow.dswActivityCompleted()
        finish()
    }

    override fun onBackPressed() {
        // Back is handed to the current interaction fragment; for any other fragment type the
        // press does nothing here.
        when (fragment) {
            is FillInFragment -> {
                (fragment as FillInFragment).onBackPressed()
            }
            is ChoosePhraseFragment -> {
                (fragment as ChoosePhraseFragment).onBackPressed()
            }
            is EssayFragment -> {
                (fragment as EssayFragment).onBackPressed()
            }
            is DnDPoolIntoGapsFragment -> {
                (fragment as DnDPoolIntoGapsFragment).onBackPressed()
            }
            is DnDCategoriseFragment -> {
               (fragment as DnDCategoriseFragment).onBackPressed()
            }
            is GapFillFragment -> {
                (fragment as GapFillFragment).onBackPressed()
            }
            is MatchingSentencesFragment -> {
                (fragment as MatchingSentencesFragment).onBackPressed()
            }
            is OrderingSentencesFragment -> {
                (fragment as OrderingSentencesFragment).onBackPressed()
            }
            is ShortAnswersFragment -> {
                (fragment as ShortAnswersFragment).onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The check is needed because onCreate returns before creating the callback when no lesson
        // JSON exists, while binding is already set by then.
        if (::objectViewPagerPageChangeCallback.isInitialized) {
            binding.parentViewpager.unregisterOnPageChangeCallback(objectViewPagerPageChangeCallback)
        }
    }
}
