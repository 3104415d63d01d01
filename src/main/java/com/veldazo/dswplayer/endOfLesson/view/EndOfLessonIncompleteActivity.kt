/*
 * Shows every activity in the lesson as a completed or incomplete icon, wrapped and centred by a
 * flexbox layout. It also shows a count of unfinished activities and a bar of completed over
 * total. All data comes from LessonFlow.activityList, and the adapter reads it directly on each
 * call. Tapping an incomplete icon, or pressing back or the back button, sets
 * LessonFlow.activityIndex, starts MainActivityPlayer and finishes this screen.
 */
package com.veldazo.dswplayer.endOfLesson.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.databinding.FragmentEndOfLessonIncompleteBinding
import com.veldazo.dswplayer.databinding.ItemActivityCompletionStatusBinding
import com.veldazo.dswplayer.lesson.model.DSWActivityState
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer

class EndOfLessonIncompleteActivity : AppCompatActivity() {

    private lateinit var binding: FragmentEndOfLessonIncompleteBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FragmentEndOfLessonIncompleteBinding.inflate(layoutInflater)
        setContentView(binding.root)
        LessonFlow.isInCompletedActivity = true
        /**
         * Initialized the layout to FlexboxLayoutManager.
         */
        val manager = FlexboxLayoutManager(this).apply {
            flexDirection = FlexDirection.ROW
            flexWrap = FlexWrap.WRAP
            justifyContent = JustifyContent.CENTER
            alignItems = AlignItems.CENTER
        }

        binding.activitiesList.layoutManager = manager
        binding.activitiesList.adapter = ActivityAdapter(this)

        setIncompleteActivities()
        setCompletionProgress()

        binding.backButton.setOnClickListener { redirectInCompletedActivity() }

    }

    private fun redirectInCompletedActivity() {
        // The index is taken from the first incomplete entry's activityIndex minus one; for
        // example, activityIndex 3 gives LessonFlow.activityIndex 2. If every entry is completed,
        // the previous index stays.
        for (i in LessonFlow.activityList!!) {
            if (!i.completed) {
                LessonFlow.activityIndex = i.activityIndex - 1
                break
            }
        }
        val intent = Intent(this, MainActivityPlayer::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * @method where returns the number of activities to be completed.
     */
    @SuppressLint("SetTextI18n")
    fun setIncompleteActivities() {
        // A null list shows "0".
        binding.incompleteActivites.text = (LessonFlow.activityList?.count { !it.completed } ?: 0).toString()
    }

    /**
     * @method where it maps the activities and sets the progressbar going.
     */
    fun setCompletionProgress() {
        val completion = LessonFlow.activityList?.count { it.completed } ?: 0
        // The bar runs from zero to the list size, so three completed out of five fills three of
        // five steps.
        binding.progressBar.max = LessonFlow.activityList!!.size
        binding.progressBar.progress = completion
    }

    /**
     * @method where we move into a particular activity.
     */
    fun moveToParticularActivity(index: Int) {
        // The caller passes the adapter position itself, with no minus-one step as in
        // redirectInCompletedActivity.
        LessonFlow.activityIndex = index
        val intent = Intent(this, MainActivityPlayer::class.java)
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        redirectInCompletedActivity()
    }

    /**
     * Adapter positions match indices in LessonFlow.activityList, because the adapter keeps no
     * list of its own.
     */
    inner class ActivityAdapter(val context: Context) :
        RecyclerView.Adapter<ActivityAdapter.ViewHolder>() {

        inner class ViewHolder(binding: ItemActivityCompletionStatusBinding) :
            RecyclerView.ViewHolder(binding.root) {
            var image: ImageView = binding.activityImage
            fun bindDataToView(item: DSWActivityState) {

                if (item.completed) {
                    image.setBackgroundResource(R.drawable.ic_activity_completed)
                } else {
                    image.setBackgroundResource(R.drawable.ic_activity_incomplete)

                }

            }

            /**
             * The click listener is attached once per holder and reads adapterPosition at click
             * time, so a recycled holder acts on its current row. Taps on completed activities do
             * nothing.
             */
            init {
                image.setOnClickListener {
                    val isCompleted = LessonFlow.activityList?.get(adapterPosition)?.completed
                    if (!isCompleted!!) {
                        moveToParticularActivity(adapterPosition)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemBinding = ItemActivityCompletionStatusBinding.inflate(
                LayoutInflater.from(context),
                parent,
                false
            )
            return ViewHolder(itemBinding)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Each icon's drawable depends only on that entry's completed flag, as set in
            // bindDataToView.
            holder.bindDataToView(LessonFlow.activityList!![position])
        }

        override fun getItemCount(): Int {
            return LessonFlow.activityList!!.size
        }
    }

}
