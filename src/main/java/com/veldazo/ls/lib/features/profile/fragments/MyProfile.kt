/*
 * Shows a user's profile as read-only sections (contact, basic details, about me,
 * personalization), filled from a ProfileViewModel that is scoped to the host activity.
 * onViewCreated registers one LiveData observer per section, and each observer passes its data
 * object's fields to a helper. Each helper sets text, visibility or text color on views found
 * again through requireView() on every update. The four edit icons all hand off to
 * ProfileActivity.editAlert(). Social network entries become tappable icons that open their
 * address through an ACTION_VIEW intent.
 */
package com.veldazo.ls.lib.features.profile.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.analytics.AnalyticsApplication
import com.veldazo.ls.lib.features.profile.ProfileActivity
import com.veldazo.ls.lib.features.profile.viewModel.ProfileViewModel

class MyProfile : Fragment() {

    /**
     * Set in onViewCreated, so reading it earlier throws UninitializedPropertyAccessException;
     * because it is fetched from the activity's provider, every caller using the same activity
     * gets this same instance and its LiveData.
     */
    private lateinit var viewModel: ProfileViewModel

    companion object {
        /**
         * Builds the fragment with no arguments bundle; all data arrives later through the shared
         * view model.
         */
        fun newInstance(): MyProfile {
            return MyProfile()
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reports the screen and then an event, both with the same name pair; requireActivity()
        // throws if the fragment is not attached.
        AnalyticsApplication.sendFireBaseScreen(requireActivity(), "my_profile_about", "MyProfile")
        AnalyticsApplication.sendFireBaseEvent(requireActivity(), "my_profile_about", "MyProfile")
        //* View Model Live Data Observers *
        viewModel = ViewModelProviders.of(requireActivity()).get(ProfileViewModel::class.java)
        //Contact Data...
        viewModel.contactData.observe(viewLifecycleOwner, Observer {
            // requireView() is safe inside these observers, because LiveData only delivers to a
            // viewLifecycleOwner that is at least STARTED, and so the view exists.
            requireView().findViewById<TextView>(R.id.emailID).text = it.email
            contacts(it.preferContact, it.mobile, it.homeTelephone, it.workTelephone)
            socialIcons(it.socialNetworks)
        }
        )
        //Basic Data...
        viewModel.basicData.observe(viewLifecycleOwner, Observer {
            // Birth date and gender are shown exactly as received, with no formatting or blank
            // handling, unlike the fields passed to basicDetails.
            requireView().findViewById<TextView>(R.id.dateOfBirth).text = it.birthDay
            requireView().findViewById<TextView>(R.id.genderInfo).text = it.gender
            basicDetails(it.territory, it.nativeLanguage, it.secondaryLanguage, it.profession)
        }
        )
        //About Me Data...
        viewModel.aboutMeData.observe(viewLifecycleOwner, Observer {
            aboutMe(it.aboutMe, it.hobbies, it.whyEnglish)
        }
        )
        //Personalization Data...
        viewModel.personalization.observe(viewLifecycleOwner, Observer {
            personalization(it.personalMotivate, it.iStudyEnglish)
        }
        )

        // All four edit icons lead to the same editAlertMsg call, so no section has an editor of
        // its own here.
        val contactEdit = requireView().findViewById<ImageView>(R.id.contactEdit)
        contactEdit.setOnClickListener {
            editAlertMsg()
        }
        val basicEdit = requireView().findViewById<ImageView>(R.id.basicInfoEdit)
        basicEdit.setOnClickListener {
            editAlertMsg()
        }
        val storyEdit = requireView().findViewById<ImageView>(R.id.myStoryEdit)
        storyEdit.setOnClickListener {
            editAlertMsg()
        }
        val personalMotivateEdit = requireView().findViewById<ImageView>(R.id.personalizeEdit)
        personalMotivateEdit.setOnClickListener {
            editAlertMsg()
        }
    }

    //Main Methods....
    private fun contacts(
        preferContact: String?,
        mobile: String?,
        homeTelephone: String?,
        workTelephone: String?
    ) {
        //Prefer Contact...
        if (preferContact.isNullOrBlank()) {
            // A null or blank preferred contact falls back to the email label rather than leaving
            // the field empty.
            requireView().findViewById<TextView>(R.id.preferContactInfo).text =
                getString(R.string.email)
        } else {
            requireView().findViewById<TextView>(R.id.preferContactInfo).text = preferContact
        }
        //Mobile Telephone...
        if (mobile.isNullOrBlank()) {
            // The heading and value are hidden or shown together, so a blank number leaves no
            // empty label behind.
            requireView().findViewById<TextView>(R.id.mobileHeading).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.mobileTelephone).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.mobileHeading).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.mobileTelephone).visibility = View.VISIBLE
            // The number is split on "-". "555" has one part and is shown as is; "44-2071234"
            // becomes "(44) 2071234"; with more dashes, "1-555-1234" shows "(1) 555" and the parts
            // after the second are not shown.
            if (mobile.split("-").size == 1) {
                requireView().findViewById<TextView>(R.id.mobileTelephone).text =
                    mobile.split("-")[0]
            } else {
                requireView().findViewById<TextView>(R.id.mobileTelephone).text =
                    "(" + mobile.split("-")[0] + ") " + mobile.split("-")[1]
            }
        }
        //Home Telephone...
        if (homeTelephone.isNullOrBlank()) {
            // Home and work numbers are shown verbatim, without the dash formatting applied to the
            // mobile number.
            requireView().findViewById<TextView>(R.id.homeTelephoneHeading).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.homeTelephoneNum).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.homeTelephoneHeading).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.homeTelephoneNum).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.homeTelephoneNum).text = homeTelephone
        }
        //Work Telephone...
        if (workTelephone.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.workTelephoneHeading).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.workTelephoneNum).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.workTelephoneHeading).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.workTelephoneNum).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.workTelephoneNum).text = workTelephone
        }
    }

    /**
     * Builds a fresh list of the four icon slots on every call; an entry is null when the view is
     * gone or the id is missing, but the list length stays four.
     */
    private fun getSocialIconsList(): ArrayList<ImageView?> {
        return arrayListOf(
            view?.findViewById(R.id.socialNetworkImage1),
            view?.findViewById(R.id.socialNetworkImage2),
            view?.findViewById(R.id.socialNetworkImage3),
            view?.findViewById(R.id.socialNetworkImage4)
        )
    }

    /**
     * Keys are matched exactly, including case and spaces, against each network's "Name" value; a
     * new network needs both a key here and a drawable.
     */
    private fun getIconImages(): MutableMap<String, Int> {
        return mutableMapOf(
            "Pinterest" to R.drawable.ic_pinterest_ls,
            "Facebook" to R.drawable.ic_facebook_ls,
            "Twitter" to R.drawable.ic_twitter_ls,
            "LinkedIn" to R.drawable.ic_linkedin_ls,
            "Google Plus" to R.drawable.ic_google_plus_ls,
            "WeChat" to R.drawable.ic_wechat_ls,
            "RenRen" to R.drawable.ic_renren_ls,
            "Sina Weibo" to R.drawable.ic_seina_ls
        )
    }

    private fun socialIcons(socialNetworks: ArrayList<Map<String, String>>?) {
        //Social Network...
        if (socialNetworks == null) {
            requireView().findViewById<TextView>(R.id.socialNetworkHeading).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.socialNetwork).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.socialNetworkHeading).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.socialNetwork).visibility =
                View.VISIBLE
            // maxIcons is four, because null entries still count toward the size. With two
            // networks, slots 0 and 1 are filled and slots 2 and 3 are hidden; with six, only the
            // first four appear.
            val maxIcons = getSocialIconsList().size
            if (maxIcons > 0) {
                for (i in 0 until maxIcons) {
                    if (i < socialNetworks.size) {
                        getSocialIconsList()[i]?.visibility = View.VISIBLE
                        // A network with no icon in getIconImages() leaves its slot hidden. The
                        // click handler captures i, so each icon opens its own entry's "Address",
                        // and an entry without one does nothing.
                        val currentIcon = getIconImages()[socialNetworks[i]["Name"]]
                        val iconView = getSocialIconsList()[i]
                        if (currentIcon == null) iconView?.visibility = View.GONE
                        else iconView?.setImageResource(currentIcon)
                        iconView?.setOnClickListener {
                            socialNetworks[i]["Address"]?.let { it1 -> socialNetworksRedirect(it1) }
                        }
                    } else {
                        // Slots past the end of the list are hidden explicitly, so icons from an
                        // earlier, longer update do not linger.
                        getSocialIconsList()[i]?.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * The four fields follow one rule: a null or blank value hides both its heading and its value,
     * and otherwise both are made visible and the value is shown.
     */
    private fun basicDetails(
        territory: String?,
        nativeLanguage: String?,
        secondaryLanguage: String?,
        profession: String?
    ) {
        // Visibility is set in both branches because the observer can fire again with different
        // data, and a view hidden earlier must be shown again.
        if (territory.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.territoryHeading).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.territoryInfo).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.territoryHeading).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.territoryInfo).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.territoryInfo).text = territory
        }
        if (nativeLanguage.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.languageHeading).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.language).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.languageHeading).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.language).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.language).text = nativeLanguage
        }
        if (secondaryLanguage.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.secondaryLanguageHeading).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.secondaryLanguageInfo).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.secondaryLanguageHeading).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.secondaryLanguageInfo).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.secondaryLanguageInfo).text =
                secondaryLanguage
        }
        if (profession.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.professionHeading).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.professionInfo).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.professionHeading).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.professionInfo).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.professionInfo).text = profession
        }
    }

    /**
     * Empty fields show a prompt string in the muted color, and filled fields show the user's text
     * in the dark color, through changeTextColor.
     */
    private fun aboutMe(aboutMe: String?, hobbies: String?, whyEnglish: String?) {
        //About Me...
        if (aboutMe.isNullOrBlank()) {
            changeTextColor(requireView().findViewById(R.id.aboutMeInfo), false)
            requireView().findViewById<TextView>(R.id.aboutMeInfo).text =
                getString(R.string.about_yourself)
        } else {
            changeTextColor(requireView().findViewById(R.id.aboutMeInfo), true)
            requireView().findViewById<TextView>(R.id.aboutMeInfo).text = aboutMe
        }
        //Hobbies...
        if (hobbies.isNullOrBlank()) {
            changeTextColor(requireView().findViewById(R.id.hobbiesInfo), false)
            // The hobbies heading switches between two strings depending on whether hobbies were
            // given, so both branches must set it.
            requireView().findViewById<TextView>(R.id.hobbiesHeading).text =
                getString(R.string.hobbies_heading)
            requireView().findViewById<TextView>(R.id.hobbiesInfo).text =
                getString(R.string.hobbies_question)
        } else {
            requireView().findViewById<TextView>(R.id.hobbiesHeading).text =
                getString(R.string.interests_and_hobbies)
            requireView().findViewById<TextView>(R.id.hobbiesInfo).text = hobbies
            changeTextColor(requireView().findViewById(R.id.hobbiesInfo), true)
        }
        //Why English...
        if (whyEnglish.isNullOrBlank()) {
            changeTextColor(requireView().findViewById(R.id.studyEnglish), false)
            // Only the empty branch sets this heading, so it keeps whatever text it last had when
            // whyEnglish is filled.
            requireView().findViewById<TextView>(R.id.studyEnglishHeading).text =
                getString(R.string.i_study_english)
            requireView().findViewById<TextView>(R.id.studyEnglish).text =
                getString(R.string.study_english_question)
        } else {
            requireView().findViewById<TextView>(R.id.studyEnglish).text = whyEnglish
            changeTextColor(requireView().findViewById(R.id.studyEnglish), true)
        }
    }

    private fun personalization(motivation: String?, forEnglish: String?) {
        //Personal Motivate...
        if (motivation.isNullOrBlank()) {
            changeTextColor(requireView().findViewById(R.id.personalMotivateInfo), false)
            // These prompts are literal strings rather than resources, so they are not translated
            // along with the string resources used in aboutMe.
            requireView().findViewById<TextView>(R.id.personalMotivateInfo).text =
                "What are your personal motivation?"
        } else {
            requireView().findViewById<TextView>(R.id.personalMotivateInfo).text = motivation
            changeTextColor(requireView().findViewById(R.id.personalMotivateInfo), true)
        }
        //I am studying English...
        if (forEnglish.isNullOrBlank()) {
            changeTextColor(requireView().findViewById(R.id.iStudyEnglishInfo), false)
            requireView().findViewById<TextView>(R.id.iStudyEnglishInfo).text =
                "For what purpose you are studying English?"
        } else {
            changeTextColor(requireView().findViewById(R.id.iStudyEnglishInfo), true)
            requireView().findViewById<TextView>(R.id.iStudyEnglishInfo).text = forEnglish
        }
    }

    /**
     * true selects colorDark_ls for user-supplied text, and false selects profile_view_text for
     * placeholder prompts.
     */
    private fun changeTextColor(view: TextView, enable: Boolean) {
        when {
            enable -> {
                view.setTextColor(requireContext().getColor(R.color.colorDark_ls))
            }
            else -> {
                view.setTextColor(requireContext().getColor(R.color.profile_view_text))
            }
        }
    }

    private fun socialNetworksRedirect(msg: String) {
        // Uri.parse does no validation, so any address string reaches startActivity. If no app can
        // handle it, the ActivityNotFoundException is caught and the tap does nothing.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(msg))
        try {
            startActivity(redirect)
        } catch (e: ActivityNotFoundException) {
        }
    }

    private fun editAlertMsg() {
        // Null when the fragment is detached, in which case nothing happens. A host that is not a
        // ProfileActivity makes this cast throw ClassCastException.
        val activity = activity as ProfileActivity?
        activity?.editAlert()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Each call removes every observer tied to this view lifecycle on that LiveData, so the
        // next onViewCreated starts from only the observers it adds.
        viewModel.contactData.removeObservers(viewLifecycleOwner)
        viewModel.basicData.removeObservers(viewLifecycleOwner)
        viewModel.aboutMeData.removeObservers(viewLifecycleOwner)
    }
}
