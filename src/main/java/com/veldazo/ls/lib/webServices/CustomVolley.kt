/*
 * Wraps one shared Volley RequestQueue in static helpers that send GET, POST, DELETE and image
 * requests and turn their outcomes into callbacks. Each helper builds three pieces: a success
 * listener that logs and shapes the body (a JSONObject, JSONArray, raw String, Bitmap or fixed
 * text), an error listener that maps Volley errors to ErrorMsg plus an optional server body, and a
 * request subclass that supplies the headers and, for POSTs, form params or a JSON body. The queue
 * is created lazily on the first call and reused by every helper. Requests other than images carry
 * a tag so cancel can drop them. The caller's error callback is skipped entirely whenever
 * HelperFunctions.checkIsUnauthorized returns true for the error.
 */
package com.veldazo.ls.lib.webServices

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.ImageView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.rollbar.android.Rollbar
import com.veldazo.ls.lib.application.RollbarConfig
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.utils.HelperFunctions
import org.json.JSONArray
import org.json.JSONObject

class CustomVolley {

    /**
     * Kinds of failure passed as the first argument of every error callback; SyncError covers both
     * HTTP error replies and success bodies that could not be parsed.
     */
    enum class ErrorMsg{
        NoConnectionError,
        SyncError,
        TimeoutError,
    }

    companion object {
        /**
         * Public and nullable so getImage can fill it from its own Context; volleyRequestQueue and
         * getImage both create it only while it is still null, so whichever runs first decides
         * which Context backs the queue.
         */
        var requestQueue: RequestQueue? = null
        const val TAG = "CustomVolley"

        val volleyRequestQueue: RequestQueue
            get() {

                if (requestQueue == null) {
                    // The queue is created on first use from Session.context, so Session.context
                    // must be set before any request other than getImage. All methods then share
                    // this queue.
                    requestQueue = Volley.newRequestQueue(Session.context)
                }

                // Non-null here because the branch above assigns it whenever it was null.
                return requestQueue!!
            }

         /**
          * Cancels queued or in-flight requests carrying this tag, and does nothing if no request
          * has created the queue yet; Volley delivers neither callback for a cancelled request.
          */
         fun cancel(tag: String) {
            requestQueue?.cancelAll(tag)
        }

        /**
         * Sends params as a form-encoded POST and expects a JSON object back. A non-empty body is
         * parsed and given to response; a parse failure is logged to Rollbar and reported as
         * SyncError with no body; an empty body goes to resp as the empty string instead. timeout
         * is Volley's initial timeout in milliseconds.
         */
        fun post(
            url: String,
            params: Map<String, String?>,
            response: (JSONObject) -> Unit,
            error: (ErrorMsg,String?) -> Unit,
            timeout: Int,
            resp: (response: String) -> Unit,
            header: Map<String, String>? = null,
            tag :String = "post"
        ) {
            val customVolley = volleyRequestQueue
            val responseListener = Response.Listener<String> { result ->
                Log.d(TAG, "Url:$url, Params: ${getStringMap(params)}, header: ${getStringMap(header)}, response: $result")
                if (result.isNotEmpty()) {
                    val json = try {
                        JSONObject(result)
                    } catch (e: Exception) {
                        Rollbar.instance()?.log(e)
                        error(ErrorMsg.SyncError,null)
                        // Leaves the listener so response is not also called after the error has
                        // been reported.
                        return@Listener
                    }
                    response(json)
                }else{
                    resp(result)
                }
            }

            // When checkIsUnauthorized returns true, the caller's error callback is never called,
            // so the caller gets no callback at all for that request.
            val errorListener = Response.ErrorListener { it ->
                if(HelperFunctions.checkIsUnauthorized(it)){
                    return@ErrorListener
                }
                Log.d(TAG, "Url:$url, Params: ${getStringMap(params)}, header: ${getStringMap(header)}")
                // The try exists for the else branch: networkResponse is null for errors without
                // an HTTP reply, the dereference then throws, and the catch reports SyncError with
                // null. Example: a 500 reply with body {"msg":"x"} yields error(SyncError, that
                // body as text).
                try {
                    when (it) {
                        is NoConnectionError -> {
                            error(ErrorMsg.NoConnectionError,null)
                        }
                        is TimeoutError -> {
                            error(ErrorMsg.TimeoutError,"TimeoutError")
                        }
                        else -> {
                            error(ErrorMsg.SyncError,String(it.networkResponse.data))
                        }
                    }
                }catch (e:Exception){
                    Rollbar.instance()?.log(e)
                    error(ErrorMsg.SyncError,null)
                }
            }
            val stringRequest =
                object : StringRequest(Request.Method.POST, url, responseListener, errorListener) {
                    // Volley form-encodes this map into the request body, since getBodyContentType
                    // is not overridden here.
                    override fun getParams(): MutableMap<String, String?> {
                        return params.toMutableMap()
                    }

                    override fun getHeaders(): MutableMap<String, String> {
                        // A non-null header map replaces Volley's default headers entirely instead
                        // of being added to them.
                        return (header ?: super.getHeaders()) as MutableMap<String, String>
                    }
                }
            // Set before add so a later cancel(tag) can find the request.
            stringRequest.tag = tag
            // add returns the same request, so the retry policy is attached to it;
            // DefaultRetryPolicy uses timeout for the first attempt and grows it by the backoff
            // multiplier on each retry.
            customVolley.add(stringRequest)
                .setRetryPolicy(
                    DefaultRetryPolicy(
                        timeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
                )
        }



        /**
         * Sends a GET and hands response a JSONObject on every success: either the parsed body, or
         * {"response":"null"} when the body is the text null or does not parse. Unlike post, an
         * unparsable body is never reported as an error here.
         */
        fun getResponseAsObject(
            url: String,
            response: (JSONObject) -> Unit,
            error: (ErrorMsg,String?) -> Unit,
            header: Map<String, String>? = null,
            timeout: Int,
            tag :String = "getResponseAsObject"
        ) {
            val customVolley = volleyRequestQueue
            val responseListener = Response.Listener<String> { result ->
                Log.d(TAG, "Url:$url, header: ${getStringMap(header)}, response: $result")
                // Fallback passed on when the body is "null" or not a JSON object
                val obj = JSONObject()
                // The value is the string null, not JSON null, so callers that check for the
                // fallback must compare with that text.
                obj.put("response", "null")
                if (result != "null") {
                    // The try also covers the response call, so an exception thrown inside the
                    // callback is caught here too, and response then runs a second time with the
                    // fallback.
                    try {
                        response(JSONObject(result))
                    }catch (e:Exception){
                        RollbarConfig.log(e)
                        response(obj)
                    }
                }else{
                    response(obj)
                }
            }

            // Same mapping as in post: no-connection and timeout are told apart, other errors pass
            // the server's body as text, and null is passed when there was no reply.
            val errorListener = Response.ErrorListener { it ->
                if(HelperFunctions.checkIsUnauthorized(it)){
                    return@ErrorListener
                }
                try {
                    when (it) {
                        is NoConnectionError -> {
                            error(ErrorMsg.NoConnectionError,null)
                        }
                        is TimeoutError -> {
                            error(ErrorMsg.TimeoutError,"TimeoutError")
                        }
                        else -> {
                            error(ErrorMsg.SyncError,String(it.networkResponse.data))
                        }
                    }
                }catch (e:Exception){
                    Rollbar.instance()?.log(e)
                    error(ErrorMsg.SyncError,null)
                }
            }
            val stringRequest =
                object : StringRequest(Request.Method.GET, url, responseListener, errorListener) {
                    override fun getHeaders(): MutableMap<String, String> {
                        return (header ?: super.getHeaders()) as MutableMap<String, String>
                    }
                }
            stringRequest.tag = tag
            customVolley.add(stringRequest)
                .setRetryPolicy(
                    DefaultRetryPolicy(
                        timeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
                )

        }

        /**
         * Expects a JSON array. Any other body, including an empty one or a JSON object, becomes
         * SyncError with no body, so response is only called with a parsed array.
         */
        fun getResponseAsArray(
            url: String,
            response: (JSONArray) -> Unit,
            error: (ErrorMsg,String?) -> Unit,
            header: Map<String, String>? = null,
            timeout: Int,
            tag :String = "getResponseAsArray"
        ) {
            val customVolley = volleyRequestQueue
            val responseListener = Response.Listener<String> { result ->
                Log.d(TAG, "Url:$url, header: ${getStringMap(header)}, response: $result")
                val array = try {
                    JSONArray(result)
                } catch (e: Exception) {
                    Rollbar.instance()?.log(e)
                    error(ErrorMsg.SyncError,null)
                    // Returns early so response is never called after the parse failure.
                    return@Listener
                }
                response(array)
            }

            val errorListener = Response.ErrorListener { it ->
                if(HelperFunctions.checkIsUnauthorized(it)){
                    return@ErrorListener
                }
                try {
                    when (it) {
                        is NoConnectionError -> {
                            error(ErrorMsg.NoConnectionError,null)
                        }
                        is TimeoutError -> {
                            error(ErrorMsg.TimeoutError,"TimeoutError")
                        }
                        else -> {
                            error(ErrorMsg.SyncError,String(it.networkResponse.data))
                        }
                    }
                }catch (e:Exception){
                    Rollbar.instance()?.log(e)
                    error(ErrorMsg.SyncError,null)
                }
            }
            val stringRequest =
                object : StringRequest(Request.Method.GET, url, responseListener, errorListener) {
                    override fun getHeaders(): MutableMap<String, String> {
                        return (header ?: super.getHeaders()) as MutableMap<String, String>
                    }
                }
            stringRequest.tag = tag
            customVolley.add(stringRequest)
                .setRetryPolicy(
                    DefaultRetryPolicy(
                        timeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
                )

        }


        /**
         * Form-encoded POST like post, but the raw body goes to response unparsed, whether or not
         * it is empty.
         */
        fun postStringResponse(
            url: String,
            params: Map<String, String?>,
            response: (response: String) -> Unit,
            error: (ErrorMsg,String?) -> Unit,
            timeout: Int,
            header: Map<String, String>? = null,
            tag :String = "postStringResponse"
        ) {
            val customVolley = volleyRequestQueue
            val responseListener = Response.Listener<String> { result ->
                Log.d(TAG, "Url:$url, Params: ${getStringMap(params)}, header: ${getStringMap(header)}, response: $result")
                response(result)
            }

            val errorListener = Response.ErrorListener { it ->
                Log.d("shownError", it.toString())
                if(HelperFunctions.checkIsUnauthorized(it)){
                    return@ErrorListener
                }
                try {
                    when (it) {
                        is NoConnectionError -> {
                            error(ErrorMsg.NoConnectionError,null)
                        }
                        is TimeoutError -> {
                            error(ErrorMsg.TimeoutError,"TimeoutError")
                        }
                        else -> {
                            error(ErrorMsg.SyncError,String(it.networkResponse.data))
                        }
                    }
                }catch (e:Exception){
                    Rollbar.instance()?.log(e)
                    error(ErrorMsg.SyncError,null)
                }

            }
            val stringRequest =
                object :
                    StringRequest(Request.Method.POST, url, responseListener, errorListener) {
                    override fun getParams(): MutableMap<String, String?> {
                        return params.toMutableMap()
                    }

                    override fun getHeaders(): MutableMap<String, String> {
                        return (header ?: super.getHeaders()) as MutableMap<String, String>
                    }
                }
            stringRequest.tag = tag
            customVolley.add(stringRequest)
                .setRetryPolicy(
                    DefaultRetryPolicy(
                        timeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
                )

        }

        /**
         * POSTs params serialized as a JSON body and returns the raw reply. Its error listener
         * checks networkResponse for null instead of relying on a catch, and reports a timeout
         * with a null message, whereas post passes the text TimeoutError.
         */
        fun postStringResponseJsonParams(
            url: String,
            params: JSONObject,
            response: (response: String) -> Unit,
            error: (ErrorMsg,String?) -> Unit,
            timeout: Int,
            header: Map<String, String>? = null,
            tag :String = "postStringResponseJsonParams"

        ) {
            val customVolley = volleyRequestQueue
            val responseListener = Response.Listener<String> { result ->
                Log.d(TAG, "Url:$url, Params: $params, header: ${getStringMap(header)}, response: $result")
                response(result)
            }

            val errorListener = Response.ErrorListener { it ->
                Log.d("shownError", it.toString())
                if(HelperFunctions.checkIsUnauthorized(it)){
                    return@ErrorListener
                }
                when (it) {
                    is NoConnectionError -> {
                        error(ErrorMsg.NoConnectionError,null)
                    }
                    is TimeoutError -> {
                        error(ErrorMsg.TimeoutError,null)
                    }
                    else -> {
                        // An error status with no data, or no reply at all, gives SyncError with
                        // null.
                        if (it.networkResponse?.data ==null) {
                            error(ErrorMsg.SyncError,null)
                        }else{
                            error(ErrorMsg.SyncError,String(it.networkResponse.data))
                        }
                    }
                }

            }
            val stringRequest =
                object :
                    StringRequest(Request.Method.POST, url, responseListener, errorListener) {
                    override fun getHeaders(): MutableMap<String, String> {
                        return (header ?: super.getHeaders()) as MutableMap<String, String>
                    }

                    // Sends the JSON object itself as the request body
                    override fun getBody(): ByteArray? {
                        // Kotlin's toByteArray encodes as UTF-8, matching the charset declared
                        // below.
                        return params.toString().toByteArray()
                    }
                    override fun getBodyContentType(): String? {
                        return "application/json; charset=utf-8"
                    }
                }
            stringRequest.tag = tag
            customVolley.add(stringRequest)
                .setRetryPolicy(
                    DefaultRetryPolicy(
                        timeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
                )

        }
        /**
         * Sends a DELETE and reports success with the fixed text Success whatever the body was;
         * the body is only logged.
         */
        fun delete(
            url: String,
            response: (response: String) -> Unit,
            error: (ErrorMsg,String?) -> Unit,
            header: Map<String, String>? = null,
            timeout: Int,
            tag :String = "delete"
        ) {
            val customVolley = volleyRequestQueue
            val responseListener = Response.Listener<String> { result ->
                Log.d(TAG, "Url:$url, header: ${getStringMap(header)}, response: $result")
                response("Success")
            }

            val errorListener = Response.ErrorListener { it ->
                if(HelperFunctions.checkIsUnauthorized(it)){
                    return@ErrorListener
                }
                when (it) {
                    is NoConnectionError -> {
                        error(ErrorMsg.NoConnectionError,null)
                    }
                    is TimeoutError -> {
                        error(ErrorMsg.TimeoutError,null)
                    }
                    else -> {
                        // The null-safe chain passes null as the message when there is no reply or
                        // the reply has no data.
                        error(ErrorMsg.SyncError,it.networkResponse?.data?.let { data -> String(data) })
                    }
                }

            }
            val stringRequest =
                object :
                    StringRequest(Request.Method.DELETE, url, responseListener, errorListener) {
                    override fun getHeaders(): MutableMap<String, String> {
                        return (header ?: super.getHeaders()) as MutableMap<String, String>
                    }
                }
            stringRequest.tag = tag
            customVolley.add(stringRequest)
                .setRetryPolicy(
                    DefaultRetryPolicy(
                        timeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
                )

        }

        /**
         * Renders a map for the logs as key:value pairs, each followed by a tab; null values print
         * as null and a null map gives an empty string. Example: {a=1, b=null} becomes a:1, tab,
         * b:null, tab.
         */
        private fun getStringMap(map : Map<String,String?>?):String{
            var str = ""
            map?.keys?.forEach {
                str += "$it:${map[it]}${"\t"}"
            }
            return  str
        }

        /**
         * Loads an image as a Bitmap. Unlike the other helpers it takes a Context, sends no custom
         * headers, logs nothing and sets no tag.
         */
        fun getImage(
            context:Context,
            url: String,
            response: (Bitmap) -> Unit,
            error: (ErrorMsg,String?) -> Unit,
            timeout: Int
        ) {
            // This uses the shared queue, creating it from this context if no request has yet,
            // and the request gets no tag, so cancel(tag) never reaches image loads.
            val customVolley = requestQueue ?: Volley.newRequestQueue(context).also { requestQueue = it }

            val responseListener = Response.Listener<Bitmap> { result ->
                response(result)
            }

            val errorListener = Response.ErrorListener { it ->
                if(HelperFunctions.checkIsUnauthorized(it)){
                    return@ErrorListener
                }
                when (it) {
                    is NoConnectionError -> {
                        error(ErrorMsg.NoConnectionError,null)
                    }
                    is TimeoutError -> {
                        error(ErrorMsg.TimeoutError,null)
                    }
                    else -> {
                        error(ErrorMsg.SyncError,it.networkResponse?.data?.let { data -> String(data) })
                    }
                }

            }

            // A max width and height of 0 tell ImageRequest not to scale, so the bitmap is decoded
            // at full size; RGB_565 stores two bytes per pixel without alpha, so a 1000x1000 image
            // takes about 2 MB.
            val imageRequest = ImageRequest(
                url, responseListener, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, errorListener
            )
            customVolley.add(imageRequest)
                .setRetryPolicy(
                    DefaultRetryPolicy(
                        timeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
                )

        }

        /**
         * Sends a GET and passes the raw body to response; errors are mapped the same way as in
         * postStringResponseJsonParams.
         */
        fun getStringResponse(
            url: String,
            response: (String) -> Unit,
            error: (ErrorMsg,String?) -> Unit,
            header: Map<String, String>? = null,
            timeout: Int,
            tag :String = "getStringResponse"
        ) {
            val customVolley = volleyRequestQueue
            val responseListener = Response.Listener<String> { result ->
                Log.d(TAG, "Url:$url, header: ${getStringMap(header)}, response: $result")
                response(result)
            }

            val errorListener = Response.ErrorListener {
                Log.d("shownError", it.toString())
                if(HelperFunctions.checkIsUnauthorized(it)){
                    return@ErrorListener
                }
                when (it) {
                    is NoConnectionError -> {
                        error(ErrorMsg.NoConnectionError,null)
                    }
                    is TimeoutError -> {
                        error(ErrorMsg.TimeoutError,null)
                    }
                    else -> {
                        if (it.networkResponse?.data ==null) {
                            error(ErrorMsg.SyncError,null)
                        }else{
                            error(ErrorMsg.SyncError,String(it.networkResponse.data))
                        }
                    }
                }
            }
            val stringRequest =
                object : StringRequest(Request.Method.GET, url, responseListener, errorListener) {
                    override fun getHeaders(): MutableMap<String, String> {
                        return (header ?: super.getHeaders()) as MutableMap<String, String>
                    }
                }
            stringRequest.tag = tag
            customVolley.add(stringRequest)
                .setRetryPolicy(
                    DefaultRetryPolicy(
                        timeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
                )
        }

        /**
         * Sends a GET and answers every success with a JSONObject: the parsed body when it is a
         * JSON object, otherwise {"response":"null"}. Unlike getResponseAsObject, an exception
         * thrown by the response callback is not caught here, and the text null simply fails to
         * parse and gets the same fallback.
         */
        fun getResponseAsAny(
            url: String,
            response: (JSONObject) -> Unit,
            error: (ErrorMsg,String?) -> Unit,
            header: Map<String, String>? = null,
            timeout: Int,
            tag :String = "getResponseAsAny"
        ) {
            val customVolley = volleyRequestQueue
            val responseListener = Response.Listener<String> { result ->
                Log.d(TAG, "Url:$url, header: ${getStringMap(header)}, response: $result")
                if (result.isNotEmpty()) {
                    val json = try {
                        JSONObject(result)
                    } catch (e: Exception) {
                        RollbarConfig.log(e)
                        // put returns the object itself, so this expression yields
                        // {"response":"null"}.
                        JSONObject().put("response","null")
                    }
                    response(json)
                }else if(result.length == 0) {
                    val obj = JSONObject().put("response","null")
                    response(obj)
                }
            }

            val errorListener = Response.ErrorListener { it ->
                if(HelperFunctions.checkIsUnauthorized(it)){
                    return@ErrorListener
                }
                when (it) {
                    is NoConnectionError -> {
                        error(ErrorMsg.NoConnectionError,null)
                    }
                    is TimeoutError -> {
                        error(ErrorMsg.TimeoutError,null)
                    }
                    else -> {
                        error(ErrorMsg.SyncError,it.networkResponse?.data?.let { data -> String(data) })
                    }
                }

            }
            val stringRequest =
                object : StringRequest(Request.Method.GET, url, responseListener, errorListener) {
                    override fun getHeaders(): MutableMap<String, String> {
                        return (header ?: super.getHeaders()) as MutableMap<String, String>
                    }
                }
            stringRequest.tag = tag
            customVolley.add(stringRequest)
                .setRetryPolicy(
                    DefaultRetryPolicy(
                        timeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
                )
        }

    }
}
