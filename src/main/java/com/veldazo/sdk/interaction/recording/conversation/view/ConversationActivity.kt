/*
 * Runs the conversation as a sequence of phases, one for each ConversationFragment.Type value;
 * each completed() call moves to the next phase and puts a new fragment in the container. The only
 * state the activity saves is the phase index. On recreation it reloads the steps, including
 * recorded paths, from the restored fragment's arguments, because its model is rebuilt from the
 * intent JSON without them. After the last phase it opens either the result screen or the loader
 * and finishes.
 */
package com.veldazo.sdk.interaction.recording.conversation.view

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.interaction.recording.conversation.model.ConversationJson
import com.veldazo.sdk.interaction.recording.conversation.model.ConversationModel
import com.veldazo.sdk.interaction.recording.conversation.view.fragment.ConversationFragment
import com.veldazo.sdk.utils.HelperFunctions
import kotlinx.android.synthetic.main.activity_conversation.*

/**
 * Conversation without speech scoring, in three phases over the same steps: listen to each line,
 * answer each line (recorded), then hear each line followed by the recorded answer.
 */
class ConversationActivity : AppCompatActivity(), ConversationFragment.Completion, HeaderView.Callbacks {

    lateinit var model: ConversationModel
    // -1 means no phase has started yet; the first completed() call moves it to 0.
    private var phase = -1
    private val phases = ConversationFragment.Type.values()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)
        HelperFunctions.setOrientation(this)
        // The intent must carry a ConversationJson under "jsonKey"; without extras the !! throws.
        model = ConversationModel(intent.extras!!.getSerializable("jsonKey") as ConversationJson)
        headerView.setCallback(this)
        headerView.setTitle(model.title)
        headerView.findViewById<TextView>(R.id.instructions).text = model.instruction
        headerView.findViewById<TextView>(R.id.contentId).text = model.contentId
        // On a fresh start completed() opens the first phase; on recreation the fragment manager
        // has already restored the current fragment, so none is added.
        if (savedInstanceState == null) {
            completed()
        } else {
            phase = savedInstanceState.getInt("phase", -1)
            // Pagination is 1-based, so phase index 1 shows "2/" followed by the number of phases.
            headerView.setPagination("${phase + 1}/${phases.size}")
            // The restored phase's fragment holds the steps with the answers recorded so far.
            supportFragmentManager.findFragmentById(R.id.conversationContainer)?.arguments
                ?.getParcelableArrayList<ConversationModel.Content>(ConversationFragment.CONTENT_KEY)
                ?.let { model.contents.clear(); model.contents.addAll(it) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("phase", phase)
    }

    /** The current phase went through every step: the next phase starts, or the interaction ends. */
    override fun completed() {
        phase++
        if (phase < phases.size) {
            headerView.setPagination("${phase + 1}/${phases.size}")
            // Every phase gets the same model.contents, so an answer path written into a step in
            // one phase is there for the later phases.
            val fragment = ConversationFragment.newInstance(phases[phase], model.contents)
            fragment.autoPlay = true
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                .replace(R.id.conversationContainer, fragment)
                .commit()
        } else {
            // The result screen opens only when the content's result flag was set; either way this
            // activity then finishes.
            if (model.isResult) HelperFunctions.openResult(this)
            else HelperFunctions.openEmptyLoaderActivity(this)
            finish()
        }
    }

    override fun prefetch() {
    }

    override fun closeInteractions() {
        finish()
    }

    override fun onBackPressed() {
        // Leaving needs confirmation; only the positive action closes the interaction.
        HelperFunctions.showMaterialAlert(
            this,
            resources.getString(R.string.exit_dialog_title),
            resources.getString(R.string.exit_dialog_desc),
            resources.getString(R.string.exit_dialog_positive),
            resources.getString(R.string.exit_dialog_negative)
        ) {
            closeInteractions()
        }
    }
}
