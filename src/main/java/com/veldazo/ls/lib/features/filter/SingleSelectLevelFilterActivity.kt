/*
 * Shows one radio button per level from the "levels" extra and returns the checked level to the
 * caller. Each button's view id is the level number itself, so group.check and
 * checkedRadioButtonId work directly in levels.
 */
package com.veldazo.ls.lib.features.filter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.utils.HelperFunctions

/**
 * Pick one level. Extras: "levels" (ArrayList<Int>) to choose from, "current_level" (marked as the
 * student's), "selected_level" (checked first). APPLY returns RESULT_OK with "selected_level".
 */
class SingleSelectLevelFilterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_select_level_filter)
        HelperFunctions.setOrientation(this)
        @Suppress("UNCHECKED_CAST")
        val levels = (intent.getSerializableExtra("levels") as? ArrayList<Int>) ?: arrayListOf()
        val currentLevel = intent.getIntExtra("current_level", 0)
        // With no "selected_level" extra, the student's current level is checked.
        val selectedLevel = intent.getIntExtra("selected_level", currentLevel)

        val group = findViewById<RadioGroup>(R.id.levelGroup)
        levels.forEach { level ->
            val button = RadioButton(this)
            // Using the level as the id lets checkedRadioButtonId be returned as the level.
            button.id = level
            button.text = "Level $level" + if (level == currentLevel) " (current)" else ""
            button.textSize = 18f
            group.addView(button)
            if (level == selectedLevel) group.check(level)
        }
        findViewById<ImageView>(R.id.filterBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.applyFilter).setOnClickListener {
            // With nothing checked (-1), the activity finishes without setting a result, so the
            // caller gets RESULT_CANCELED.
            if (group.checkedRadioButtonId != -1) {
                setResult(Activity.RESULT_OK, Intent().putExtra("selected_level", group.checkedRadioButtonId))
            }
            finish()
        }
    }
}
