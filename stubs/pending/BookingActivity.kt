// Build bridge, not part of the app: stands in for com.veldazo.ls.lib.features.events.BookingActivity only until
// the booking area writes it; its owner then drops this file and its pom line. It shows nothing.
package com.veldazo.ls.lib.features.events

class BookingActivity : androidx.appcompat.app.AppCompatActivity()
