package testsupport

import android.os.Looper
import com.veldazo.ls.lib.webServices.CustomVolley
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Starts the stand-in server (once per JVM) and resets its state; requests a test left in flight are dropped. */
fun startServer(): String {
    CustomVolley.requestQueue?.cancelAll { true }
    val url = StubServer.start()
    StubServer.reset()
    return url
}

/** Runs the main looper until [done] holds (Volley delivers on the main looper), at most [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}
