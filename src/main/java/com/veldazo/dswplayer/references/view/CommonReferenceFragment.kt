/*
 * Shows one reference screen built from fragment arguments: a DSWReferenceContent parcelable and
 * an integer screen type. Grammar and communication types render the reference text into
 * contentText through replaceHtmlTags. The vocabulary type hides that text and adds one chip per
 * vocabulary entry to chipGroup. Any other type leaves the inflated layout unchanged. The binding
 * is created in onCreateView and filled in onViewCreated.
 */
package com.veldazo.dswplayer.references.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.veldazo.dswplayer.databinding.FragmentCommonReferenceBinding
import com.veldazo.dswplayer.databinding.VocabularyChipBinding
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.helpers.replaceHtmlTags
import com.veldazo.dswplayer.lesson.model.DSWReferenceContent

class CommonReferenceFragment : Fragment() {

    private var content: DSWReferenceContent? = null
    /**
     * Defaults to 0 when the argument is absent, and 0 matches no branch in setDataToView.
     */
    private var screenType: Int = 0
    private lateinit var binding: FragmentCommonReferenceBinding
    /**
     * Reassigned for every chip, so after the loop it refers only to the last chip added.
     */
    private lateinit var chipBinding: VocabularyChipBinding

    companion object {
        const val KEY_JSONDATA = "jsonData"
        const val SCREEN_TYPE = "screenType"

        /**
         * Values passed under SCREEN_TYPE to choose which setter fills the view.
         */
        const val VOCABULARY = 1
        const val GRAMMAR = 2
        const val COMMUNICATION = 3
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentCommonReferenceBinding.inflate(LayoutInflater.from(context), container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            content = it.getParcelable(KEY_JSONDATA)
            screenType = it.getInt(SCREEN_TYPE, 0)
        }
        setDataToView()
    }

    override fun onPause() {
        super.onPause()
        // Scrolls back to the top so the screen starts there when shown again.
        binding.scrollView.smoothScrollTo(0, 0)
    }

    private fun setDataToView() {
        when (screenType) {
            VOCABULARY -> setVocabularyData()
            GRAMMAR -> setGrammarData()
            COMMUNICATION -> setCommunicationData()
            else -> return
        }
    }

    private fun setCommunicationData() {
        content?.reference?.let {
            binding.contentText.replaceHtmlTags(it)
        }
    }

    private fun setGrammarData() {
        content?.reference?.let {
            binding.contentText.replaceHtmlTags(it)
        }
    }

    /**
     * Each vocabulary string is converted with HelperFunctions.setHtml and added as a chip in list
     * order. An empty list leaves the visible group with no chips.
     */
    private fun setVocabularyData() {
        binding.chipGroup.visibility = View.VISIBLE
        binding.contentText.visibility = View.GONE
        val size = content?.vocabularyList?.size!!
        if (size > 0) {
            for (i in 0 until size) {
                // Inflated with attachToRoot false so that the explicit addView below attaches it
                // exactly once.
                chipBinding = VocabularyChipBinding.inflate(LayoutInflater.from(context), binding.chipGroup, false)
                chipBinding.root.text = HelperFunctions.setHtml(content?.vocabularyList!![i])
                binding.chipGroup.addView(chipBinding.root)
            }
        }
    }

}
