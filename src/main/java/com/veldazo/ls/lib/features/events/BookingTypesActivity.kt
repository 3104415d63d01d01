/*
 * Lists every class type as a tappable row; a tap opens BookingActivity with that type's index as
 * extra "fragment", which becomes the first tab shown. Both screens read
 * BookingActivity.CLASS_TYPES, so the row index matches the tab position.
 */
package com.veldazo.ls.lib.features.events

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.utils.HelperFunctions

/**
 * Choose what to book: the class types, each opening BookingActivity on its tab. Extra "count" is
 * the bookings-left text the events tab showed (Complementary and Social Club classes).
 */
class BookingTypesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_types)
        HelperFunctions.setOrientation(this)
        findViewById<ImageView>(R.id.bookingTypesBack).setOnClickListener { finish() }
        // A missing or blank extra leaves the bookings-left line empty.
        val count = intent.getStringExtra("count")
        findViewById<TextView>(R.id.bookingTypesCount).text =
            if (count.isNullOrBlank()) "" else "$count Complementary and Social Club bookings left"

        val list = findViewById<LinearLayout>(R.id.bookingTypesList)
        BookingActivity.CLASS_TYPES.forEachIndexed { index, type ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_booking_type, list, false) as TextView
            row.text = type
            row.setOnClickListener {
                // index is the position in CLASS_TYPES, which BookingActivity clamps and selects
                // as its first tab.
                startActivity(Intent(this, BookingActivity::class.java).putExtra("fragment", index))
            }
            list.addView(row)
        }
    }
}
