/*
 * Static helpers for the lesson player: HTML to text, score arithmetic, keyboard and dialog calls,
 * image loading, download paths and picking a video stream by Session.speedRate. All of them sit
 * in the companion object and share one Gson. getDownloadedFilePath builds on removeParamsUrl, and
 * isFileAvailableInDir builds on getDownloadedFilePath, so all three agree on where a file lives.
 */
package com.veldazo.dswplayer.helpers

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.application.Session
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.customViews.customMedia.components.ChangeDSWAssetsUrl
import java.io.File
import kotlin.math.roundToInt

class HelperFunctions {
    companion object {

        /**
         * Renames the property's JVM getter; without it, the generated getGson() would clash with
         * the explicit getGson() below.
         */
        @get:JvmName("gsonProperty")
        val gson: Gson = Gson()

        fun getGson(): Gson = gson

        /** Plain text of lesson HTML: tags dropped, entities decoded, paragraphs become line breaks. */
        fun replaceHtmlTags(text: String): String {
            return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        }

        /**
         * Unlike replaceHtmlTags, tabs are removed first, compact mode puts single rather than
         * double line breaks between blocks, and the result is trimmed.
         */
        fun setHtml(text: String): String {
            return HtmlCompat.fromHtml(text.replace("\t", ""), HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
        }

        /** Percentage of [count] right out of [total]; nothing to score gives 0. */
        fun calculateScore(count: Int, total: Int): Number {
            // Returns Int 0 here but a Double below, hence the Number type; a zero or negative
            // total never divides.
            if (total <= 0) return 0
            // Keeps two decimals: 2 of 3 gives 2 * 10000.0 / 3 = 6666.67, rounded to 6667, then
            // 66.67.
            return (count * 10000.0 / total).roundToInt() / 100.0
        }

        fun roundOfScore(score: Double?): Int {
            // Null counts as 0; roundToInt rounds halves up, so 7.5 gives 8.
            return (score ?: 0.0).roundToInt()
        }

        /** Tells the user the activity was already completed; OK runs [onOk]. */
        fun showActionAlertDialog(context: Context, onOk: () -> Unit) {
            // Not cancelable, so only OK closes it; the dialog is dismissed before onOk runs.
            AlertDialog.Builder(context)
                .setMessage(R.string.activity_already_completed_dsw)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    onOk()
                }
                .show()
        }

        fun closeKeyboard(activity: Activity) {
            // With nothing focused, a new unattached View is used; its window token is null.
            val view = activity.currentFocus ?: View(activity)
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun closeKeyBoard(context: Context, view: View) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun showKeyboard(context: Context, editText: View?) {
            if (editText == null) return
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }

        fun loadImageView(context: Context, imageView: ImageView, localPath: String) {
            // Both caches are skipped, so a file rewritten at the same path is read afresh;
            // exceptions are only printed.
            try {
                Glide.with(context).load(File(localPath))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(imageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Null gives null; otherwise the File is returned whether it already existed or mkdirs was
         * just asked to create it.
         */
        fun createFilDir(path: String?): File? {
            if (path == null) return null
            val file = File(path)
            if (!file.exists()) file.mkdirs()
            return file
        }

        fun deleteFilDir(path: String?) {
            if (path != null) {
                val file = File(path)
                if (file.exists()) file.deleteRecursively()
            }
        }

        /** Cuts the query off a URL: "a/b.mp3?x=1" gives "a/b.mp3". */
        fun removeParamsUrl(url: String): String {
            // Cuts at the first "?", so "a?b?c" gives "a".
            return if (url.contains("?")) url.substring(0, url.indexOf("?")) else url
        }

        /** Where DownloadTask stores the file of [url]: <absolutePath>/<subType>/<last segment>. */
        fun getDownloadedFilePath(url: String, subType: String): String {
            // For "media/v/clip.mp4?t=9" and subType "video" the name is clip.mp4, giving
            // <absolutePath>/video/clip.mp4.
            val path = removeParamsUrl(url)
            return LessonFlow.absolutePath + File.separator + subType + File.separator +
                    path.substring(path.lastIndexOf("/") + 1)
        }

        fun isFileAvailableInDir(url: String, subType: String): Boolean {
            return File(getDownloadedFilePath(url, subType)).exists()
        }

        /** The stream for the measured speed, e.g. "480" at 4 MB/s; the first path when none has that size. */
        fun getVideoUrl(pathArray: List<CustomMediaViewData.VideoPath>): Uri {
            // The first threshold reached wins: 0.6 gives "240", and 0.3 falls through to "144".
            val aspectRatio = when {
                Session.speedRate >= 10.24 -> "1080"
                Session.speedRate >= 5.12 -> "720"
                Session.speedRate >= 3.072 -> "480"
                Session.speedRate >= 1.024 -> "320"
                Session.speedRate >= 0.512 -> "240"
                else -> "144"
            }
            // An empty list throws at pathArray[0].
            val path = pathArray.firstOrNull { it.aspectRatio == aspectRatio } ?: pathArray[0]
            return Uri.parse(ChangeDSWAssetsUrl.changeUrl(path.sourcePath ?: ""))
        }

        fun getVideoUrlBandwidth(speedRate: Double): Double {
            // Same steps as getVideoUrl without the lowest: 6.0 gives 5.12, and anything under
            // 1.024, zero or negative included, gives 0.512.
            return when {
                speedRate >= 10.24 -> 10.24
                speedRate >= 5.12 -> 5.12
                speedRate >= 3.072 -> 3.072
                speedRate >= 1.024 -> 1.024
                else -> 0.512
            }
        }
    }
}

/** Shows lesson HTML with its styling (bold, lists, paragraphs). */
fun TextView.replaceHtmlTags(html: String) {
    // Keeps the Spanned, so styling survives, whereas the companion function of the same name
    // returns a plain String.
    text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).trim()
}
