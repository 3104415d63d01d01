package com.veldazo.ls.lib.features.dashboard

import androidx.appcompat.app.AppCompatActivity

/** First compiling form; the dashboard area replaces it. */
class DashboardActivity : AppCompatActivity()
