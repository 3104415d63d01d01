/*
 * Shows the result screen after an interaction and passes the user's choice back to the host
 * activity. newInstance stores a Type and a percentage in the fragment arguments. onCreateView
 * reads them back and takes the activity as Callback if it implements that interface.
 * onViewCreated then runs updateView, which sets the visible buttons, image, percentage, title and
 * description for the current Type, and attaches the click listeners. updateView uses
 * requireView(), so it works only between onCreateView returning and the view being destroyed.
 */
package com.veldazo.sdk.interaction.commonMC.view.fragment.result

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.veldazo.sdk.R
import com.veldazo.sdk.interaction.onboarding.OnboardingFlow

class ResultFragment : Fragment() {

    /**
     * Holds the inflated layout that onCreateView returns; the other methods reach the same view
     * through requireView().
     */
    var mView: View? = null

    /**
     * Defaults used when the fragment is created without arguments; onCreateView overwrites both
     * when arguments exist.
     */
    var type: Type = Type.ONLY_NEXT
    /**
     * Stays -1 only when there are no arguments, in which case any branch that shows the
     * percentage would display "-1%".
     */
    var percentage: Int = -1

    /**
     * Receives the retry and next taps; stays null when the activity does not implement Callback,
     * and then the taps do nothing.
     */
    var callback: Callback? = null

    companion object {
        /**
         * newInstance writes with these keys and onCreateView reads with them, so the two sides
         * must use the same constants.
         */
        private const val TYPE_KEY = "typeKey"
        private const val PERCENTAGE_KEY = "percentageKey"

        /**
         * The type is stored by its enum name rather than its ordinal, so reordering constants is
         * harmless but renaming one changes what valueOf accepts.
         */
        fun newInstance(type: Type, percentage: Int): ResultFragment {
            val fragment = ResultFragment()
            val args = Bundle()
            args.putString(TYPE_KEY, type.name)
            args.putInt(PERCENTAGE_KEY, percentage)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Each constant picks one branch in updateView. compulsoryRetry shows only for
     * COMPULSORY_RETRY_DO_OVER and ONLY_RETRY, retryButton only for OPTIONAL_RETRY_DO_OVER and
     * ONLY_NEXT_RETRY. The percentage is hidden for ONLY_NEXT, ONLY_NEXT_RETRY and ONLY_RETRY and
     * shown for the other six.
     */
    enum class Type {
        COMPULSORY_RETRY_DO_OVER,
        OPTIONAL_RETRY_DO_OVER,
        NO_RETRY_DO_OVER,
        AFTER_DO_OVER,
        AFTER_DO_OVER_LOW,
        ONLY_NEXT,
        ONLY_NEXT_PERCENTAGE,
        ONLY_NEXT_RETRY,
        ONLY_RETRY
    }

    /**
     * Both retry buttons call retryResultFragmentButtonClicked, and finishInteraction calls
     * nextResultFragmentButtonClicked.
     */
    interface Callback {
        fun retryResultFragmentButtonClicked()
        fun nextResultFragmentButtonClicked()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_result, container, false)

        arguments?.let {
            // A missing or null string falls back to ONLY_NEXT, for example no TYPE_KEY yields
            // Type.ONLY_NEXT. A string that matches no constant makes valueOf throw
            // IllegalArgumentException.
            type = Type.valueOf(it.getString(TYPE_KEY) ?: Type.ONLY_NEXT.name)
            // Bundle.getInt returns 0 for a missing key, so arguments without PERCENTAGE_KEY give
            // 0 here, not the -1 default.
            percentage = it.getInt(PERCENTAGE_KEY)
        }

        (activity as? Callback)?.let {
            callback = it
        }

        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs here rather than in onCreateView because requireView() throws until onCreateView
        // has returned.
        updateView()

        // INVISIBLE keeps the close button's layout space, unlike GONE. Its listener is still
        // attached below, but an invisible view receives no clicks.
        if (OnboardingFlow.isInProgress())
            requireView().findViewById<ImageView>(R.id.closeBtn).visibility = View.INVISIBLE

        // retryButton is the optional retry shown next to finishInteraction; compulsoryRetry is
        // the retry shown without it. Both lead to the same callback.
        requireView().findViewById<FloatingActionButton>(R.id.retryButton).setOnClickListener {
            callback?.retryResultFragmentButtonClicked()
        }
        requireView().findViewById<FloatingActionButton>(R.id.finishInteraction).setOnClickListener {
            callback?.nextResultFragmentButtonClicked()
        }
        requireView().findViewById<FloatingActionButton>(R.id.compulsoryRetry).setOnClickListener {
            callback?.retryResultFragmentButtonClicked()
        }
        // Closing hands off to the activity's back handling instead of a Callback method.
        requireView().findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
            activity?.onBackPressed()
        }

    }

    /**
     * Can be called again after changing type or percentage to refresh the screen, but only while
     * the view exists. Every branch sets all three buttons, so a switch of type leaves no stale
     * button. Branches that hide the percentage do not reset its text.
     */
    fun updateView() {
        when (type) {
            Type.COMPULSORY_RETRY_DO_OVER -> {
                requireView().findViewById<FloatingActionButton>(R.id.retryButton).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.finishInteraction).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.compulsoryRetry).visibility = View.VISIBLE

                // Plain string template, so percentage 72 shows "72%" with no clamping or
                // formatting.
                requireView().findViewById<TextView>(R.id.percent).text = "$percentage%"
                requireView().findViewById<TextView>(R.id.percent).visibility = View.VISIBLE

                // Low-score image together with the need-work title and message.
                requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_result_low_score)

                requireView().findViewById<TextView>(R.id.titleTv).text = resources.getString(R.string.result_need_work)
                requireView().findViewById<TextView>(R.id.description).text = resources.getString(R.string.result_need_work_completed_message)
            }

            Type.OPTIONAL_RETRY_DO_OVER -> {

                // Both the optional retry and finish show, so the user may either retry or
                // continue.
                requireView().findViewById<FloatingActionButton>(R.id.retryButton).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.finishInteraction).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.compulsoryRetry).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.percent).text = "$percentage%"
                requireView().findViewById<TextView>(R.id.percent).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_result_high_score)

                requireView().findViewById<TextView>(R.id.titleTv).text = resources.getString(R.string.congratulations_iap)
                requireView().findViewById<TextView>(R.id.description).text = resources.getString(R.string.completed_message)
            }

            Type.NO_RETRY_DO_OVER -> {
                // Only finishInteraction shows, with the high-score image and congratulation
                // texts; the next four branches show the same, except AFTER_DO_OVER_LOW, which
                // uses the low-score image.
                requireView().findViewById<FloatingActionButton>(R.id.retryButton).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.finishInteraction).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.compulsoryRetry).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.percent).text = "$percentage%"
                requireView().findViewById<TextView>(R.id.percent).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_result_high_score)

                requireView().findViewById<TextView>(R.id.titleTv).text = resources.getString(R.string.congratulations_iap)
                requireView().findViewById<TextView>(R.id.description).text = resources.getString(R.string.completed_message)
            }

            Type.AFTER_DO_OVER -> {

                requireView().findViewById<FloatingActionButton>(R.id.retryButton).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.finishInteraction).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.compulsoryRetry).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.percent).text = "$percentage%"
                requireView().findViewById<TextView>(R.id.percent).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_result_high_score)

                requireView().findViewById<TextView>(R.id.titleTv).text = resources.getString(R.string.congratulations_iap)
                requireView().findViewById<TextView>(R.id.description).text = resources.getString(R.string.completed_message)
            }

            Type.ONLY_NEXT_PERCENTAGE -> {

                requireView().findViewById<FloatingActionButton>(R.id.retryButton).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.finishInteraction).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.compulsoryRetry).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.percent).text = "$percentage%"
                requireView().findViewById<TextView>(R.id.percent).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_result_high_score)

                requireView().findViewById<TextView>(R.id.titleTv).text = resources.getString(R.string.congratulations_iap)
                requireView().findViewById<TextView>(R.id.description).text = resources.getString(R.string.completed_message)
            }

            // Uses the low-score image but still the congratulation title and message.
            Type.AFTER_DO_OVER_LOW -> {

                requireView().findViewById<FloatingActionButton>(R.id.retryButton).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.finishInteraction).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.compulsoryRetry).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.percent).text = "$percentage%"
                requireView().findViewById<TextView>(R.id.percent).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_result_low_score)

                requireView().findViewById<TextView>(R.id.titleTv).text = resources.getString(R.string.congratulations_iap)
                requireView().findViewById<TextView>(R.id.description).text = resources.getString(R.string.completed_message)
            }

            Type.ONLY_NEXT -> {
                requireView().findViewById<FloatingActionButton>(R.id.retryButton).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.finishInteraction).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.compulsoryRetry).visibility = View.GONE

                // INVISIBLE rather than GONE keeps the percent view's space in the layout, and its
                // text is left as it was.
                requireView().findViewById<TextView>(R.id.percent).visibility = View.INVISIBLE

                requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_result_correct)

                requireView().findViewById<TextView>(R.id.titleTv).text = resources.getString(R.string.congratulations_iap)
                requireView().findViewById<TextView>(R.id.description).text = resources.getString(R.string.completed_message)
            }

            Type.ONLY_NEXT_RETRY -> {
                // Same as ONLY_NEXT plus the optional retryButton.
                requireView().findViewById<FloatingActionButton>(R.id.retryButton).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.compulsoryRetry).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.finishInteraction).visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.percent).visibility = View.INVISIBLE

                requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_result_correct)

                requireView().findViewById<TextView>(R.id.titleTv).text = resources.getString(R.string.congratulations_iap)
                requireView().findViewById<TextView>(R.id.description).text = resources.getString(R.string.completed_message)
            }

            Type.ONLY_RETRY -> {
                // Only compulsoryRetry shows, so the only ways on are retrying or the close
                // button.
                requireView().findViewById<FloatingActionButton>(R.id.retryButton).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.compulsoryRetry).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.finishInteraction).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.percent).visibility = View.INVISIBLE

                // Pairs the correct image with the need-work title and message.
                requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_result_correct)

                requireView().findViewById<TextView>(R.id.titleTv).text = resources.getString(R.string.result_need_work)
                requireView().findViewById<TextView>(R.id.description).text = resources.getString(R.string.result_need_work_completed_message)
            }
        }
    }


}
