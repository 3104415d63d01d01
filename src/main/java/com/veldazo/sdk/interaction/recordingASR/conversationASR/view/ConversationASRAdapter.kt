/*
 * Reads all content and stage from ConversationASRData and keeps only playback state of its own.
 * That state covers the row now playing (drawn as selected), whether recording or scoring is in
 * progress (which blocks tap-to-play), and the stage and row already auto-played. The owner sets
 * these flags and the playCompleted hook. Auto-play starts from onBindViewHolder for the last
 * visible row. Audio comes from the downloaded file if present, otherwise from the remote URL.
 */
package com.veldazo.sdk.interaction.recordingASR.conversationASR.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.sdk.R
import com.veldazo.sdk.interaction.recording.conversation.view.adapter.ConversationAudioPlayer
import com.veldazo.sdk.interaction.recordingASR.conversationASR.viewModel.ConversationASRData
import com.veldazo.sdk.interaction.recordingASR.conversationASR.viewModel.ConversationASRViewModel
import com.veldazo.sdk.utils.ChangeUrl
import com.veldazo.sdk.utils.HelperFunctions

/**
 * The lines of the conversation shown so far. The student's lines show their words coloured by
 * the speech score once scored. In LISTEN every new line plays by itself, in RESPOND only the
 * character's; the end of that playback moves the conversation on.
 */
class ConversationASRAdapter(val context: Context, private val data: ConversationASRData) :
    RecyclerView.Adapter<ConversationASRAdapter.ViewHolder>() {

    val mediaPlayer = ConversationAudioPlayer()
    private var asrLoading = false
    private var isRecording = false
    /**
     * -1 means no row is playing; the matching row is drawn with isSelected.
     */
    private var comparePosition = -1
    private var playCompleted: () -> Unit = {}
    /**
     * Holds the stage name and row, such as "LISTEN3", of the last auto-played row, so rebinding
     * that row, including the notifyItemChanged calls from play(), doesn't start it again.
     */
    private var autoPlayed = ""

    fun getAsrLoading() = asrLoading

    fun setAsrLoading(asrLoading: Boolean) {
        this.asrLoading = asrLoading
    }

    fun setRecording(isRecording: Boolean) {
        this.isRecording = isRecording
    }

    fun setComparePosition(position: Int) {
        comparePosition = position
    }

    fun setPlayCompleted(playCompleted: () -> Unit) {
        this.playCompleted = playCompleted
    }

    /**
     * Rows shown are the lines revealed so far, capped at the number of lines; a null count shows
     * none. Example: count 5 with 3 lines gives 3 rows.
     */
    override fun getItemCount() = minOf(data.count ?: 0, data.content.size)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_conversation_asr, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val line = data.content[position]
        val subType = data.subType ?: ""
        holder.speaker.text = context.getString(
            if (line.isStudent) R.string.conversation_row_you else R.string.conversation_row_character
        )
        // A response exists only for student lines that have been scored.
        val response = data.responses[position]
        // A scored student line shows the words from getAnswerTextList, joined by single spaces;
        // every other line shows its HTML text.
        holder.text.text = if (line.isStudent && response != null) {
            SpannableStringBuilder().apply {
                HelperFunctions.getAnswerTextList(context, response).forEach {
                    if (isNotEmpty()) append(" ")
                    append(it)
                }
            }
        } else HelperFunctions.setHtml(line.answerFullText)
        // The avatar appears only on character lines whose image has already been downloaded.
        if (!line.isStudent && HelperFunctions.isFileAvailableInDir(line.characterImage, subType)) {
            HelperFunctions.loadImageView(context, holder.avatar, HelperFunctions.getDownloadedFilePath(line.characterImage, subType))
            holder.avatar.visibility = View.VISIBLE
        } else {
            holder.avatar.visibility = View.GONE
        }
        holder.itemView.isSelected = position == comparePosition
        holder.itemView.setOnClickListener {
            // The position is read at tap time, and play() ignores positions outside the list.
            if (!isRecording && !asrLoading) play(holder.adapterPosition) {}
        }
        val key = "${data.interactionStage}$position"
        // LISTEN auto-plays every line, RESPOND only the character's lines, and the later stages
        // none.
        val autoPlay = when (data.interactionStage) {
            ConversationASRViewModel.Stage.LISTEN -> true
            ConversationASRViewModel.Stage.RESPOND -> !line.isStudent
            else -> false
        }
        // Only the newest row auto-plays, and only once per stage and row; its end calls
        // playCompleted, which moves the conversation on.
        if (autoPlay && position == itemCount - 1 && autoPlayed != key) {
            autoPlayed = key
            // Posted so playback starts after the current bind and layout pass, not in the middle
            // of it.
            holder.itemView.post { play(position) { playCompleted() } }
        }
    }

    private fun play(position: Int, completion: () -> Unit) {
        if (position !in data.content.indices) return
        val url = data.content[position].audio
        val subType = data.subType ?: ""
        // Uses the downloaded copy if it exists, otherwise the remote URL as rewritten by
        // ChangeUrl.
        val source = if (HelperFunctions.isFileAvailableInDir(url, subType))
            HelperFunctions.getDownloadedFilePath(url, subType) else ChangeUrl.changeUrl(url)
        // The row is marked as playing and rebound so the selection shows while it plays.
        comparePosition = position
        notifyItemChanged(position)
        // Both callbacks given to the player clear the highlight and run completion, so the
        // conversation moves on whichever one the player calls.
        mediaPlayer.play(source, {
            comparePosition = -1
            notifyItemChanged(position)
            completion()
        }, {
            comparePosition = -1
            notifyItemChanged(position)
            completion()
        })
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val speaker: TextView = itemView.findViewById(R.id.speaker)
        val text: TextView = itemView.findViewById(R.id.lineText)
    }
}
