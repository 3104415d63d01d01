/*
 * Takes fetched user state and a platform type, configures the SDK with the user's registration
 * data, then asks the server for the next step. From that response it stores type, unit, lesson
 * and level, together with user, registration and activity ids, in IapIntegration's shared fields.
 * It next checks the mini-cycle position of the current content item, and only after that hands
 * the bookmarked activity URL to nextActivityUrl through BookmarkUrlHandler. Errors from both
 * requests go to the same error callback.
 */
package com.veldazo.ls.lib.iap

import android.content.Context

import com.veldazo.ls.lib.application.APIConfig
import com.veldazo.ls.lib.utils.HelperDetails
import com.veldazo.ls.lib.webServices.CustomVolley.ErrorMsg
import com.veldazo.ls.lib.webServices.WebServices
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.Rollbar

import org.json.JSONObject

internal class UserStateUrlHandler(private val userState: JSONObject,
                                   private val error: (ErrorMsg) -> Unit,
                                   private val integration: IapIntegration,
                                   private val context: Context,
                                   private val nextActivityUrl: (String) -> Unit
                                 ) : (String) -> Unit {
    override fun invoke(platformType: String) {

        // The registration entry is looked up from the registration array each time it is used;
        // its typeName and centerId, along with the user id and name, configure the SDK, and
        // org.json getString throws if any of these keys is missing.
        HelperFunctions
                .setConfiguration(
                        APIConfig.asrUrl,
                        HelperDetails.getRegistrationData(userState.getJSONArray("registration"))
                                .getString("typeName"),
                        userState.getString("userId"),
                        userState.getString("userName"),
                        HelperDetails.getRegistrationData(userState.getJSONArray("registration"))
                                .getString("centerId"),
                        platformType,
                        APIConfig.iapAssertUrl)

        // Each field is read only if its key exists, so a missing type becomes an empty string and
        // missing numbers become 0, which then flow into the congratulation extras.
        WebServices.nextStep({ nextStepResponse ->
            IapIntegration.activityType = nextStepResponse.takeIf { it.has("type") }?.getString("type").orEmpty()
            // Used for congrats page.
            IapIntegration.unit = nextStepResponse.takeIf { it.has("unitNumber") }?.getInt("unitNumber") ?: 0
            IapIntegration.lesson = nextStepResponse.takeIf { it.has("lessonNumber") }?.getInt("lessonNumber") ?: 0
            IapIntegration.level = nextStepResponse.takeIf { it.has("levelNumber") }?.getInt("levelNumber") ?: 0
            IapIntegration.userId = userState.getString("userId")
            IapIntegration.registrationId = HelperDetails.getRegistrationData(userState.getJSONArray("registration")).getString("id")

            // A missing bookmark activity is logged and skipped, so activityId keeps the value
            // from an earlier call and endEnglishAnyTime reports with that id.
            try {
                IapIntegration.activityId = userState.getJSONObject("bookmarks").getJSONObject("activity").getString("id")
            } catch (e: Exception) {
                Rollbar.log(e, "Exception  handled from " + nextStepResponse)
            }
            val currentContentItemId = HelperDetails.getRegistrationData(userState.getJSONArray("registration"))
                    .getString("currentContentItemId")

            // The mini-cycle fields must be set before the next URL is delivered, since
            // activityCompleted reads isEndOfMiniCycle when that activity ends.
            integration.checkMiniCycle(currentContentItemId, IapIntegration.activityType, { endOfMiniCycle, miniCycleNumber ->
                IapIntegration.isEndOfMiniCycle = endOfMiniCycle
                IapIntegration.miniCycle = miniCycleNumber
                // BookmarkUrlHandler ignores its argument and reads bookmarks.activity.url itself,
                // throwing a JSONException from org.json if that path is absent.
                BookmarkUrlHandler(nextActivityUrl, userState)("")
            }, this.error)

        }, error)
    }
}
