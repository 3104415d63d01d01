package com.veldazo.ls.lib.dataCenter

/** First compiling form; the dashboard area replaces it. */
object DashboardHomeData {
    fun reset() {
    }
}
