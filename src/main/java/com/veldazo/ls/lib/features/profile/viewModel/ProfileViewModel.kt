/*
 * Loads a user profile from the web service and splits one JSON response into separate LiveData
 * streams for contact, basic, story, personalization and picture data. getProfileData starts the
 * request. It passes profileDetails as the success callback and sends any error to errorShown.
 * profileDetails reads the JSON fields, turns JSON nulls into Kotlin nulls, and uses the top-level
 * helpers to map codes to labels and to flatten arrays. Each observer gets only its own section of
 * the profile.
 */
package com.veldazo.ls.lib.features.profile.viewModel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.ls.lib.webServices.WebServices
import org.json.JSONObject

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
     /**
      * Each of these is replaced by a new object on every successful load; old and new values are
      * never merged.
      */
     var contactData = MutableLiveData<ContactDetails>()
     var basicData = MutableLiveData<BasicDetails>()
     var aboutMeData = MutableLiveData<MyStoryDetails>()
     var profilePicture = MutableLiveData<ProfilePicture>()
     var loading = MutableLiveData<Boolean>()
    var errorShown = MutableLiveData<CustomVolley.ErrorMsg>()
    var personalization = MutableLiveData<Personalization>()

    fun getProfileData() {
        WebServices.getProfile(this::profileDetails,
            { t->Log.d("erroeprogf",t.toString())
                // The error object goes straight to observers, and profile LiveData set by earlier
                // loads keeps its old values.
                errorShown.value = t

            })
    }

    /**
     * All values are assigned with setValue, so this callback must run on the main thread.
     * Optional fields are read with data.get first, which throws JSONException if the key is
     * missing, and a JSONObject.NULL result becomes null. The fields email, birthDate, gender,
     * fullName and photoUri are read directly, so they are required. Assignments run in order, so
     * a failure partway leaves contactData updated while later LiveData keeps its old values. For
     * example, gender 2 becomes "Female", and an empty socialNetworks array gives a null list.
     */
    private fun profileDetails(data : JSONObject){

        /**contact Data*/

        contactData.value = ContactDetails(
            data.getString("email"),
            if(data.get("mobileTelephone") == JSONObject.NULL)null else data.getString(
                "mobileTelephone"),
            if(data.get("homeTelephone") == JSONObject.NULL)null else data.getString(
                "homeTelephone"),
            if(data.get("workTelephone") == JSONObject.NULL)null else data.getString(
                "workTelephone"),
            preferContactDetails(data.getString("preferredContactMethod"),
                data.getJSONArray("socialNetworks")),
            if(data.getJSONArray("socialNetworks").length()>0) socialIconsArray(data.getJSONArray("socialNetworks")) else null
            )

        /**Basic data */
        basicData.value = BasicDetails(
            data.getString("birthDate"),
            genderDetails(data.getInt("gender")),
            if(data.get("nationality") == JSONObject.NULL)null else data.getString(
                "nationality"),
            if(data.get("nativeLanguage") == JSONObject.NULL)null else data.getString(
                "nativeLanguage"),
            if(data.get("secondaryLanguage") == JSONObject.NULL)null else data.getString(
                "secondaryLanguage"),
            if(data.get("profession") == JSONObject.NULL)null else data.getString(
                "profession")
        )

        /**My Story Data */
        aboutMeData.value = MyStoryDetails(
            if(data.get("aboutMe") == JSONObject.NULL)null else data.getString(
                "aboutMe"),
            if(data.get("interestHobbies") == JSONObject.NULL)null else data.getString(
                "interestHobbies"),
            if(data.get("studyReason") == JSONObject.NULL)null else data.getString(
                "studyReason")


        )
        /**Personalization Data */

        personalization.value = Personalization(
            if(data.get("motivation") == JSONObject.NULL)null else data.getString(
                "motivation"),
            if(data.get("whyStudyEnglish") == JSONObject.NULL)null else personalizationArray(
                data.getJSONArray(
                    "whyStudyEnglish"
                )
            )

        )

        /**Profile pic data */
        profilePicture.value = ProfilePicture(
            data.getString("fullName"),
            data.getString("photoUri")
        )

    }


}
