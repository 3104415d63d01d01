/*
 * Turns a lesson JSON object into the screen that plays it, choosing the screen by the object's
 * "type" and "subType" strings. openInteraction is the dispatcher. Assessments and activities go
 * to ActivityFlow, while the multiple-choice variants and both recording families start their
 * screens at once. The remaining types are staged in the shared nextPage field, given the raw JSON
 * and the config, and started at the end. openInteractionUrl first downloads the JSON and stamps
 * it with a contentId taken from the URL, then calls the dispatcher. Two helpers open the result
 * page and the onboarding player without any lesson JSON.
 */
package com.veldazo.sdk

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.google.gson.Gson
import com.veldazo.sdk.activity.ActivityFlow
import com.veldazo.sdk.activity.ActivityJson
import com.veldazo.sdk.activity.AssessmentResultPageActivity
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.commonMC.json.MultipleChoiceJson
import com.veldazo.sdk.interaction.commonMC.json.ReadForMeaningJson
import com.veldazo.sdk.interaction.commonMC.json.TextResponseJson
import com.veldazo.sdk.interaction.commonMC.json.WatchForLanguageJson
import com.veldazo.sdk.interaction.commonMC.json.WatchForMeaningJson
import com.veldazo.sdk.interaction.commonMC.view.CommonMcActivityView
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.view.CategoryWordsActivity
import com.veldazo.sdk.interaction.dragAndDrop.matchResponse.view.MatchResponseActivity
import com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.view.PlaceWordActivity
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view.PoolIntoGapsActivity
import com.veldazo.sdk.interaction.dragAndDrop.textAndImage.view.TextAndImageActivity
import com.veldazo.sdk.interaction.fillIn.view.FillInActivity
import com.veldazo.sdk.interaction.flashCards.presentPronounce.view.PresentPronounceActivity
import com.veldazo.sdk.interaction.flashCards.quiz.view.QuizActivity
import com.veldazo.sdk.interaction.flashCards.retrieveASR.view.RetrieveASRActivity
import com.veldazo.sdk.interaction.flashCards.typeIn.view.TypeInActivity
import com.veldazo.sdk.interaction.multipleChoice.gapFill.view.GapFillActivity
import com.veldazo.sdk.interaction.onboarding.view.OnboardingPlayerActivity
import com.veldazo.sdk.interaction.ordering.orderingWord.view.OrderingWordActivity
import com.veldazo.sdk.interaction.ordering.paragraph.view.OrderingParagraphActivity
import com.veldazo.sdk.interaction.recording.conversation.model.ConversationJson
import com.veldazo.sdk.interaction.recording.conversation.view.ConversationActivity
import com.veldazo.sdk.interaction.recording.readNRepeat.view.readAndRecord.ReadNRecordActivity
import com.veldazo.sdk.interaction.recording.readNRepeat.view.repeatAndPractice.RepeatNPracticeActivity
import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.helper.ReadNRecordJson
import com.veldazo.sdk.interaction.recording.readNRepeat.viewModel.helper.RepeatNPracticeJson
import com.veldazo.sdk.interaction.recordingASR.conversationASR.model.ConversationASRJson
import com.veldazo.sdk.interaction.recordingASR.conversationASR.view.ConversationASRActivity
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.view.readAndRecordASR.ReadNRecordActivityASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.view.repeatAndPracticeASR.RepeatNPracticeActivityASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.ReadNRecordJsonASR
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.RepeatNPracticeJsonASR
import com.veldazo.sdk.interaction.video.VideoActivity
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.config.ConfigurationJson

import org.json.JSONException
import org.json.JSONObject

/**
 * As a Kotlin object it has a single instance, so nextPage is shared by every caller.
 */
object Presenter {
    const val TAG = "Presenter"
    /**
     * Holds the intent the current dispatch will start. openInteraction clears it first, and a
     * branch or helper method fills it. After the launch it keeps the last intent until the next
     * dispatch or setNextPage replaces it.
     */
    private var nextPage: Intent? = null
    /**
     * This is the same instance as HelperFunctions.gson. Every typed parse here round-trips the
     * JSONObject through its string form into a model class.
     */
    private val gson: Gson = HelperFunctions.gson
    fun getNextPage() = this.nextPage
    /**
     * Only writes the field and starts nothing; the next openInteraction call resets it to null.
     */
    fun setNextPage(nextPage: Intent?){
        this.nextPage = nextPage
    }
    fun getGson() = this.gson
    /**
     * getString throws this when "type" or "subType" is absent, before any screen is chosen. So
     * even media entries, which ignore subType, must carry that key.
     */
    @Throws(JSONException::class)
    fun openInteraction(context: Context, jsonObject: JSONObject, config: ConfigurationJson) {
        val type = jsonObject.getString("type")
        val subType = jsonObject.getString("subType")
        // A type or sub-type without a screen opens nothing (not the screen opened before).
        nextPage = null

        // Branch order decides the screen. A "subType" of "prompt_response" or "choose_picture"
        // reaches the common multiple-choice view whatever the type. "drag_and_drop" with
        // "place_word" is caught by the specific test before the general drag_and_drop branch, so
        // it opens PlaceWordActivity rather than going through navigateToDragDrop.
        if (type == "assessment" || type == "activity") {
            ActivityFlow.setActivityJson(
                HelperFunctions.gson.fromJson(
                    jsonObject.toString(),
                    ActivityJson::class.java
                ), config
            )
            // ActivityFlow gets the parsed ActivityJson and config and picks the first page
            // itself. The three callbacks are empty, so none of its outcomes reach this caller.
            ActivityFlow.loadNextPage(
                context,
                {}, {}, {}
            )
            return
        } else if (type == "video" || type == "audio" || type == "image") {
            nextPage = Intent(context, VideoActivity::class.java)

        } else if (subType == "prompt_response" || subType == "choose_picture") {
            // These multiple-choice branches build a local intent that carries the parsed model
            // under a key specific to the branch, so the key present marks the variant. nextPage
            // stays null on these routes.
            val intent = Intent(context, CommonMcActivityView::class.java)
            intent.putExtra("multiple_choice_prompt", gson.fromJson(jsonObject.toString(), MultipleChoiceJson::class.java))
            // The config travels under "iapConfigKey" on every route here that passes it.
            intent.putExtra("iapConfigKey",config)
            context.startActivity(intent)
            return
        } else if (type == "meaning" && (subType == "read_for_meaning_prompt_responses" || subType == "read_for_meaning_choose_picture")){
            val intent = Intent(context, CommonMcActivityView::class.java)
            intent.putExtra("read_for_meaning", gson.fromJson(jsonObject.toString(), ReadForMeaningJson::class.java))
            intent.putExtra("iapConfigKey",config)
            context.startActivity(intent)
            return
        } else if (type == "multiple_choice" && subType == "text_responses"){
            val intent = Intent(context, CommonMcActivityView::class.java)
            intent.putExtra("text_response", gson.fromJson(jsonObject.toString(), TextResponseJson::class.java))
            intent.putExtra("iapConfigKey",config)
            context.startActivity(intent)
            return
        } else if (type == "language" && subType == "watch_or_listen_prompt_responses"){
            val intent = Intent(context, CommonMcActivityView::class.java)
            intent.putExtra("watch_for_language", gson.fromJson(jsonObject.toString(), WatchForLanguageJson::class.java))
            intent.putExtra("iapConfigKey",config)
            context.startActivity(intent)
            return
        } else if (type == "meaning" && (subType == "watch_or_listen_choose_picture" || subType == "watch_or_listen_prompt_responses")){
            val intent = Intent(context, CommonMcActivityView::class.java)
            intent.putExtra("watch_for_meaning", gson.fromJson(jsonObject.toString(), WatchForMeaningJson::class.java))
            intent.putExtra("iapConfigKey",config)
            context.startActivity(intent)
            return
        } else if (type == "recording") {
            navigateToRecording(subType,context,jsonObject,config)
            return
        } else if (type == "recording_with_asr") {
            navigateToRecordingASR(subType,context,jsonObject,config)
            return
        } else if(type == "fill_in" && subType == "paragraph_fill"){
            nextPage = Intent(context , FillInActivity::class.java)
        } else if(type == "multiple_choice" && subType == "gap_fill"){
            nextPage = Intent(context , GapFillActivity::class.java)
        } else if (type == "ordering" && subType == "word_in_sentence"){
            nextPage = Intent(context , OrderingWordActivity::class.java)
        } else if (type == "drag_and_drop" && subType == "place_word"){
            nextPage = Intent(context , PlaceWordActivity::class.java)
        } else if (type == "ordering" && subType == "sentence_or_paragraph"){
            nextPage = Intent(context , OrderingParagraphActivity::class.java)
        } else if (type == "drag_and_drop"){
            navigateToDragDrop(subType , context)
        } else if (type == "flashcards"){
            navigateToFlashCards(subType , context)
        } else{
            Toast.makeText(context , "This feature will be coming soon",Toast.LENGTH_SHORT).show()
        }

        // Routes reaching this tail get the JSON as a string under "jsonKey". The recording routes
        // put a parsed model under that same key instead, so each screen must read it in the form
        // its route supplies.
        nextPage?.putExtra("jsonKey", jsonObject.toString())
        nextPage?.putExtra("iapConfigKey",config)
        nextPage?.let { context.startActivity(it) }
    }

    /**
     * The subtype strings differ, so at most one of these ifs matches. With an unknown subtype
     * nextPage keeps the null that openInteraction set, and the null-safe calls below then add
     * nothing and start nothing.
     */
    private fun navigateToRecording(subtype: String, context: Context,jsonObject: JSONObject,config: ConfigurationJson){
        if(subtype == "read_and_record") {
            nextPage = Intent(context, ReadNRecordActivity::class.java)
            val json =
                gson.fromJson(
                    jsonObject.toString(),
                    ReadNRecordJson::class.java
                )
            nextPage?.putExtra("jsonKey", json)
        }
        if(subtype == "repeat_from_audio") {
            nextPage = Intent(context, RepeatNPracticeActivity::class.java)
            val json =
                gson.fromJson(
                    jsonObject.toString(),
                    RepeatNPracticeJson::class.java
                )
            nextPage?.putExtra("jsonKey",json)
        }
        if(subtype == "conversation"){
            nextPage = Intent(context, ConversationActivity::class.java)
            val json =
                gson.fromJson(
                    jsonObject.toString(),
                    ConversationJson::class.java
                )
            nextPage?.putExtra("jsonKey",json)
        }
        nextPage?.putExtra("iapConfigKey",config)
        nextPage?.let { context.startActivity(it) }
    }

    /**
     * Same shape as navigateToRecording, with the ASR screens and models and the same subtype
     * strings. Only the outer type "recording_with_asr" selects this family.
     */
    private fun navigateToRecordingASR(subtype: String, context: Context,jsonObject: JSONObject,config: ConfigurationJson){
        if(subtype == "read_and_record") {
            nextPage = Intent(context, ReadNRecordActivityASR::class.java)
            val asr =
                gson.fromJson(
                    jsonObject.toString(),
                    ReadNRecordJsonASR::class.java
                )
            nextPage?.putExtra("jsonKey", asr)
        }
        if(subtype == "repeat_from_audio") {
            nextPage = Intent(context, RepeatNPracticeActivityASR::class.java)
            val asr =
                gson.fromJson(
                    jsonObject.toString(),
                    RepeatNPracticeJsonASR::class.java
                )
            nextPage?.putExtra("jsonKey", asr)
        }
        if(subtype == "conversation"){
            nextPage = Intent(context, ConversationASRActivity::class.java)
            val json =
                gson.fromJson(
                    jsonObject.toString(),
                    ConversationASRJson::class.java
                )
            nextPage?.putExtra("jsonKey",json)
        }
        nextPage?.putExtra("iapConfigKey",config)
        nextPage?.let { context.startActivity(it) }
    }

    /**
     * Only sets nextPage; openInteraction then adds the JSON string and the config and starts it.
     */
    private fun navigateToDragDrop(subtype: String , context: Context){
        if (subtype == "match_responses"){
            nextPage = Intent(context , MatchResponseActivity::class.java)
        }
        if (subtype == "pool_into_gaps"){
            nextPage = Intent(context , PoolIntoGapsActivity::class.java)
        }
        if (subtype == "match_text_images"){
            nextPage = Intent(context , TextAndImageActivity::class.java)
        }
        if (subtype == "categorise_words"){
            nextPage = Intent(context , CategoryWordsActivity::class.java)
        }
    }

    private fun navigateToFlashCards(subtype: String , context: Context){
        // The ASR and plain present-pronounce subtypes open one screen. The JSON string attached
        // later still carries subType, which is the only thing that tells the two apart.
        if (subtype == "present_pronounce_with_asr" || subtype == "present_pronounce"){
            nextPage = Intent(context , PresentPronounceActivity::class.java)
        }
        if (subtype == "retrieve_with_asr"){
            nextPage = Intent(context , RetrieveASRActivity::class.java)
        }
        if (subtype == "retrieve_type_in"){
            nextPage = Intent(context , TypeInActivity::class.java)
        }
        if (subtype == "quiz"){
            nextPage = Intent(context , QuizActivity::class.java)
        }
    }

    /**
     * completion runs only after openInteraction returns normally. A JSONException from a missing
     * "type" or "subType" therefore skips it.
     */
    fun openInteractionUrl(
        context: Context,
        actualUrl:String,
        config: ConfigurationJson,
        completion: () -> Unit,
        internetError : () -> Unit,
        syncError: () -> Unit
    ){
        DownloadTask.downloadJsonUrl(
            context,
            actualUrl,
            { json ->
                var url = HelperFunctions.removeParamsUrl(actualUrl)
                // Keeps the text after the last "/". With no "/" present, lastIndexOf gives -1,
                // the start becomes 0 and the whole string stays. Example:
                // ".../units/lesson12.json" becomes "lesson12.json".
                url = url.substring(url.lastIndexOf("/") + 1)
                // replace drops every ".json" occurrence, so "lesson12.json" gives contentId
                // "lesson12". The key is added to the downloaded object before dispatch, so it
                // reaches the screens inside the JSON.
                json.put("contentId",url.replace(".json",""))
                openInteraction(context, json, config)
                completion()
            },

            {
                internetError()
            },
            {
                syncError()
            })
    }

    /**
     * Shows the result page
     *
     * @param context The application context
     */
    fun showResultPage(context: Context){
        // Launches with no extras and leaves nextPage unchanged.
        val resultIntent = Intent(context, AssessmentResultPageActivity::class.java)
        context.startActivity(resultIntent)
    }

    /**
     * Opens the onboarding player screen
     *
     * @param context The application context
     * @param territoryName Territory name passed to the onboarding screen
     */
    fun openOnboarding(context: Context, territoryName: String) {
        val intent = Intent(context, OnboardingPlayerActivity::class.java)
        // Only the territory name goes along; no lesson JSON or config is attached.
        intent.putExtra("territoryName", territoryName)
        context.startActivity(intent)
    }
}
