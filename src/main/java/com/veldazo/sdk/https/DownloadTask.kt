/*
 * Fetches remote files and JSON documents with Volley and reports each outcome through callbacks
 * or lambdas. A file download first looks for a copy already saved under the app's files directory
 * for the given subType and returns its path. Otherwise, if the device is connected, it queues a
 * raw-bytes request, writes the body to that directory under the URL's last path segment, and
 * reports the saved path. JSON fetches treat no-connection and timeout failures as internet errors
 * and every other failure as a sync error.
 */
package com.veldazo.sdk.https

import android.content.Context
import android.util.Log

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.veldazo.sdk.utils.ChangeUrl
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.NetworkUtil
import com.veldazo.sdk.volley.VolleySingleton

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class DownloadTask {
    val tag = DownloadTask::class.java.simpleName
    /**
     * The identity hash makes the tag differ between live instances, so cancelling by tag touches
     * only this instance's requests.
     */
    private val requestTag = "$tag@${System.identityHashCode(this)}"
    var folder: String? = null
    private var fileName: String? = null
    /**
     * Set by download and read later by the Volley listeners, so a second download on the same
     * instance redirects the callbacks of one still pending.
     */
    private var callback: Callbacks? = null

    companion object {
        /**
         * This version parses the string body itself, so a malformed body reaches syncError
         * through the JSONException catch rather than the error listener.
         */
        fun downloadJsonUrl(context:Context,url: String,completion:(JSONObject)->Unit,internetError:()->Unit,syncError:()->Unit){
            if (NetworkUtil.getConnectivityStatus(context)){
                val request = StringRequest(Request.Method.GET, url, Response.Listener<String> { response ->
                    try {
                        completion(JSONObject(response))
                    } catch (e: JSONException) {
                        syncError.invoke()
                    }

                }, Response.ErrorListener { error: VolleyError ->
                    if (error is NoConnectionError || error is TimeoutError){
                        internetError()
                    }else{
                        syncError.invoke()
                    }
                })
                // A 120000 ms timeout with one retry; the 1.0 backoff multiplier doubles the
                // retry's timeout to 240000 ms.
                request.retryPolicy = DefaultRetryPolicy(120000, 1, 1.0f)
                VolleySingleton.getInstance().addToRequestQueue(request)
            }else{
                internetError()
            }
        }
    }

    fun download(context: Context, subType: String, url: String, callback: Callbacks?) {
        this.callback = callback
        // The saved-copy check comes before the connectivity check, so a file already downloaded
        // is returned even when offline.
        if (HelperFunctions.isFileAvailableInDir(url, subType)) {
            callback?.onDownloadCompleted(HelperFunctions.getDownloadedFilePath(url, subType))
        } else if (NetworkUtil.getConnectivityStatus(context)) {
            downloadVolley(url, context, subType)
        } else {
            this.callback?.internetDisconnected()
        }
    }
    /**
     * JsonObjectRequest parses the body, so a malformed response fails as a parse error in the
     * error listener and lands in syncError; the catch covers only JSONException thrown by
     * completion.
     */
    fun downloadJsonUrl(context:Context,url: String,completion:(JSONObject)->Unit,internetError:()->Unit,syncError:()->Unit){
        if (NetworkUtil.getConnectivityStatus(context)){
            val request = JsonObjectRequest(Request.Method.GET, url, null, Response.Listener { response ->
                try {
                    completion(response)
                } catch (e: JSONException) {
                    syncError.invoke()
                }

            }, Response.ErrorListener { error: VolleyError ->
                if (error is NoConnectionError || error is TimeoutError){
                    internetError()
                }else{
                    syncError.invoke()
                }
            })
            request.retryPolicy = DefaultRetryPolicy(120000, 1, 1.0f)
            VolleySingleton.getInstance().addToRequestQueue(request)
        }else{
            internetError()
        }
    }

    private fun downloadVolley(url: String, context: Context, subType: String) {
        val request = InputStreamVolleyRequest(Request.Method.GET, ChangeUrl.changeUrl(url), Response.Listener<ByteArray> { response ->
            folder = context.filesDir.absolutePath + File.separator + subType + File.separator
            // the file name is the last path segment of the url without its query params
            var url = HelperFunctions.removeParamsUrl(url)
            // For ".../media/clip.mp4", the substring from the last slash gives "/clip.mp4", and
            // removing slashes leaves "clip.mp4".
            val lastSlashPosition = url.lastIndexOf("/")
            fileName = url.substring(lastSlashPosition)
            fileName = fileName?.replace("/","")
            HelperFunctions.createFilDir(folder)
            val file = File(folder+"/"+ fileName)
            try {
                file.createNewFile()
                FileOutputStream(folder+"/"+ fileName).use { fileOutputStream -> fileOutputStream.write(response) }
            } catch (e: IOException) {
                // The partial file is deleted so that a later download call does not find it and
                // treat it as a completed download.
                file.delete()
                callback?.downloadError()
                return@Listener
            }
            callback?.onDownloadCompleted(folder+"/"+fileName)
        }, Response.ErrorListener { error: VolleyError ->
            if (error is NoConnectionError || error is TimeoutError) {
                callback?.internetDisconnected()
            } else {
                callback?.downloadError()
            }

        })
        request.retryPolicy = DefaultRetryPolicy(120000, 1, 1.0f)
        // Only this instance's file downloads carry its tag, so its onDestroy cancels them but not
        // another page's downloads or JSON requests, and a cancelled request reaches neither listener.
        VolleySingleton.getInstance().addToRequestQueue(request, requestTag)
    }

    class InputStreamVolleyRequest(
        method: Int,
        mUrl: String,
        private val mListener: Response.Listener<ByteArray>,
        errorListener: Response.ErrorListener
    ) : Request<ByteArray>(method, mUrl, errorListener) {
        private var responseHeaders: Map<String, String>? = null

        init {
            // this request would never use cache.
            setShouldCache(false)
        }

        override fun deliverResponse(response: ByteArray) {
            mListener.onResponse(response)
        }

        /**
         * Volley calls this on a worker thread and then hands the bytes to deliverResponse, which
         * passes them to the listener on the main thread.
         */
        override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
            // Initialise local responseHeaders map with response headers received
            responseHeaders = response.headers
            // Pass the response data here
            return Response.success(
                response.data, HttpHeaderParser.parseCacheHeaders(response)
            )
        }

    }

    /**
     * The msg argument is only logged; JSON requests sent by this class are untagged and keep
     * running.
     */
    fun onDestroy(msg: String) {
        Log.e(tag, msg)
        VolleySingleton.getInstance().cancelPendingRequests(requestTag)
    }

    /**
     * Each download call triggers at most one of these methods, and none if the request is
     * cancelled.
     */
    interface Callbacks {
        fun onDownloadCompleted(fileDownloadedPath: String)
        fun internetDisconnected()
        fun downloadError()
    }
}
