/*
 * Android helpers for the SDK: HTML to text, Volley downloads and speech-scoring uploads, dialogs,
 * download paths, score-coloured spans, video rendition choice, keyboard and orientation control.
 * Speech scoring starts at asrWebService, which routes to uploadFiles or uploadFilesProd depending
 * on ConfigAsr.ASR_PROD, set by setConfiguration. Replies are parsed into SpeechResponse, and
 * prodSpeechErrorHandling sorts Volley errors into connection or other failures. setAnswerText,
 * the get*AnswerTextList methods and the get*AnswerColor methods then bucket qualityScore values
 * into green, orange or red. Shared state sits in the companion (averageScore, badScore) and in
 * the ConfigAsr, ChangeUrl and Session globals these helpers read.
 */
package com.veldazo.sdk.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.veldazo.sdk.R
import com.veldazo.sdk.Session
import com.veldazo.sdk.activity.ActivityFlow
import com.veldazo.sdk.activity.EmptyActivity
import com.veldazo.sdk.activity.ResultActivity
import com.veldazo.sdk.customView.ZoomableImageView
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.SpeechResponse
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.TextScore
import com.veldazo.sdk.utils.commonData.CustomMediaTypeAdapter
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.commonData.SpeechacheRequest
import com.veldazo.sdk.volley.MultipartRequest
import com.veldazo.sdk.volley.VolleySingleton

import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.nio.charset.Charset
import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random

import org.json.JSONException
import org.json.JSONObject

class HelperFunctions {
    companion object {

        val tag: String = HelperFunctions::class.java.simpleName

        /**
         * averageScore and badScore set these to true while setAnswerText builds text. Nothing
         * here sets them back to false, so once raised they stay true until a caller clears them.
         */
        var averageScore = false
        var badScore = false

        /**
         * Builds a new Gson on every read, so keep the result when parsing many times. It adds
         * CustomMediaTypeAdapter for CustomMediaViewData and a lenient number reader.
         */
        val gson: Gson
            get() {
                val gsonBuilder = GsonBuilder()
                gsonBuilder.registerTypeAdapter(
                    CustomMediaViewData::class.java,
                    CustomMediaTypeAdapter()
                )
                // In Kotlin, Float::class.java is the primitive float type. This reader therefore
                // covers non-null Float properties, while nullable Float? fields map to
                // java.lang.Float and keep Gson's default handling.
                gsonBuilder.registerTypeAdapter(Float::class.java, object : JsonDeserializer<Float> {
                    override fun deserialize(
                        json: JsonElement?,
                        typeOfT: Type?,
                        context: JsonDeserializationContext?
                    ): Float {
                        // Empty or malformed numbers are read as zero
                        return try {
                            json?.asFloat ?: 0f
                        } catch (e: Exception) {
                            0f
                        }
                    }
                })
                return gsonBuilder.create()
            }

        /**
         * Returns the default Display, not the WindowManager itself.
         */
        fun getWindowManager(context: Context): Display {
            return (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }

        /**
         * Turns the &nbsp; entity into its numeric form and strips tabs before parsing. It then
         * returns plain text with markup dropped and outer whitespace trimmed. For example,
         * "<b>Hi</b>&nbsp;\tthere" gives "Hi", a non-breaking space, then "there".
         */
        fun setHtml(text: String): String {
            val htmlText = text.replace(Constants.nbspTag, "&#160;").replace("\t", "")
            return HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
        }

        /**
         * The extension and the plain function would both compile to setHtml(String) on the JVM,
         * so this name keeps the two apart.
         */
        @JvmName("setHtmlExt")
        fun String.setHtml(): String = setHtml(this)

        /**
         * Queues a GET request, and the callbacks run later on Volley's delivery thread. A body
         * that trims to "404" counts as missing content: the user sees a toast and errorCallback
         * gets that body instead of completion. On a network or HTTP error, errorCallback gets
         * error.toString().
         */
        fun getRequestVolley(
            context: Context,
            actualUrl: String,
            completion: (String) -> Unit,
            errorCallback: (String) -> Unit
        ) {
            val stringRequest = StringRequest(
                Request.Method.GET, actualUrl,
                { response ->
                    if (response != null && response.trim() == "404") {
                        Toast.makeText(
                            context,
                            "There is no content to display for this given url",
                            Toast.LENGTH_SHORT
                        ).show()
                        errorCallback(response)
                        return@StringRequest
                    }
                    completion(response)
                    Log.e(tag, "URL Response is: $response")
                },
                { error ->
                    errorCallback(error.toString())
                    Toast.makeText(
                        context,
                        "JSON URL error fetching data",
                        Toast.LENGTH_SHORT
                    ).show()
                    Log.e(tag, "Volley Error ${error.message}")
                })

            // This only enqueues the request; it returns before any callback fires.
            VolleySingleton.instance.addToRequestQueue(stringRequest)
        }

        /**
         * Colours characters from start up to end (exclusive) black and bold. Indices outside the
         * text make setSpan throw, which boldString catches.
         */
        fun boldGivenLetters(start: Int, end: Int, text: String): Spannable {
            val str = SpannableString(text)
            str.setSpan(ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            str.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return str
        }

        /**
         * Like boldGivenLetters but only recolours the range, using lightText_iap and no bold.
         */
        fun lightGivenLetters(context: Context, start: Int, end: Int, text: String): Spannable {
            val str = SpannableString(text)
            str.setSpan(ForegroundColorSpan(context.getColor(R.color.lightText_iap)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return str
        }

        /**
         * Returns false at the first permission not granted. It returns true without checking
         * below API 23, where permissions are granted at install, and also for a null context or
         * an empty array.
         */
        fun hasPermissions(context: Context?, permissions: Array<String>): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions.isNotEmpty()) {
                for (permission in permissions) {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false
                    }
                }
            }
            return true
        }

        /**
         * Shows a dialog from material_dialog that back and outside touches cannot close; nothing
         * happens for a null context. The positive label only closes it. The negative label closes
         * it, tells the ActivityFlow callback, deletes the app files directory, resets
         * ActivityFlow and then runs completion, in that order.
         */
        fun showMaterialAlert(
            context: Context?,
            title: String?,
            message: String?,
            positiveBtn: String?,
            negativeBtn: String,
            completion: () -> Unit
        ) {
            val alertDialog: AlertDialog?
            if (context != null) {
                alertDialog = AlertDialog.Builder(context).create()
                alertDialog.setCancelable(false)
                val inflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val alertLayout =
                    inflater.inflate(R.layout.material_dialog, null, false)
                val titleTv = alertLayout.findViewById<TextView>(R.id.titleTv)
                val messageTv = alertLayout.findViewById<TextView>(R.id.messageTv)
                val stayTv = alertLayout.findViewById<TextView>(R.id.stayTv)
                // The button labels also serve as content descriptions, so screen readers announce
                // the same text.
                stayTv.contentDescription = positiveBtn
                val exitTv = alertLayout.findViewById<TextView>(R.id.exitTv)
                exitTv.contentDescription = negativeBtn
                titleTv.text = title
                messageTv.text = message
                stayTv.text = positiveBtn
                exitTv.text = negativeBtn
                alertDialog.setView(alertLayout)
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.show()
                stayTv.setOnClickListener {
                    alertDialog.cancel()
                }
                exitTv.setOnClickListener {
                    alertDialog.cancel()
                    ActivityFlow.getCallback()?.exitEnglishAnyTime()
                    // This removes the whole filesDir tree, including anything else the app keeps
                    // there.
                    deleteFilDir(context.filesDir.absolutePath)
                    ActivityFlow.reset()
                    completion()
                }
            }
        }

        /**
         * The context must be an Activity, because the cast throws otherwise. The dialog covers
         * the visible window frame, and its button opens this app's system settings page.
         * Cancelling with back finishes the Activity, as the button does after a delay.
         */
        fun showFullScreenAlert(context: Context?) {
            val alertDialog: AlertDialog?
            if (context != null) {
                val rectangle = Rect()
                val window = (context as Activity).window
                window.decorView.getWindowVisibleDisplayFrame(rectangle)
                alertDialog =
                    AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .create()
                alertDialog.setCancelable(true)
                val inflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val alertLayout: View = inflater.inflate(
                    R.layout.permission_dialog_fs,
                    null,
                    false
                )
                val button = alertLayout.findViewById<Button>(R.id.accessButton)
                // Multiplying by 1.0f changes nothing, so the minimum size equals the visible
                // frame measured above.
                alertLayout.minimumWidth = (rectangle.width() * 1.0f).toInt()
                alertLayout.minimumHeight = (rectangle.height() * 1.0f).toInt()

                alertDialog.setView(alertLayout)
                alertDialog.setCancelable(true)
                button.setOnClickListener {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.data =
                        Uri.fromParts("package", (context as Activity).packageName, null)
                    context.startActivity(intent)
                    // Handler() binds to the looper of the click thread, which is the main thread.
                    // Finishing the Activity and dismissing run there 1000 ms after settings is
                    // launched.
                    Handler().postDelayed(
                        {
                            (context as Activity).finish()
                            alertDialog.dismiss()
                        }, 1000
                    )
                }
                alertDialog.show()
                alertDialog.setOnCancelListener {
                    (context as Activity).finish()
                }
            }
        }

        /**
         * Returns a File for path, creating it and any missing parents as directories first. It
         * returns null only for a null path, and a failed mkdirs is not reported.
         */
        fun createFilDir(path: String?): File? {
            if (path == null) {
                return null
            }
            val file = File(path)
            if (!file.exists()) {
                file.mkdirs()
            }
            return file
        }

        /**
         * Deletes a file or a whole directory tree; a null or missing path does nothing.
         */
        fun deleteFilDir(path: String?) {
            if (path != null) {
                val file = File(path)
                if (file.exists()) {
                    file.deleteRecursively()
                    Log.i("folder deleted", "onBackPressed")
                }
            }
        }

        fun getMimeType(file: File, context: Context): String? {
            val mime = MimeTypeMap.getSingleton()
            return mime.getExtensionFromMimeType(context.contentResolver.getType(Uri.fromFile(file)))
        }

        /**
         * Widths and heights of 0 keep the image at full size, decoded as ARGB_8888. On failure
         * only a log line is written, so the callback never fires.
         */
        fun loadImage(path: String?, callback: (Bitmap) -> Unit) {
            val request = ImageRequest(
                path,
                { response ->
                    callback(response)
                },
                0,
                0,
                null,
                Bitmap.Config.ARGB_8888,
                { error ->
                    Log.e("Failed! ", "Error downloading image")
                })
            VolleySingleton.instance.addToRequestQueue(request)
        }

        /**
         * The context must be an Activity. The image loads from a local path without center crop.
         * Tapping it fades the collapse button in or out, and tapping the collapse button
         * dismisses the dialog.
         */
        fun showImageFullScreen(context: Context, imagePath: String) {
            val rectangle = Rect()
            val window = (context as Activity).window
            window.decorView.getWindowVisibleDisplayFrame(rectangle)
            val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )

            val builder = AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val alertLayout: View = inflater.inflate(R.layout.image_view_fs, null, false)
            val image = alertLayout.findViewById<ZoomableImageView>(R.id.imagePreviewFs)
            val collapseImage = alertLayout.findViewById<ImageView>(R.id.collapseButton)
            loadImageView(context, image, imagePath, false)
            alertLayout.minimumWidth = (rectangle.width() * 1.0f).toInt()
            alertLayout.minimumHeight = (rectangle.height() * 1.0f).toInt()

            builder.setView(alertLayout)
            val alertDialog: AlertDialog = builder.create()
            val fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            image.setOnClickListener {
                if (collapseImage.visibility == View.VISIBLE) {
                    hideImageWithAnimation(context, collapseImage)
                } else {
                    showImageWithAnimation(context, collapseImage)
                }
            }

            collapseImage.setOnClickListener {
                alertDialog.dismiss()
            }

            builder.setOnCancelListener {
                alertDialog.dismiss()
            }

            builder.setOnDismissListener {
                alertDialog.dismiss()
            }

            alertDialog.show()
        }

        /**
         * Visibility is set right away so the fade-in is seen; the listener does nothing.
         */
        private fun showImageWithAnimation(context: Context, collapseImage: ImageView) {
            val showAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            showAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            collapseImage.startAnimation(showAnimation)
            collapseImage.visibility = View.VISIBLE
        }

        /**
         * The view stays VISIBLE until the fade ends and only then becomes GONE. A tap during the
         * fade therefore still counts as visible in showImageFullScreen.
         */
        private fun hideImageWithAnimation(context: Context, collapseImage: ImageView) {
            val hideAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_out)
            hideAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    collapseImage.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            collapseImage.startAnimation(hideAnimation)
        }

        /**
         * Sends recorded audio and targetText for scoring; param is only sent on the prod path.
         * Each request ends in completion (with null for an empty or non-JSON body), internetFail
         * or failed.
         */
        fun asrWebService(
            targetText: String,
            param: SpeechacheRequest,
            file: File,
            completion: (SpeechResponse?) -> Unit,
            internetFail: () -> Unit,
            failed: () -> Unit
        ) {
            // ASR_PROD is switched on by setConfiguration. Until then, uploads go to the
            // development endpoint in uploadFiles.
            if (ConfigAsr.ASR_PROD) {
                uploadFilesProd(targetText, param, file, completion, internetFail, failed)
            } else {
                uploadFiles(targetText, file, completion, internetFail, failed)
            }
        }

        /**
         * Posts the audio and the text to a base URL taken from the app.api.base system property,
         * with a fixed fallback host. Unlike uploadFilesProd, it sends no speechace_request field.
         */
        private fun uploadFiles(
            questionText: String,
            file: File,
            completion: (SpeechResponse?) -> Unit,
            internetError: () -> Unit,
            syncError: () -> Unit
        ) {
            // The body is decoded with the platform default charset. The JSONObject step works as
            // a validity check: malformed JSON raises JSONException and gives completion(null),
            // and the re-serialised text is what Gson maps.
            val responseListener = Response.Listener<NetworkResponse> { response ->
                val resultResponse = String(response.data)
                try {
                    if (resultResponse.isNotEmpty()) {
                        val result = JSONObject(resultResponse)
                        val obj = Gson().fromJson(
                            result.toString(),
                            SpeechResponse::class.java
                        )
                        completion(obj)
                    } else {
                        Log.e("Failed", "Speech API null response")
                        completion(null)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    completion(null)
                }

            }

            val errorListener = Response.ErrorListener { error ->
                prodSpeechErrorHandling(error, internetError, syncError)
                error.printStackTrace()
            }
            val url = System.getProperty("app.api.base", "https://speech-api.example") + "/externalspeech"
            val multipartRequest: MultipartRequest = object : MultipartRequest(
                Request.Method.POST,
                url,
                responseListener,
                errorListener
            ) {
                // The file is read only when getByteData is called, not when the request is built
                // here, so the file has to stay in place until the body is produced.
                override fun getByteData(): Map<String, DataPart> {
                    val params: MutableMap<String, DataPart> = HashMap()
                    // The part is always labelled blob and audio/mp3, whatever format the
                    // recording actually has.
                    params["user_audio_file"] = DataPart(
                        "blob",
                        file.readBytes(), "audio/mp3"
                    )
                    return params
                }

                override fun getParams(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["text"] = questionText
                    return params
                }
            }
            // Volley's defaults give one retry and a backoff multiplier of 1. The first attempt
            // waits 60000 ms and the retry 60000 + 60000 = 120000 ms, so a failure can take about
            // three minutes to report.
            multipartRequest.retryPolicy = DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            VolleySingleton.instance.addToRequestQueue(multipartRequest)
        }

        /**
         * Posts to ConfigAsr.prodASR, which setConfiguration sets. Along with the text it sends
         * the request object as JSON.
         */
        private fun uploadFilesProd(
            answerText: String,
            speechacheRequest: SpeechacheRequest,
            file: File,
            completion: (SpeechResponse?) -> Unit,
            internetError: () -> Unit,
            syncError: () -> Unit
        ) {
            Log.d(tag, "uploadFilesProd")

            val url = ConfigAsr.prodASR

            // Parses the reply just as uploadFiles does: empty or malformed bodies give
            // completion(null).
            val responseListener = Response.Listener<NetworkResponse> { response ->
                val resultResponse = String(response.data)
                try {
                    if (resultResponse.isNotEmpty()) {
                        val result = JSONObject(resultResponse)
                        val obj = Gson().fromJson(result.toString(), SpeechResponse::class.java)
                        completion(obj)
                    } else {
                        Log.e("Failed", "Speech API null response")
                        completion(null)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    completion(null)
                }
            }
            val errorListener = Response.ErrorListener { error ->
                prodSpeechErrorHandling(error, internetError, syncError)
                error.printStackTrace()
            }

            val multipartRequest: MultipartRequest =
                object : MultipartRequest(
                    Request.Method.POST,
                    url,
                    responseListener,
                    errorListener
                ) {
                    override fun getByteData(): Map<String, DataPart> {
                        val params: MutableMap<String, DataPart> = HashMap()
                        params["user_audio_file"] = DataPart(
                            "blob",
                            file.readBytes(), "audio/mp3"
                        )
                        return params
                    }

                    override fun getParams(): Map<String, String> {
                        val params: MutableMap<String, String> = HashMap()
                        params["text"] = answerText
                        // This uses a plain Gson, not the gson property, so the custom adapters
                        // registered there do not apply.
                        params["speechace_request"] = Gson().toJson(speechacheRequest)
                        return params
                    }
                }

            multipartRequest.retryPolicy = DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            VolleySingleton.instance.addToRequestQueue(multipartRequest)
        }

        /**
         * Both upload paths use this. It matches the exact error class, not subclasses:
         * TimeoutError and NoConnectionError call internetError, and every other error, including
         * subclasses of those two, calls syncError.
         */
        private fun prodSpeechErrorHandling(
            error: VolleyError,
            internetError: () -> Unit,
            syncError: () -> Unit
        ) {
            when (error.javaClass) {
                TimeoutError::class.java -> {
                    internetError()
                }
                NoConnectionError::class.java -> {
                    internetError()
                }
                else -> {
                    syncError()
                }
            }
        }

        fun isFileAvailableInDir(urlPath: String, subType: String): Boolean {
            val url = removeParamsUrl(urlPath)
            val path =
                Session.absolutePath + File.separator + subType + File.separator + url.substring(
                    url.lastIndexOf(
                        "/"
                    )
                )
            return File(path).exists()
        }

        /**
         * Cuts at the first "?", so "a/b.png?v=2&x=1" gives "a/b.png"; a URL without "?" comes
         * back unchanged.
         */
        fun removeParamsUrl(urlPath: String): String {
            var url = urlPath
            if(urlPath.contains("?")) {
                url = urlPath.substring(0, urlPath.indexOf("?"))
            }
            return url
        }

        fun getDownloadedFilePath(path: String, subType: String): String {
            val url = removeParamsUrl(path)
            return Session.absolutePath + File.separator + subType + File.separator + url.substring(
                    url.lastIndexOf(
                        "/"
                    )
                ).substring(1)
        }

        /**
         * Treats value as dp and returns pixels for the system display density, so 10 on a density
         * of 2.0 returns 20.
         */
        fun pixelToDp(value: Float): Float {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                Resources.getSystem().displayMetrics
            )
        }

        /**
         * The folder and name are joined with no separator, so the folder must end in one:
         * "/data/x/" and "a.mp3" give "/data/x/a.mp3", but "/data/x" gives "/data/xa.mp3".
         */
        fun deleteFile(folder: String?, fileName: String?) {
            if (folder != null && fileName != null) {
                if (File(folder + fileName).exists()) {
                    File(folder + fileName).delete()
                }
            }
        }

        /**
         * A null response shows noAudioText. Otherwise each word plus its ending punctuation is
         * coloured by qualityScore (80–100 green, 60–79 orange, 0–59 red) and joined with single
         * spaces. Scores outside 0–100 drop that word.
         */
        fun setAnswerText(
            context: Context,
            answer: TextView,
            speechResponse: SpeechResponse?,
            noAudioText: String = "We can't hear you. Please check your audio"
        ) {

            if (speechResponse == null) {
                answer.text = noAudioText
            } else {
                var tempText: String
                val actualText = SpannableStringBuilder()
                val space = SpannableString(" ")
                for (wordScore in speechResponse.textScore.wordScoreList) {
                    val word = wordScore.word
                    val endingPunctuation = wordScore.endingPunctuation ?: ""
                    tempText = word + endingPunctuation
                    Log.e(tag, "QualityScore: ${wordScore.qualityScore}")
                    if (wordScore.qualityScore in 80..100) {
                        Log.e(tag, "good")
                        goodScore(tempText, actualText, context, space)
                    } else if (wordScore.qualityScore in 60..79) {
                        Log.e(tag, "OK")
                        // This changes the TextView's own default colour, and it stays for any
                        // later text on this view, such as noAudioText on a later call with null.
                        answer.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.orange_iap
                            )
                        )
                        averageScore(tempText, actualText, context, space)
                    } else if (wordScore.qualityScore in 0..59) {
                        Log.e(tag, "Bad")
                        badScore(tempText, actualText, context, space)
                    }
                }
                answer.text = actualText
            }
        }

        /**
         * Raises the companion badScore flag and appends the word in red. A space goes first only
         * when text already exists, so the result never starts with a space.
         */
        private fun badScore(
            tempText: String,
            actualText: SpannableStringBuilder,
            context: Context,
            space: SpannableString
        ) {
            val str = SpannableString(tempText)
            badScore = true
            setSpan(str, tempText, ContextCompat.getColor(context, R.color.red_iap))
            if (actualText.isNotEmpty()) {
                actualText.append(space)
            }
            actualText.append(str)
        }

        /**
         * Raises the companion averageScore flag and appends the word in orange, with the same
         * rule for leading spaces as badScore.
         */
        private fun averageScore(
            tempText: String,
            actualText: SpannableStringBuilder,
            context: Context,
            space: SpannableString
        ) {
            averageScore = true
            val str = SpannableString(tempText)
            averageScore = true
            setSpan(str, tempText, ContextCompat.getColor(context, R.color.orange_iap))
            if (actualText.isNotEmpty()) {
                actualText.append(space)
            }
            actualText.append(str)
        }

        /**
         * Appends the word in green without touching either flag.
         */
        private fun goodScore(
            tempText: String,
            actualText: SpannableStringBuilder,
            context: Context,
            space: SpannableString
        ) {
            val str = SpannableString(tempText)
            setSpan(str, tempText, ContextCompat.getColor(context, R.color.green_iap))
            if (actualText.isNotEmpty()) {
                actualText.append(space)
            }
            actualText.append(str)
        }

        /**
         * Unlike getAnswerTextList, this uses two buckets: 61–100 is bold green and 0–60 is bold
         * red. A score of 60 is therefore red here but orange there. Each word becomes its own
         * list item with no spaces, and scores outside 0–100 are left out.
         */
        fun getRetrieveAnswerTextList(context: Context, speechResponse: SpeechResponse): ArrayList<SpannableString> {
            val spannableStringBuilder = ArrayList<SpannableString>()
            var tempText: String
            for (wordScore in speechResponse.textScore.wordScoreList) {
                val word = wordScore.word
                val endingPunctuation = wordScore.endingPunctuation ?: ""
                tempText = word + endingPunctuation
                Log.e(tag, "Quality-Score: ${wordScore.qualityScore}")
                if (wordScore.qualityScore in 61..100) {
                    Log.e(tag, "speech  Response good")
                    val str = SpannableString(tempText)
                    setSpan(
                        str,
                        tempText,
                        ContextCompat.getColor(context, R.color.green_iap)
                    )
                    val boldSpan = StyleSpan(Typeface.BOLD)
                    str.setSpan(
                        boldSpan,
                        0,
                        str.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableStringBuilder.add(str)
                } else if (wordScore.qualityScore in 0..60) {
                    Log.e(tag, "speech Response Bad")
                    val str = SpannableString(tempText)
                    setSpan(
                        str,
                        tempText,
                        ContextCompat.getColor(context, R.color.red_iap)
                    )
                    val boldSpan = StyleSpan(Typeface.BOLD)
                    str.setSpan(
                        boldSpan,
                        0,
                        str.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableStringBuilder.add(str)
                }
            }

            return spannableStringBuilder
        }

        /**
         * Gives one bold span per word using the same three bands as setAnswerText, without
         * touching the averageScore or badScore flags. Words scoring outside 0–100 are skipped.
         */
        fun getAnswerTextList(context: Context, speechResponse: SpeechResponse): ArrayList<SpannableString> {
            val spannableStringBuilder = ArrayList<SpannableString>()
            var tempText: String
            for (wordScore in speechResponse.textScore.wordScoreList) {
                val word = wordScore.word
                val endingPunctuation = wordScore.endingPunctuation ?: ""
                tempText = word + endingPunctuation
                Log.e(tag, "Quality_Score: ${wordScore.qualityScore}")
                if (wordScore.qualityScore in 80..100) {
                    Log.e(tag, "speech   Response good")
                    val str = SpannableString(tempText)
                    setSpan(
                        str,
                        tempText,
                        ContextCompat.getColor(context, R.color.green_iap)
                    )
                    val boldSpan = StyleSpan(Typeface.BOLD)
                    str.setSpan(
                        boldSpan,
                        0,
                        str.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableStringBuilder.add(str)
                } else if (wordScore.qualityScore in 60..79) {
                    Log.e(tag, "speech    Response OK")
                    val str = SpannableString(tempText)
                    setSpan(
                        str,
                        tempText,
                        ContextCompat.getColor(context, R.color.orange_iap)
                    )
                    val boldSpan = StyleSpan(Typeface.BOLD)
                    str.setSpan(
                        boldSpan,
                        0,
                        str.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableStringBuilder.add(str)
                } else if (wordScore.qualityScore in 0..59) {
                    Log.e(tag, "speech     Response Bad")
                    val str = SpannableString(tempText)
                    setSpan(
                        str,
                        tempText,
                        ContextCompat.getColor(context, R.color.red_iap)
                    )
                    val boldSpan = StyleSpan(Typeface.BOLD)
                    str.setSpan(
                        boldSpan,
                        0,
                        str.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableStringBuilder.add(str)
                }
            }

            return spannableStringBuilder
        }

        /**
         * Classifies the overall score into two bands, "good" for 61–100 and "bad" for 0–60. Any
         * other value returns the colour name "black_iap".
         */
        fun getRetrieveAnswerColor(speechResponse: SpeechResponse): String {
            val textScore: TextScore = speechResponse.textScore
            Log.e(tag, "Quality,Score: ${textScore.qualityScore}")
            return if (textScore.qualityScore in 61..100) {
                Log.e(tag, "speechResponse good")
                "good"
            } else if (textScore.qualityScore in 0..60) {
                Log.e(tag, "speechResponse Bad")
                "bad"
            } else {
                "black_iap"
            }
        }

        /**
         * Classifies the overall score into three bands: "good" for 80–100, "ok" for 60–79 and
         * "bad" for 0–59. Scores outside 0–100 return "black_iap".
         */
        fun getAnswerColor(speechResponse: SpeechResponse): String {
            val textScore: TextScore = speechResponse.textScore
            Log.e(tag, "Quality+Score: ${textScore.qualityScore}")

            return if (textScore.qualityScore in 80..100) {
                Log.e(tag, "speechResponse good")
                "good"
            } else if (textScore.qualityScore in 60..79) {
                Log.e(tag, "speechResponse OK")
                "ok"
            } else if (textScore.qualityScore in 0..59) {
                Log.e(tag, "speechResponse Bad")
                "bad"
            } else {
                "black_iap"
            }
        }

        /**
         * The span runs from 0 to tempText.length. Callers build finalText from that same string,
         * so it covers the whole word. i is a colour int.
         */
        private fun setSpan(finalText: SpannableString, tempText: String, i: Int) {
            val outputBold = ForegroundColorSpan(i)
            finalText.setSpan(
                outputBold,
                0,
                tempText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        /**
         * Sets badHint to an underlined "Improve" and averageHint to "So - so" with an orange
         * dotted underline. It also appends "So - so" to actualText, with a space only when the
         * builder already has text.
         */
        fun setHintSpan(
            actualText: SpannableStringBuilder,
            averageHint: TextView,
            badHint: TextView,
            space: SpannableString
        ) {

            val badScoreText = SpannableString("Improve")
            badScoreText.setSpan(UnderlineSpan(), 0, badScoreText.length, 0)
            badHint.text = badScoreText

            val tempText1 = "So - so"
            val averageScoreText = SpannableString(tempText1)
            averageHint.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            val outputOrange = DottedUnderlineSpan(ContextCompat.getColor(averageHint.context, R.color.orange_iap), tempText1)
            averageScoreText.setSpan(
                outputOrange,
                0,
                averageScoreText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            averageHint.text = averageScoreText
            if (actualText.isNotEmpty()) {
                actualText.append(space)
            }
            actualText.append(averageScoreText)
        }

        /**
         * The view becomes visible as the animation starts, and completion runs when it ends.
         * Setting a listener replaces any listener already on fadeIn.
         */
        fun showLayoutWithAnimation(fadeIn: Animation, view: ViewGroup, completion: () -> Unit) {
            fadeIn.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    view.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    completion()
                }

                override fun onAnimationRepeat(animation: Animation) {
                    Log.i(tag, "anima repeat")
                }
            })
            view.startAnimation(fadeIn)
        }

        /**
         * Reads an asset through the current running Activity and decodes it as UTF-8. It returns
         * null on IOException, such as a missing file. A null Session.mInstance throws
         * NullPointerException, because only IOException is caught.
         */
        fun loadJSONFromAsset(fileName: String): String? {
            var json: String? = null
            json = try {
                val inputStream =
                    Session.mInstance!!.currentRunningActivity.assets
                        .open(fileName)
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()
                String(buffer, Charset.forName("UTF-8"))
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
            return json
        }

        /**
         * Opens ResultActivity with a slide-up entry and a fade-out exit.
         */
        fun openResult(context: Activity) {
            val i = Intent(context, ResultActivity::class.java)
            context.startActivity(i)
            context.overridePendingTransition(
                R.anim.slide_up_in,
                R.anim.fade_out
            )
        }

        /**
         * Adds the "score" extra only for a non-empty percentage, and keeps the default
         * transition.
         */
        fun openResultWithData(context: Activity, percentage: String?) {
            val i = Intent(context, ResultActivity::class.java)
            if (percentage != null && percentage.isNotEmpty()) {
                i.putExtra("score", percentage)
            }
            context.startActivity(i)
        }

        /**
         * Picks a rendition label from Session.speedRate using the thresholds in Constants. For
         * example, 4.0 is at least MEDIUM (3.072) but below HIGH (5.12), so it gives "480". If no
         * entry has that label, getSourcePath falls back to the first entry.
         */
        fun getVideoUrl(pathArray: List<CustomMediaViewData.VideoPath>): Uri {
            println("getVideoUrl Session.speedRate " + Session.speedRate)
            return when {
                Session.speedRate >= Constants.VERY_HIGH -> {
                    Uri.parse(getSourcePath(pathArray, "1080"))
                }
                Session.speedRate >= Constants.HIGH -> {
                    Uri.parse(getSourcePath(pathArray, "720"))
                }
                Session.speedRate >= Constants.MEDIUM -> {// 480p
                    Uri.parse(getSourcePath(pathArray, "480"))
                }
                Session.speedRate >= Constants.LOW -> {// 320p
                    Uri.parse(getSourcePath(pathArray, "320"))
                }
                Session.speedRate >= Constants.VERY_LOW -> {// 240p = 0.512
                    Uri.parse(getSourcePath(pathArray, "240"))
                }
                else -> {   // less than 0.512
                    Uri.parse(getSourcePath(pathArray, "144"))
                }
            }
        }

        /**
         * Rounds speedRate down to the nearest threshold, so 2.0 gives LOW (1.024). Values below
         * VERY_LOW still return VERY_LOW, although getVideoUrl picks "144" for them.
         */
        fun getVideoUrlBandwidth(speedRate: Double): Double {
            return when {
                speedRate >= Constants.VERY_HIGH -> {
                    Constants.VERY_HIGH
                }
                speedRate >= Constants.HIGH -> {
                    Constants.HIGH
                }
                speedRate >= Constants.MEDIUM -> {
                    Constants.MEDIUM
                }
                speedRate >= Constants.LOW -> {
                    Constants.LOW
                }
                else -> {
                    Constants.VERY_LOW
                }
            }
        }

        /**
         * Returns the first entry whose aspectRatio equals the label, otherwise the first entry.
         * Both go through ChangeUrl.changeUrl. An empty list throws, a match with a null
         * sourcePath throws through !!, and a null fallback path becomes the text "null".
         */
        private fun getSourcePath(videoPaths: List<CustomMediaViewData.VideoPath>, expectedAR: String): String {
            for (media in videoPaths) {
                if (media.aspectRatio == expectedAR) {
                    Log.e(tag, "Play AR path: ${media.sourcePath}")
                    return ChangeUrl.changeUrl(media.sourcePath!!)
                }
            }
            return ChangeUrl.changeUrl(videoPaths[0].sourcePath.toString())
        }

        /**
         * Returns true once more than 60000 ms separate now from Session.lastSpeedTestTime. abs
         * makes a timestamp in the future count as well, and a time of 0 is always expired.
         */
        fun checkLastTest(): Boolean {
            val differenceInTime =  abs(System.currentTimeMillis() - Session.lastSpeedTestTime)
            if (differenceInTime > 60000 ) {
                Log.e(tag, "Calculation test expired")
                return true
            }
            Log.e(tag, "Calculation not test expired")
            return false
        }

        /**
         * Loads an animation, shows the view as it starts and calls completion when it ends. The
         * default completion does nothing.
         */
        fun animation(view: View, context: Context, animationResources: Int, completion: () -> Unit = {}) {
            val fadeInAnimation = AnimationUtils.loadAnimation(context, animationResources)
            fadeInAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    view.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    completion()
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            view.startAnimation(fadeInAnimation)
        }

        /**
         * Splits on ">" and styles each segment: the one at index position is bold and the others
         * are light. Two or three segments are shown, and anything after the third is dropped.
         * For example, "A > B > C" with position 1 gives light "A", bold "B", light "C", joined by
         * " > ".
         */
        fun boldInstructionActionTitle(context: Context, instruction: String, position: Int): SpannableStringBuilder {
            val spannableStringBuilder = SpannableStringBuilder()
            val list = instruction.split(">")
            if (list.size > 1) {
                // boldString and lightString trim each segment. A position outside 0–2 leaves
                // every segment light.
                val text1 = if (position == 0) { boldString(list[0]) } else { lightString(context, list[0]) }
                spannableStringBuilder.append(text1)
                spannableStringBuilder.append(" > ")
                val text2 = if (position == 1) { boldString(list[1]) } else { lightString(context, list[1]) }
                spannableStringBuilder.append(text2)
                if (list.size > 2) {
                    spannableStringBuilder.append(" > ")

                    val text3 = if (position == 2) { boldString(list[2]) } else { lightString(context, list[2]) }
                    spannableStringBuilder.append(text3)
                }
                return spannableStringBuilder
            } else {
                // split always yields at least one element, so text with no ">" returns unchanged,
                // with no styling and no trimming.
                return getDefaultValue(list[0])
            }
        }

        /**
         * Trims, then styles the whole text; a blank segment gives an empty span. Any exception is
         * logged and also gives an empty span.
         */
        private fun boldString(input: String): Spannable {
            return try {
                boldGivenLetters(0, input.trim().length, input.trim())
            } catch (e: java.lang.Exception) {
                Log.i(tag, e.toString())
                SpannableString("")
            }
        }

        /**
         * Same as boldString, but with the light colour and no bold.
         */
        private fun lightString(context: Context, input: String): Spannable {
            return try {
                lightGivenLetters(context, 0, input.trim().length, input.trim())
            } catch (e: java.lang.Exception) {
                Log.i(tag, e.toString())
                SpannableString("")
            }
        }
        
        private fun getDefaultValue(instruction: String): SpannableStringBuilder {
            return SpannableStringBuilder(instruction)
        }

        /**
         * Decodes standard Base64 into UTF-8 text, so "aGk=" gives "hi". Invalid input throws
         * IllegalArgumentException.
         */
        fun decodeBase64(text: String): String {
            val data = Base64.decode(text, Base64.DEFAULT)
            return String(data, Charsets.UTF_8)
        }

        /**
         * Starts EmptyActivity with no transition animation.
         */
        fun openEmptyLoaderActivity(context: Activity) {
            val intent = Intent(context, EmptyActivity::class.java)
            context.startActivity(intent)
            context.overridePendingTransition(0, 0)
        }

        /**
         * Does nothing for a null field. SHOW_IMPLICIT asks for the keyboard without forcing it.
         */
        fun showKeyboard(context: Context, answerInput: EditText?) {
            if (answerInput == null) return
            val imm: InputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(answerInput, InputMethodManager.SHOW_IMPLICIT)
        }

        /**
         * Hides the keyboard through the field's window token; a null field does nothing.
         */
        fun hideKeyboard(context: Context, answerInput: EditText?) {
            if (answerInput == null) return
            val imm: InputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                answerInput.windowToken,
                InputMethodManager.HIDE_IMPLICIT_ONLY or InputMethodManager.HIDE_NOT_ALWAYS
            )
        }

        fun toggleKeyboard(context: Context) {
            val imm: InputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }

        /**
         * Tablets, per the is_tablet resource, follow every sensor orientation; all other devices
         * stay in portrait.
         */
        fun setOrientation(context: Activity) {
            if (context.resources.getBoolean(R.bool.is_tablet)) {
                context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            } else {
                context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }

        /**
         * Returns the smaller side of the full display, system bars included, which is the
         * portrait width whatever the current orientation. The context must be an Activity.
         */
        fun getWidthPortrait(context: Context): Int {
            val displayMetrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getRealMetrics(displayMetrics)
            return min(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }

        /**
         * Keeps the text before the first "_", so "abc_123" gives "abc". An id with no "_" comes
         * back whole.
         */
        fun getContentIdWithoutTimeStamp(contentId: String): String {
            return contentId.split("_")[0]
        }

        /**
         * Call this before asrWebService to use the prod upload path: it sets ASR_PROD, the prod
         * URL and the user fields in ConfigAsr. It also turns on ChangeUrl's flag and sets its
         * base url.
         */
        fun setConfiguration (asrUrl: String, contractType: String, userId: String, userName: String,
                              referenceCenterId: String, accessToken: String, assertBaseUrl: String) {
            ConfigAsr.ASR_PROD = true
            ConfigAsr.prodASR = asrUrl
            ConfigAsr.contractType = contractType
            ConfigAsr.userId = userId
            ConfigAsr.userName = userName
            ConfigAsr.referenceCenterId = referenceCenterId
            ConfigAsr.accessToken = accessToken

            ChangeUrl.changeUrl  = true
            ChangeUrl.url  = assertBaseUrl
        }

        /**
         * Loads a local file with both disk and memory caches off, so a replaced file shows its
         * new content. Center crop is optional, and other transforms are skipped. Exceptions while
         * starting the load, such as Glide rejecting a destroyed Activity, are only printed.
         */
        fun loadImageView(context: Context, imageView: ImageView, localUrl: String, isCenterCrop: Boolean = true) {
            try {
                val load = Glide.with(context).load(File(localUrl))

                if (isCenterCrop) {
                    load.centerCrop()
                }
                load.diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .dontTransform()
                    .into(imageView)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}


/**
 * Exchanges two entries in place; an index out of range throws.
 */
fun <T> Array<T>.swap(index1: Int, index2: Int){
    val t = this[index1]
    this[index1] = this[index2]
    this[index2] = t
}

// Moves every element still at its original index to a randomly chosen other index.
fun <E> ArrayList<E>.shuffleNotSamePosition(){
    // Each element is paired with its original index, so the loop below can tell whether an
    // element still sits where it began.
    val pairs: Array<Pair<Int, E>?> = arrayOfNulls(this.size)
    forEachIndexed { index, el ->
        pairs[index] = Pair(index, el)
    }

    // Positions are walked in order, and each one still holding its original element swaps with a
    // random other position. Only one pair carries any given index, so a processed position never
    // gets its original back. For [a, b, c], swapping 0 with 2 gives [c, b, a], then swapping 1
    // with 0 gives [b, c, a]. A single element leaves no other index, so random() throws.
    pairs.forEachIndexed { index, i ->
        if (i?.first == index) {
            pairs.swap(index, pairs.indices.toMutableList()
                .apply {
                    remove(index)
                }.random(Random))
        }
    }

    // Rebuilds the list in the new order from the pairs.
    clear()
    pairs.forEach {
        if (it != null) add(it.second)
    }
}
