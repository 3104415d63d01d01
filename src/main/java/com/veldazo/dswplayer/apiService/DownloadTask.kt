package com.veldazo.dswplayer.apiService

import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.veldazo.dswplayer.customViews.customMedia.components.ChangeDSWAssetsUrl
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.sdk.utils.NetworkUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * DownloadTask class:
 * Download files through Volley lib
 */
class DownloadTask {
    /**
     * Each download call replaces this, so any request still pending reports to the newest
     * callback.
     */
    private var callback: Callbacks? = null
    private var fileName: String? = null
    val tag: String = this::class.java.simpleName
    private val requestTag = "$tag@${System.identityHashCode(this)}"

    companion object {
        /**
         * Download json url
         * @param: context: Context - Parent Activity
         * @param: url: String - The url of JSON file
         * @param: completion: Json object
         * @param: internetError: () -> Unit
         * @param: syncError: () -> Unit
         * */
        fun downloadJsonUrl(
            context: Context,
            url: String,
            completion: (JSONObject) -> Unit,
            internetError: () -> Unit,
            syncError: () -> Unit
        ) {
            // When offline, internetError fires at once and no request is queued.
            if(NetworkUtil.getConnectivityStatus(context)) {
                val stringRequest = StringRequest(Request.Method.GET, url,
                    { response ->
                        try {
                            // A body that is not valid JSON counts as a sync error, not a network
                            // error.
                            completion(JSONObject(response))
                        } catch (e: JSONException) {
                            syncError()
                        }
                    },
                    { error ->
                        if(error is NoConnectionError || error is TimeoutError) {
                            internetError()
                        } else {
                            syncError()
                        }
                    }
                )
                // The first attempt may take 120 s. Backoff 1.0 doubles the timeout for the single
                // retry, to 240 s, so the worst case is about 360 s.
                stringRequest.retryPolicy = DefaultRetryPolicy(120000, 1, 1.0f)
                VolleySingleton.getInstance().addToRequestQueue(stringRequest)
            } else {
                internetError()
            }
        }

    }

    var folder: String? = null

    /**
     * Download file interface
     * - Call back when:
     * 1 - Complete
     * 2 - Internet disconnected
     * 3 - Error
     * */
    interface Callbacks {
        fun onDownloadCompleted(fileDownloadedPath: String)
        fun internetDisconnected()
        fun downloadError()
    }

    /**
     * Main download media file function
     * @param: context: Context
     * @param: subType: String
     * @param: url: String
     * @param: callback: Callback
     * */
    fun download(context: Context, subType: String, url: String, callback: Callbacks?) {
        // Set callback
        this.callback = callback
        // A file already on disk is reported at once, in the same call, without checking the
        // network.
        if(HelperFunctions.isFileAvailableInDir(url, subType)) {
            callback?.onDownloadCompleted(HelperFunctions.getDownloadedFilePath(url, subType))
        } else {
            // Check if devices is connected
            if(NetworkUtil.getConnectivityStatus(context)) {
                downloadVolley(url, context, subType)
            } else {
                this.callback?.internetDisconnected()
            }
        }

    }

    /**
     * Download json url as a JSON object request
     * @param: context: Context - Parent Activity
     * @param: url: String - The url of JSON file
     * @param: completion: Json object
     * @param: internetError: () -> Unit
     * @param: syncError: () -> Unit
     * */
    fun downloadJsonUrl(
        context: Context,
        url: String,
        completion: (JSONObject) -> Unit,
        internetError: () -> Unit,
        syncError: () -> Unit
    ) {
        if(NetworkUtil.getConnectivityStatus(context)) {
            val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, null,
                { response ->
                    try {
                        // The response has already been parsed, so this catch only handles a
                        // JSONException thrown by completion itself.
                        completion(response)
                    } catch (e: JSONException) {
                        syncError()
                    }
                },
                { error ->
                    if(error is NoConnectionError || error is TimeoutError) {
                        internetError()
                    } else {
                        syncError()
                    }
                }
            )
            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(120000, 1, 1.0f)
            VolleySingleton.getInstance().addToRequestQueue(jsonObjectRequest)
        } else {
            internetError()
        }
    }

    /**
     *
     * Download file through Volley
     * @param: url: String
     * @param: context: Context
     * @param: subType: String
     * */

    private fun downloadVolley(
        url: String,
        context: Context,
        subType: String
    ) {
        // The request goes to the changed URL, but the file name below comes from the original
        // url.
        val request: InputStreamVolleyRequest = InputStreamVolleyRequest(Request.Method.GET,
            ChangeDSWAssetsUrl.changeUrl(url),
            { response ->
                folder = context.filesDir.absolutePath +
                        File.separator +
                        subType +
                        File.separator
                fileName = HelperFunctions.removeParamsUrl(url)
                // Everything after the last "/" is kept. For example, ".../media/clip.mp4" gives
                // "/clip.mp4", and the replace below makes it "clip.mp4". The string must contain
                // "/".
                fileName = fileName?.substring(fileName!!.lastIndexOf("/"))
                fileName = fileName?.replace("/", "")
                HelperFunctions.createFilDir(folder)
                val file = File("$folder/$fileName")
                // A file that already exists is overwritten, because FileOutputStream truncates
                // it.
                val written = try {
                    file.createNewFile()
                    FileOutputStream("$folder/$fileName").use { fileOutputStream ->
                        fileOutputStream.write(response)
                    }
                    true
                } catch (e: IOException) {
                    file.delete()
                    false
                }
                if(written) {
                    callback?.onDownloadCompleted(
                        folder + "/" + fileName
                    )
                } else {
                    callback?.downloadError()
                }
            },
            { error ->
                if(error is NoConnectionError || error is TimeoutError) {
                    callback?.internetDisconnected()
                } else {
                    callback?.downloadError()
                }
            }
        )
        request.retryPolicy =
            DefaultRetryPolicy(120000, 1, 1.0f) // 120 seconds
        // Each DownloadTask instance tags its own file downloads, so onDestroy cancels only those.
        // JSON requests carry no tag and are not cancelled.
        VolleySingleton.getInstance().addToRequestQueue(request, requestTag)
    }

    fun onDestroy(msg: String) {
        Log.e(this.tag, msg)
        VolleySingleton.getInstance().cancelPendingRequests(requestTag)
    }

    class InputStreamVolleyRequest(
        method: Int,
        mUrl: String,
        private val mListener: Response.Listener<ByteArray>,
        errorListener: Response.ErrorListener
    ) : Request<ByteArray>(method, mUrl, errorListener){
        // Headers of the server response
        private var responseHeaders: Map<String, String>? = null
        // Pass the downloaded bytes to the listener
        override fun deliverResponse(response: ByteArray) {
            mListener.onResponse(response)
        }
        // Wrap the raw response bytes as a successful response
        override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
            responseHeaders = response.headers
            // The raw body bytes are delivered without decoding. Caching is turned off in init, so
            // the parsed cache entry is not stored.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
        }

        // Constructor
        init {
            // Set should cache
            setShouldCache(false)
        }
    }

}
