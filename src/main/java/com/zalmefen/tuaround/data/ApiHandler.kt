/*
 * Wraps one Volley request queue that sends JSON requests to two backends and passes each
 * JSONObject response, or the VolleyError, to an optional ApiHandlerListener along with a Name
 * value. The companion holds one instance, and init must run with a Context before shared is read.
 * Each public call builds a URL or a JSON body and hands it to jsonpost or jsonget. Those two show
 * a loading indicator when an Activity is given, hide it on either outcome, and queue the request
 * with a one-minute timeout, no retries and no caching.
 */
package com.zalmefen.tuaround.data

import android.app.Activity
import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.maps.model.LatLng
import com.zalmefen.tuaround.Constant
import org.json.JSONArray
import org.json.JSONObject

class ApiHandler(private val context: Context) {

    /**
     * The Name tells a shared listener which call finished; onFailure also receives the URL and
     * body, so the caller can log or resend the request.
     */
    interface ApiHandlerListener {
        fun onSuccess(name: Name, json: JSONObject)
        fun onFailure(name: Name, url: String, params: JSONObject?, error: VolleyError)
    }

    /**
     * Each public request method has one value, which is passed back in both callbacks.
     */
    enum class Name {
        BUSSTOPS, BUSSTOP_INFO, BUS_LINES, BUS_ROUTE, POI_LOCATION, POI_RECOMMEND, POI_SEARCH, FEEDBACK_REASONS, FEEDBACK, BUS_ARRIVE, STATION_INFO
    }

    companion object {
        /**
         * Both base addresses are read from system properties once, when the companion is
         * initialised, and fall back to the given defaults; every URL below is built from them.
         */
        private val API_DOMAIN = System.getProperty("tuaround.api", "https://mobile-api.example/api")
        val SERVICE_DOMAIN = System.getProperty("tuaround.service", "https://bus-service.example")

        private val BUSSTOPS_URL = "$API_DOMAIN/stop/getStops"
        /**
         * For URLs ending in a slash, the caller's id is appended, so busStopInfo("12") requests
         * BUSSTOP_INFO_URL followed by 12.
         */
        private val BUSSTOP_INFO_URL = "$API_DOMAIN/stop/getStop/"
        private val BUS_LINES_URL = "$API_DOMAIN/busline/getBusLines"
        private val BUS_ROUTE_URL = "$API_DOMAIN/busline/getRoutes/"
        private val POI_LOCATION_URL = "$API_DOMAIN/poi/getLocations"
        private val POI_RECOMMEND_URL = "$API_DOMAIN/poi/getRecommendLocation"
        private val POI_SEARCH_URL = "$API_DOMAIN/route/getBusLineByLocations"
        private val FEEDBACK_REASONS_URL = "$API_DOMAIN/utility/getFeedbackAnswers"
        private val FEEDBACK_URL = "$API_DOMAIN/utility/postFeedback"

        private val BUS_ARRIVE_URL = "$SERVICE_DOMAIN/getCar/"
        private val STATION_INFO_URL = "$SERVICE_DOMAIN/getStop/"

        /**
         * Only the first init call creates the handler; later calls with another Context are
         * ignored.
         */
        private var instance: ApiHandler? = null
        fun init(context: Context) {
            if (instance == null) {
                instance = ApiHandler(context)
            }
        }

        /**
         * Throws a NullPointerException if read before init has been called.
         */
        val shared: ApiHandler
            get() = instance!!
    }

    private val requestQueue: RequestQueue?

    init {
        requestQueue = Volley.newRequestQueue(context)
    }

    // MARK: Main APIs

    fun busStops(listener: ApiHandlerListener? = null, activity: Activity? = null) {
        // Sent as a POST with an empty JSON object body, not as a GET.
        jsonpost(Name.BUSSTOPS, BUSSTOPS_URL, JSONObject(), listener, activity)
    }

    fun busLines(listener: ApiHandlerListener? = null, activity: Activity? = null) {
        jsonget(Name.BUS_LINES, BUS_LINES_URL, listener, activity)
    }

    fun busArrive(cid: String, listener: ApiHandlerListener? = null, activity: Activity? = null) {
        jsonget(Name.BUS_ARRIVE, BUS_ARRIVE_URL + cid, listener, activity)
    }

    fun busRoute(id: String, listener: ApiHandlerListener? = null, activity: Activity? = null) {
        jsonget(Name.BUS_ROUTE, BUS_ROUTE_URL + id, listener, activity)
    }

    fun stationInfo(id: String, listener: ApiHandlerListener? = null, activity: Activity? = null) {
        jsonget(Name.STATION_INFO, STATION_INFO_URL + id, listener, activity)
    }

    fun busStopInfo(id: String, listener: ApiHandlerListener? = null, activity: Activity? = null) {
        jsonget(Name.BUSSTOP_INFO, BUSSTOP_INFO_URL + id, listener, activity)
    }

    fun poiLocation(listener: ApiHandlerListener? = null, activity: Activity? = null) {
        jsonget(Name.POI_LOCATION, POI_LOCATION_URL, listener, activity)
    }

    fun poiRecommend(listener: ApiHandlerListener? = null, activity: Activity? = null) {
        jsonpost(Name.POI_RECOMMEND, POI_RECOMMEND_URL, JSONObject(), listener, activity)
    }

    fun poiSearch(start: LatLng, end: LatLng, listener: ApiHandlerListener? = null, activity: Activity? = null) {
        val startLatLng = JSONObject()
        startLatLng.put("latitude", start.latitude)
        startLatLng.put("longitude", start.longitude)
        val endLatLng = JSONObject()
        endLatLng.put("latitude", end.latitude)
        endLatLng.put("longitude", end.longitude)
        val input = JSONArray()
        input.put(startLatLng)
        input.put(endLatLng)
        // The body has the form {"locations": [start, end]}, where each point is an object with
        // latitude and longitude and start always comes first.
        val params = JSONObject()
        params.put("locations", input)

        jsonpost(Name.POI_SEARCH, POI_SEARCH_URL, params, listener, activity)
    }

    // MARK: Feedback APIs

    fun feedbackReasons(listener: ApiHandlerListener? = null, activity: Activity? = null) {
        jsonget(Name.FEEDBACK_REASONS, FEEDBACK_REASONS_URL, listener, activity)
    }

    fun feedback(poiId: Int, comment: String, rate: Int, reasons: JSONArray, listener: ApiHandlerListener? = null, activity: Activity? = null) {
        val params = JSONObject()
        params.put("comment", comment)
        // The reasons array goes in unchanged under the key feedback, next to comment, rate and
        // poi_id.
        params.put("feedback", reasons)
        params.put("rate", rate)
        params.put("poi_id", poiId)

        jsonpost(Name.FEEDBACK, FEEDBACK_URL, params, listener, activity)
    }

    // MARK: Private

    private fun jsonpost(name: Name, url: String, params: JSONObject, listener: ApiHandlerListener?, activity: Activity?) {
        println("JsonPost url: ${name} >>  $url")
        println("JsonPost params: ${name} >>  $params")
        println("JsonPost params size: ${name} >>  ${params.toString().length}")
        // Loading is shown only when an activity is passed, and the callbacks below hide it under
        // the same condition, so show and hide stay paired.
        if (activity != null) Constant.showLoading(activity)
        val request = object : JsonObjectRequest(Method.POST, url, params,
                {response ->
                    if (activity != null) Constant.hideLoading()
                    println("JsonPost response: $name >> $response")
                    listener?.onSuccess(name, response)
                },
                {error ->
                    if (activity != null) Constant.hideLoading()
                    println("JsonPost error: $name >> $error")
                    listener?.onFailure(name, url, params, error)
                }
        ) {}
        // The timeout is 60000 ms with zero retries and a backoff multiplier of 1, so a slow
        // request reaches onFailure once, after at most a minute, and is not resent.
        request.retryPolicy = DefaultRetryPolicy(60000, 0, 1f)
        // With caching off, every call goes to the network and repeated queries return fresh data.
        request.setShouldCache(false)
        requestQueue?.add(request)
    }

    /**
     * Follows the same flow as jsonpost but sends no body; the failure callback gets null params
     * and the error is not logged.
     */
    private fun jsonget(name: Name, url: String, listener: ApiHandlerListener?, activity: Activity?) {
        println("JsonGet url: $url")
        if (activity != null) Constant.showLoading(activity)
        val request = object : JsonObjectRequest(Method.GET, url, null,
                {response ->
                    if (activity != null) Constant.hideLoading()
                    println("JsonGet response: $name >> $response")
                    listener?.onSuccess(name, response)
                },
                {error ->
                    if (activity != null) Constant.hideLoading()
                    listener?.onFailure(name, url, null, error)
                }
        ) {}
        request.retryPolicy = DefaultRetryPolicy(60000, 0, 1F)
        request.setShouldCache(false)
        requestQueue?.add(request)
    }
}
