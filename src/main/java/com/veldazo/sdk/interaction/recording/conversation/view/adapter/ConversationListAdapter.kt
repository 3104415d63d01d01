/*
 * Shows the rows of one conversation step and plays their audio through one
 * ConversationAudioPlayer. playingPosition marks the row being played, and each change rebinds
 * every row. When a row's audio ends, playback moves on to the next row only if that row is marked
 * autoPlay. In the COMPARE type, the end of the last row calls audioPlayComplete. autoPlayed
 * remembers the item that was started automatically, so the many rebinds caused by playback do not
 * restart row 0.
 */
package com.veldazo.sdk.interaction.recording.conversation.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.interaction.recording.conversation.model.ConversationModel
import com.veldazo.sdk.interaction.recording.conversation.view.fragment.TestMedia
import com.veldazo.sdk.utils.ChangeUrl
import com.veldazo.sdk.utils.HelperFunctions

/**
 * The rows of one conversation step. A row plays its audio when tapped; with autoPlay the first row
 * starts by itself (except the student's turn) and a following row marked autoPlay continues.
 * In the compare phase the end of the last row completes the step.
 */
class ConversationListAdapter(
    val context: Context,
    private val items: ArrayList<ConversationModel.Content>,
    private val type: Type,
    private val callback: Callback,
    private val rootLayout: ViewGroup
) : RecyclerView.Adapter<ConversationListAdapter.ViewHolder>() {

    enum class Type { LISTEN, RESPOND, COMPARE }

    enum class ContentType { LISTEN, RESPOND, COMPARE_LISTEN, COMPARE_RECORD }

    interface Callback {
        fun audioPlayComplete()
    }

    /**
     * Set by the host before binding; when false, rows play only when tapped.
     */
    var autoPlay = false
    var media: ConversationAudioPlayer? = ConversationAudioPlayer()
    /**
     * While true, the first row is not started automatically, for example while the screen is in
     * the background.
     */
    private var isBackground = false
    private var playingPosition = -1
    /**
     * Compared by identity; only a new first item can start automatic playback again.
     */
    private var autoPlayed: ConversationModel.Content? = null

    fun setBackground(isBackground: Boolean) {
        this.isBackground = isBackground
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_conversation, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.label.text = context.getString(
            when (item.contentType) {
                ContentType.RESPOND -> R.string.conversation_row_respond
                ContentType.COMPARE_LISTEN -> R.string.conversation_row_model
                ContentType.COMPARE_RECORD -> R.string.conversation_row_you
                else -> R.string.conversation_row_listen
            }
        )
        holder.itemView.isSelected = position == playingPosition
        holder.playButton.text = context.getString(
            if (position == playingPosition) R.string.conversation_playing else R.string.conversation_play
        )
        // adapterPosition is read at click time, so the tap plays the row's current position, not
        // the position it was bound at.
        holder.playButton.setOnClickListener { play(holder.adapterPosition) }
        // Automatic playback starts only at row 0, once per item, never on a recording row and
        // never in the background.
        if (autoPlay && position == 0 && item !== autoPlayed && !item.isRecordEnabled && !isBackground) {
            autoPlayed = item
            // post runs play after the binding pass, because play calls notifyDataSetChanged,
            // which RecyclerView rejects while it is laying out.
            rootLayout.post { play(0) }
        }
    }

    /**
     * Hosted audio uses the copy downloaded into the "conversation" folder when there is one, and
     * otherwise the address passed through ChangeUrl; a local recording plays from its path, and
     * no media gives an empty source.
     */
    private fun source(media: TestMedia?): String = when (media) {
        is TestMedia.Hosted ->
            if (HelperFunctions.isFileAvailableInDir(media.url, "conversation"))
                HelperFunctions.getDownloadedFilePath(media.url, "conversation")
            else ChangeUrl.changeUrl(media.url)
        is TestMedia.Local -> media.path
        null -> ""
    }

    private fun play(position: Int) {
        if (position !in items.indices) return
        playingPosition = position
        notifyDataSetChanged()
        media?.play(source(items[position].media), {
            playingPosition = -1
            notifyDataSetChanged()
            val next = position + 1
            // With rows A, B (autoPlay) and C (not autoPlay), the end of A starts B and the end of
            // B stops; in COMPARE only the end of the last row reaches the callback.
            if (next < items.size && items[next].autoPlay) play(next)
            else if (next >= items.size && type == Type.COMPARE) callback.audioPlayComplete()
        }, {
            playingPosition = -1
            notifyDataSetChanged()
            // The snackbar's action retries the same row.
            CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) { play(position) }.show()
        })
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val label: TextView = itemView.findViewById(R.id.rowLabel)
        val playButton: TextView = itemView.findViewById(R.id.rowPlayButton)
    }
}
