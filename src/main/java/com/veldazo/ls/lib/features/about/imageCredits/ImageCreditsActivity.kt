/*
 * Lists image credits per level in an expandable RecyclerView, built from the image_credits.json
 * asset. Gson parses the asset into ImageCreditsModelItem objects. Each item's collapsed flag
 * decides whether its credit rows show, and its credit names decide which of the Core, Assessment
 * and Workbook rows appear. Tapping a level's arrow or title flips that flag and rebinds the list.
 * Tapping a credit row passes the matching CreditItem as the Parcelable extra "credits" to
 * LevelCreditsActivity. The adapter is an inner class so it can reach the activity's views and
 * moveToCreditsScreen.
 */
package com.veldazo.ls.lib.features.about.imageCredits

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.utils.HelperFunctions

class ImageCreditsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HelperFunctions.setOrientation(this)
        setContentView(R.layout.activity_image_credits)

        val gson = Gson()

        // The anonymous TypeToken subclass keeps the ArrayList<ImageCreditsModelItem> element
        // type, which erasure would otherwise hide from Gson.
        val credits = gson.fromJson<ArrayList<ImageCreditsModelItem>>(
            readJSONFromAsset(),
            object : TypeToken<ArrayList<ImageCreditsModelItem>>() {}.type
        )

        findViewById<RecyclerView>(R.id.creditsRecyclerView).layoutManager = LinearLayoutManager(this)
        // The adapter keeps the parsed list itself, so holders change collapsed on these same
        // objects.
        val creditAdapter = ImageCreditsAdapter(this, credits)
        this.findViewById<RecyclerView>(R.id.creditsRecyclerView).adapter = creditAdapter

        findViewById<ImageView>(R.id.aboutBack).setOnClickListener {
            finish()
        }
    }

    /**
     * Returns the whole asset text, or null after printing the stack trace if opening or reading
     * the asset fails.
     */
    private fun readJSONFromAsset(): String? {
        val json: String? = try {
            assets.open("image_credits.json").bufferedReader().use {
                it.readText()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
        return json
    }

    /**
     * CreditItem travels as a Parcelable, and the receiving screen must read it under the key
     * "credits".
     */
    private fun moveToCreditsScreen(creditItem: CreditItem) {
        val intent = Intent(this, LevelCreditsActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable("credits", creditItem)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    inner class ImageCreditsAdapter(val context: Context, val creditsList: ArrayList<ImageCreditsModelItem>) : RecyclerView.Adapter<ImageCreditsAdapter.ImageCreditsHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageCreditsHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_level_credits, parent, false)
            return ImageCreditsHolder(view)

        }

        override fun getItemCount(): Int {
            return creditsList.size
        }

        override fun onBindViewHolder(holder: ImageCreditsHolder, position: Int) {
            val dataItem = creditsList[position]
            if (dataItem != null) {
                holder.bindDataToView(dataItem, position)
            }
        }


        /**
         * One holder both binds a level row and handles taps on that row's arrow, title and three
         * credit rows through a single onClick.
         */
        inner class ImageCreditsHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            private var levelArrow: ImageView
            var credits: LinearLayout
            var levelText: TextView
            var coreCredits: TextView
            var coreCreditsLine: View
            private var assessmentCredits: TextView
            var assessmentCreditsLine: View
            private var workBookCredits: TextView
            var workBookCreditsLine: View


            init {
                levelArrow = itemView.findViewById(R.id.levelOneArrow)
                credits = itemView.findViewById(R.id.creditsLayout)
                levelText = itemView.findViewById(R.id.levelOneText)
                coreCredits = itemView.findViewById(R.id.coreCreditsText)
                coreCreditsLine = itemView.findViewById(R.id.coreCreditsLine)
                assessmentCredits = itemView.findViewById(R.id.assessmentCreditsText)
                assessmentCreditsLine = itemView.findViewById(R.id.assessmentCreditsLine)
                workBookCredits = itemView.findViewById(R.id.workBookCreditsText)
                workBookCreditsLine = itemView.findViewById(R.id.workBookCreditsLine)

                // All five views share this holder as their listener, and onClick tells them apart
                // by view id.
                levelArrow.setOnClickListener(this)
                levelText.setOnClickListener(this)
                coreCredits.setOnClickListener(this)
                assessmentCredits.setOnClickListener(this)
                workBookCredits.setOnClickListener(this)
            }

            fun bindDataToView(dataItem: ImageCreditsModelItem, position: Int) {
                // The level number comes from the list position, so position 0 shows "Level 1" and
                // the order in the JSON sets the numbering.
                levelText.text = "Level ${position + 1}"
                // When collapsed is true the arrow points down and the credits layout shows; false
                // or null shows the right arrow and hides the layout.
                levelArrow.setImageResource(if (dataItem.collapsed == true) R.drawable.ic_arrow_down_grey else R.drawable.ic_arrow_right_grey)
                credits.visibility = if (dataItem.collapsed == true) View.VISIBLE else View.GONE

                // hiding all tabs
                coreCredits.visibility = View.GONE
                coreCreditsLine.visibility = View.GONE
                assessmentCredits.visibility = View.GONE
                assessmentCreditsLine.visibility = View.GONE
                workBookCredits.visibility = View.GONE
                workBookCreditsLine.visibility = View.GONE

                // The rows hidden above stay hidden unless a credit name matches, which matters
                // because holders are recycled and could still show rows from an earlier item.
                // Matching is a case-insensitive substring test, so a name such as "core workbook"
                // shows two rows.
                dataItem.credit?.forEach {
                    if (it?.name?.contains("Core", true) == true) {
                        coreCredits.visibility = View.VISIBLE
                        coreCreditsLine.visibility = View.VISIBLE
                    }
                    if (it?.name?.contains("Assessment", true) == true) {
                        assessmentCredits.visibility = View.VISIBLE
                        assessmentCreditsLine.visibility = View.VISIBLE
                    }
                    if (it?.name?.contains("Workbook", true) == true) {
                        workBookCredits.visibility = View.VISIBLE
                        workBookCreditsLine.visibility = View.VISIBLE
                    }
                }
            }

            override fun onClick(view: View?) {
                when (view!!.id) {
                    // The toggle turns true into false and turns false or null into true. The list
                    // then scrolls to this row and notifyDataSetChanged rebinds every row so the
                    // arrow and layout follow the new flag.
                    levelArrow.id, levelText.id -> {
                        creditsList[adapterPosition].collapsed = creditsList[adapterPosition].collapsed != true
                        findViewById<RecyclerView>(R.id.creditsRecyclerView).smoothScrollToPosition(adapterPosition)
                        notifyDataSetChanged()
                    }
                    // Opens the first credit whose name contains "Core", ignoring case; nothing
                    // happens if the credit list is null or no name matches.
                    coreCredits.id -> {
                        creditsList[adapterPosition].credit
                            ?.firstOrNull { it?.name?.contains("Core", true) == true }
                            ?.let { moveToCreditsScreen(it) }
                    }
                    // Same lookup as the Core row, matching "Assessment".
                    assessmentCredits.id -> {
                        creditsList[adapterPosition].credit
                            ?.firstOrNull { it?.name?.contains("Assessment", true) == true }
                            ?.let { moveToCreditsScreen(it) }
                    }
                    // Same lookup as the Core row, matching "Workbook".
                    workBookCredits.id -> {
                        creditsList[adapterPosition].credit
                            ?.firstOrNull { it?.name?.contains("Workbook", true) == true }
                            ?.let { moveToCreditsScreen(it) }
                    }
                }

            }
        }
    }
}
