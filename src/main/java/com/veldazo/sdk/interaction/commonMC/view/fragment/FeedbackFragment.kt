/*
 * Shows feedback text and media in a bottom sheet and tints its header and description by a
 * CORRECT, WRONG or COMMON type. newInstance packs the text, media list and type name into
 * arguments. onCreateView reads the type for the colours, and onViewCreated hands the text and
 * media to the BaseGenericView and then starts loading. Shared playback is stopped when the sheet
 * opens and again when it closes. Both dismiss and cancel report closeFeedback to the optional
 * callback, and load failures are forwarded as internet or download errors.
 */
package com.veldazo.sdk.interaction.commonMC.view.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

class FeedbackFragment : BottomSheetDialogFragment() {
    enum class Type {
        CORRECT, WRONG, COMMON
    }

    @JvmField
    var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    interface Callback {
        fun closeFeedback()
        fun showInternetDisconnected()
        fun showDownloadError()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Stops whatever CurrentlyPlaying holds before this sheet builds its own media.
        CurrentlyPlaying.stopPlaying()
        CurrentlyPlaying.setPlayingInstant(null)
        val view = inflater.inflate(R.layout.fragment_answer_specific_feedback, container, false)
        val asf_header = view.findViewById<View>(R.id.asf_header)
        val asf_desc = view.findViewById<View>(R.id.asf_desc)
        val args = arguments
        if (args != null) {
            // Requires the type name stored by newInstance. A missing key throws at !!, and an
            // unknown name throws from valueOf.
            val type = Type.valueOf(args.getString(TYPE_KEY)!!)
            when (type) {
                Type.CORRECT -> {
                    asf_header.setBackgroundColor(requireContext().getColor(R.color.bg_asf_header_correct_iap))
                    asf_desc.setBackgroundColor(requireContext().getColor(R.color.bg_asf_desc_correct_iap))
                }
                Type.WRONG -> {
                    asf_header.setBackgroundColor(requireContext().getColor(R.color.bg_asf_header_wrong_iap))
                    asf_desc.setBackgroundColor(requireContext().getColor(R.color.bg_asf_desc_wrong_iap))
                }
                Type.COMMON -> {
                    asf_header.setBackgroundColor(requireContext().getColor(R.color.bg_asf_header_common_iap))
                    asf_desc.setBackgroundColor(requireContext().getColor(R.color.bg_asf_desc_common_iap))
                }
            }
        }
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Check if the device is a tablet
        if (resources.getBoolean(R.bool.is_tablet)) {
            dialog.setOnShowListener { dialogInterface ->
                val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as? FrameLayout
                if (bottomSheet != null) {
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        if (args != null) {
            requireView().findViewById<BaseGenericView>(R.id.customMedia).setAudioTimerVisible(false)
            requireView().findViewById<BaseGenericView>(R.id.customMedia).setFullscreen(false)
            // Text falls back to an empty string when none was given, because newInstance may
            // store a null text.
            requireView().findViewById<BaseGenericView>(R.id.customMedia)
                .setData(args.getString(TEXT_KEY,""),
                args.getParcelableArrayList(MEDIA_KEY),
                "AnswerSpecificFeedbackFragment")
        }
        view.findViewById<View>(R.id.asf_close)
            .setOnClickListener { v: View? -> dismiss() }
        requireView().findViewById<BaseGenericView>(R.id.customMedia).setRetryCount(-1)
        loadContent()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
    }

    /**
     * The first of the three handlers does nothing. The second and third forward to the callback
     * only when one is set, so a sheet without a callback ignores those outcomes.
     */
    private fun loadContent() {
        requireView().findViewById<BaseGenericView>(R.id.customMedia)
            .loadContent(
                {
                },
                {
                    if (callback != null) {
                        callback!!.showInternetDisconnected()
                    }
                },
                {
                    if (callback != null) {
                        callback!!.showDownloadError()
                    }
                })
    }

    /**
     * This is the path for the close button. onCancel repeats the same cleanup for cancellations
     * that do not pass through this method, so closeFeedback is reported either way.
     */
    override fun dismiss() {
        super.dismiss()
        CurrentlyPlaying.stopPlaying()
        CurrentlyPlaying.setPlayingInstant(null)
        if (callback != null) {
            callback!!.closeFeedback()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        CurrentlyPlaying.stopPlaying()
        CurrentlyPlaying.setPlayingInstant(null)
        if (callback != null) {
            callback!!.closeFeedback()
        }
    }

    companion object {
        private const val TYPE_KEY = "type"
        private const val TEXT_KEY = "text"
        private const val MEDIA_KEY = "media"
        /**
         * Text and media may be null. The type is stored by name and turned back into the enum in
         * onCreateView.
         */
        fun newInstance(
            text: String?,
            mediaViewData: java.util.ArrayList<CustomMediaViewData>?,
            type: Type
        ): FeedbackFragment {
            val fragment = FeedbackFragment()
            val args = Bundle()
            args.putString(TEXT_KEY, text)
            args.putParcelableArrayList(MEDIA_KEY, mediaViewData)
            args.putString(TYPE_KEY, type.name)
            fragment.arguments = args
            return fragment
        }
    }
}
