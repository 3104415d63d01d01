/*
 * Reads a CreditItem from the intent, shows its name as the title and its lines as one text, and
 * closes on back.
 */
package com.veldazo.ls.lib.features.about.imageCredits

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.utils.HelperFunctions

/** Shows the credit lines of the CreditItem passed as the Parcelable extra "credits". */
class LevelCreditsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HelperFunctions.setOrientation(this)
        setContentView(R.layout.activity_level_credits)

        // If the extra is missing, credit is null and orEmpty leaves both views empty.
        val credit = intent.getParcelableExtra<CreditItem>("credits")
        findViewById<TextView>(R.id.levelCreditsTitle).text = credit?.name.orEmpty()
        // Lines are separated by a blank line, so ["A","B"] shows as "A\n\nB".
        findViewById<TextView>(R.id.levelCreditsText).text = credit?.credits.orEmpty().joinToString("\n\n")

        findViewById<ImageView>(R.id.levelCreditsBack).setOnClickListener {
            finish()
        }
    }
}
