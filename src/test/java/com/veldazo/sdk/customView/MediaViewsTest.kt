/*
 * Exercises the SDK's media views and downloads. This covers a video page built as Presenter
 * builds it, BaseGenericView's splitting of text around media markers, the choice of video
 * rendition from measured speed, and DownloadTask's file cache. Media files land under filesDir in
 * a folder named after the page's subType. The tests check those files and the stub server's
 * request log to tell what was fetched. Session.speedRate is global, so the speed test restores
 * the value it changed.
 */
package com.veldazo.sdk.customView

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veldazo.ls.lib.application.APIConfig
import com.veldazo.sdk.R
import com.veldazo.sdk.Session
import com.veldazo.sdk.activity.EmptyActivity
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.components.CustomImageView
import com.veldazo.sdk.customView.customMedia.components.CustomPdf
import com.veldazo.sdk.customView.customMedia.components.CustomVideoPlayerFull
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.video.VideoActivity
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import testsupport.idleUntil
import testsupport.startServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaViewsTest {

    /**
     * Collects every descendant of the given type depth-first, nested groups included; the
     * receiver itself is not checked.
     */
    private fun <T : View> ViewGroup.all(type: Class<T>): List<T> =
        (0 until childCount).map { getChildAt(it) }.flatMap {
            (if (type.isInstance(it)) listOf(type.cast(it)!!) else emptyList()) + ((it as? ViewGroup)?.all(type) ?: emptyList())
        }

    /** The video page's Intent as Presenter builds it, with its JSON fetched from the stand-in server. */
    private fun videoPageIntent(base: String, app: Application): Intent {
        // Sets the global configuration, including the asset address, that the page's media URLs
        // and the rendition choice read.
        HelperFunctions.setConfiguration(APIConfig.asrUrl, "Standard", "u1001", "Li Wei", "c01", "Mobile", APIConfig.iapAssertUrl)
        var json: JSONObject? = null
        // The JSON is fetched from the stub server, and the Intent is only built once it has
        // arrived.
        DownloadTask.downloadJsonUrl(app, "$base/content/iap/L3U1/video_1.json", { json = it }, {}, {})
        idleUntil { json != null }
        // contentId is added by hand, as Presenter does when it opens content by address.
        json!!.put("contentId", "video_1")
        return Intent(app, VideoActivity::class.java).putExtra("jsonKey", json.toString()).putExtra("iapConfigKey", ConfigurationJson())
    }

    /** A video page as Presenter opens it: its text and media download, each medium shows, Next goes on. */
    @Test
    fun videoPageShowsItsTextAndMedia() {
        val base = startServer()
        val app = RuntimeEnvironment.getApplication() as Application
        val intent = videoPageIntent(base, app)
        val activity = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        // Next turns visible once the page's media have downloaded, so the file checks below need
        // no further waits.
        idleUntil { activity.findViewById<View>(R.id.nextButton).visibility == View.VISIBLE }

        val root = activity.findViewById<ViewGroup>(R.id.rootLayout)
        val media = activity.findViewById<BaseGenericView>(R.id.customMedia)
        // Only texts inside the media view are collected, so these are the text rows split around
        // the media.
        val texts = media.all(TextView::class.java).map { it.text.toString() }
        assertTrue(texts.contains("Anna talks about her weekend."))
        assertTrue(texts.contains("This is the park where she played football."))
        // media land in <filesDir>/<subType>/ (only the preview of a video is downloaded)
        assertTrue(File(app.filesDir, "video/park.png").isFile)
        assertTrue(File(app.filesDir, "video/anna.wav").isFile)
        assertTrue(File(app.filesDir, "video/weekend_preview.png").isFile)
        // A video's own rendition is not stored ahead of playback; only its preview image is,
        // which getDownloadUrl returns for video rows.
        assertFalse(File(app.filesDir, "video/weekend_720.mp4").exists())
        // Media are requested from the server's /assets path, under the asset address configured
        // above.
        assertTrue(StubServer.log.contains("GET /assets/content/media/park.png"))

        val video = root.all(CustomVideoPlayerFull::class.java).single()
        // Before playback, the video shows its preview together with a play button.
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.previewImage).visibility)
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.playButton).visibility)
        assertEquals(1, root.all(com.veldazo.sdk.customView.customMedia.components.CustomAudioPlayer::class.java).size)

        // tapping the picture opens it full screen
        root.all(CustomImageView::class.java).single().findViewById<View>(R.id.imageView).performClick()
        // The full-screen dialog loads its picture after opening, hence the wait for a drawable.
        val full = ShadowDialog.getLatestDialog().findViewById<ZoomableImageView>(R.id.imagePreviewFs)
        idleUntil { full.drawable != null }

        // the document opens in a viewer at the asset server's address
        root.all(CustomPdf::class.java).single().performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The document is not downloaded; the viewer gets its address under the asset path.
        assertEquals(Uri.parse("$base/assets/content/media/weekend.pdf"), view.data)

        activity.findViewById<View>(R.id.nextButton).performClick()
        assertEquals(EmptyActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // Next starts the flow's EmptyActivity and finishes this page.
        assertTrue(activity.isFinishing)
    }

    /** A page left after the next one has started (as a device destroys it) stops only its own downloads. */
    @Test
    fun leavingAPageKeepsTheNextPagesDownloads() {
        val base = startServer()
        val app = RuntimeEnvironment.getApplication() as Application
        val intent = videoPageIntent(base, app)
        // The controller is kept so this page can later be taken through pause, stop and destroy.
        val left = Robolectric.buildActivity(VideoActivity::class.java, intent).setup()
        idleUntil { left.get().findViewById<View>(R.id.nextButton).visibility == View.VISIBLE }
        // Deleting the folder makes the second page download its media afresh, so its downloads
        // are still in flight when the first page is destroyed.
        File(app.filesDir, "video").deleteRecursively()
        val next = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        // Destroying the old page after the new one has started must not cancel the new page's
        // downloads; the wait below fails if it does.
        left.pause().stop().destroy()
        idleUntil { File(app.filesDir, "video/anna.wav").isFile && next.findViewById<View>(R.id.nextButton).visibility == View.VISIBLE }
    }

    /** Text is split at [media]N[/media]: text rows around each medium; empty text makes no row. */
    @Test
    fun mediaMarkersSplitTheText() {
        val image = CustomMediaViewData(type = "image", pathString = "http://h/a.png")
        val video = CustomMediaViewData(type = "video", imagePath = "http://h/p.png")
        // Two markers meet two media. The HTML tags around One are dropped, and each marker
        // becomes a media row with empty text, giving TEXT One, IMAGE, VIDEO, TEXT Two.
        val rows = BaseGenericView.manipulateData("<b>One</b>[media]0[/media][media]1[/media]Two", arrayListOf(image, video))
        assertEquals(listOf(BaseGenericView.TEXT, BaseGenericView.IMAGE, BaseGenericView.VIDEO, BaseGenericView.TEXT), rows.map { it.type })
        assertEquals(listOf("One", "", "", "Two"), rows.map { it.text })
        // For a video row, the download URL is its preview image, not a video file.
        assertEquals("http://h/p.png", BaseGenericView.getDownloadUrl(rows[2]))
        // A null media list yields a single text row.
        assertEquals(listOf(BaseGenericView.TEXT), BaseGenericView.manipulateData("Only text", null).map { it.type })
    }

    /** A medium whose marker is missing from the text still shows, before the remaining text. */
    @Test
    fun aMediumWithoutItsMarkerGoesBeforeTheText() {
        val image = CustomMediaViewData(type = "image", pathString = "http://h/a.png")
        // There are two media but a marker only for index 0, so the unmarked second image is
        // placed after the marked one and before Two.
        val rows = BaseGenericView.manipulateData("One[media]0[/media]Two", arrayListOf(image, image))
        assertEquals(listOf(BaseGenericView.TEXT, BaseGenericView.IMAGE, BaseGenericView.IMAGE, BaseGenericView.TEXT), rows.map { it.type })
        assertEquals("Two", rows.last().text)
    }

    /** The rendition follows the measured speed (a missing one falls back to the first), on the asset server. */
    @Test
    fun renditionFollowsTheSpeed() {
        val paths = listOf(CustomMediaViewData.VideoPath("720", "http://cdn/v720.mp4"), CustomMediaViewData.VideoPath("480", "http://cdn/v480.mp4"))
        val before = Session.speedRate
        // Only the asset address matters here; the rendition URL keeps its file name and takes
        // this host and path.
        HelperFunctions.setConfiguration("", "", "", "", "", "", "http://assets.test/a")
        try {
            Session.speedRate = 6.0
            // At 6.0 the 720 rendition is chosen, and at 3.5 the 480 one.
            assertEquals("http://assets.test/a/v720.mp4", HelperFunctions.getVideoUrl(paths).toString())
            Session.speedRate = 3.5
            assertEquals("http://assets.test/a/v480.mp4", HelperFunctions.getVideoUrl(paths).toString())
            Session.speedRate = 0.1
            // At 0.1 no rendition fits, so the first in the list is used.
            assertEquals("http://assets.test/a/v720.mp4", HelperFunctions.getVideoUrl(paths).toString())
            // The bandwidth helper is pinned to exact values: 0.1 maps to 0.512 and 6.0 to 5.12.
            assertEquals(0.512, HelperFunctions.getVideoUrlBandwidth(0.1), 0.0)
            assertEquals(5.12, HelperFunctions.getVideoUrlBandwidth(6.0), 0.0)
        } finally {
            Session.speedRate = before
        }
    }

    /** A file is kept under its name without the query and fetched once; a missing one is a sync error. */
    @Test
    fun downloadsAreKeptByName() {
        val base = startServer()
        val app = RuntimeEnvironment.getApplication() as Application
        val url = "$base/content/media/park.png?size=small"
        // The query is stripped, so park.png?size=small is kept as filesDir/image/park.png.
        assertEquals(File(app.filesDir, "image/park.png").path, File(HelperFunctions.getDownloadedFilePath(url, "image")).path)
        var saved: String? = null
        val callbacks = object : DownloadTask.Callbacks {
            override fun onDownloadCompleted(fileDownloadedPath: String) { saved = fileDownloadedPath }
            override fun internetDisconnected() {}
            override fun downloadError() { saved = "error" }
        }
        // The first download fetches from the server and reports the saved path asynchronously.
        DownloadTask().download(app, "image", url, callbacks)
        idleUntil { saved != null }
        assertTrue(HelperFunctions.isFileAvailableInDir(url, "image"))
        saved = null
        // The second call finds the file by name and reports its path at once, as the unwaited
        // assertion requires, and the log shows a single request for it.
        DownloadTask().download(app, "image", url, callbacks)
        assertEquals(File(app.filesDir, "image/park.png").path, File(saved!!).path)
        assertEquals(1, StubServer.log.count { it.endsWith("/content/media/park.png") })

        saved = null
        // A file the server lacks ends in downloadError, not a saved path.
        DownloadTask().download(app, "image", "$base/content/media/missing.png", callbacks)
        idleUntil { saved != null }
        assertEquals("error", saved)
    }
}
