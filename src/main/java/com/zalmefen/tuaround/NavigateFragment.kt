/*
 * Shows a bus trip between two chosen points on a Google map and, once the user picks a bus,
 * follows that bus stop by stop until it reaches the last stop. Trip data comes from the shared
 * NavigationHandler.navData. initDirection draws its stops and route once the map is ready, and
 * updateBuses re-queries the trip every 30 seconds to refresh up to three bus choices until
 * navigation starts or the fragment is destroyed. Live positions arrive through the activity's
 * socket listener registered in getBuses, which keeps only tracked buses, redraws their markers
 * and, while navigating, advances the station panel through updateNavStation. showNavigate swaps
 * the choice panel for the navigation panel, and both that panel and NavigationAdapter read
 * navNearStationIndex to decide which stops are passed, current and upcoming.
 */
package com.zalmefen.tuaround

import android.app.Activity
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.zalmefen.tuaround.data.ApiHandler
import com.zalmefen.tuaround.data.NavigationHandler
import com.zalmefen.tuaround.data.Util
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

class NavigateFragment : Fragment() {
    private lateinit var googleMap: GoogleMap
    /**
     * Stays true until the map-ready setup has run once for this fragment instance, so a rebuilt
     * view does not register listeners, add stop markers or draw the route again.
     */
    private var isFirst = true
    /**
     * Last known device location, set from the activity and from its location callback; while
     * null, updateCurrentMarker draws nothing.
     */
    var curLocation: Location? = null
    /**
     * Created on the first known location and only moved after that.
     */
    private var curMarker: Marker? = null
    /**
     * Live bus markers keyed by the bus cid. Only markers added with type 0 are stored here, so
     * updateBusesDisplay clears bus markers and leaves stop markers on the map.
     */
    private val busMarkers = HashMap<String, Marker>()
    /**
     * Candidate buses from navData "buses". The first three fill the choice slots, and while not
     * navigating this is the list that socket data is filtered against.
     */
    private var buses = JSONArray()
    /**
     * Trip stops in travel order: index 0 is the start and the last index is the destination.
     * These indices match navNearStationIndex and the NavigationAdapter positions.
     */
    private var busstops = JSONArray()
    /**
     * Bus lines from navData "bus_lines", shown by BuslineAdapter in busrecycler.
     */
    private var businstops = JSONArray()
    /**
     * Thai names of the first and last stop, set in initDirection and shown as "start -> end" in
     * every slot and in the navigation header.
     */
    private lateinit var startName: String
    private lateinit var endName: String
    /**
     * Socket objects for the tracked buses, keyed by cid and rebuilt from scratch on each update
     * event.
     */
    private val busios = HashMap<String, JSONObject>()
    /**
     * Gate for the 30 second poll. A posted callback is never cancelled, so turning this off makes
     * the next updateBuses do nothing and schedule nothing, which ends the loop.
     */
    private var isUpdateBuses = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on while this screen exists; onDestroy clears the same flag.
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onDestroy() {
        super.onDestroy()
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        println("onDestroy")
        // Both listeners were registered under the key "navigate", so the same key removes them.
        val activity = requireActivity() as MainActivity
        activity.removeCurrentLocationUpdated("navigate")
        activity.removeSocketIOUpdated("navigate")
        // Any poll still queued finds this false and stops there.
        isUpdateBuses = false
    }

    /**
     * Builds the view and hands the map-dependent setup and every click listener to a coroutine.
     * Those parts run only after the map is ready, so nothing touches googleMap before it is
     * assigned.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_navigate, container, false)
        val activity = requireActivity() as MainActivity
        with(activity) {
            findViewById<TextView>(R.id.toolbar_title).apply {
                setText(R.string.find_direction)
            }
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
        }
        with(view.findViewById<RecyclerView>(R.id.busrecycler)) {
            adapter = BuslineAdapter()
        }
        with(view.findViewById<RecyclerView>(R.id.navrecycler)) {
            adapter = NavigationAdapter()
        }
        // The cast assumes the inflated layout holds a SupportMapFragment with this id.
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapview) as SupportMapFragment
        // getMapAsync delivers the map through a callback. Wrapping it in
        // suspendCancellableCoroutine lets the code below run in order once googleMap is set, and
        // that happens after onCreateView has returned, so requireView works here.
        lifecycle.coroutineScope.launchWhenCreated {
            // Suspend until the map is ready
            googleMap = suspendCancellableCoroutine { continuation ->
                mapFragment.getMapAsync(OnMapReadyCallback { continuation.resume(it) })
            }
            if (isFirst) {
                val activity = requireActivity() as MainActivity
                // The callback is registered before the current location is read, so a fix that
                // arrives in between still moves the marker.
                activity.addCurrentLocationUpdated("navigate") {
                    curLocation = it
                    updateCurrentMarker()
                }
                // Seeds the marker from the activity's last known location without waiting for the
                // first callback.
                curLocation = activity.getCurrentLocation()
                updateCurrentMarker()
                getBuses()
                initDirection()
                // When the shared handler already says navigation is on, the panel is restored
                // with showNavigate(-1) instead of waiting for a new bus choice.
                if (NavigationHandler.isNavigate) {
                    showNavigate()
                }
                isFirst = false
            }
            // Unlike the setup above, these listeners are attached again each time the view is
            // rebuilt, because a new view has no listeners.
            requireView().findViewById<TextView>(R.id.buslinetitle).setOnClickListener {
                requireView().findViewById<Button>(R.id.expandbn).performClick()
            }
            // isSelected works as the expanded flag. updateBusMinutes also reads it to decide
            // whether slots two and three appear after a refresh.
            requireView().findViewById<Button>(R.id.expandbn).setOnClickListener {
                if (!requireView().findViewById<Button>(R.id.expandbn).isSelected) {
                    requireView().findViewById<ConstraintLayout>(R.id.navigate2layout).visibility =
                        View.VISIBLE
                    // The third slot opens only for more than two buses. With two buses, expanding
                    // shows slot two alone.
                    if (buses.length() > 2) {
                        requireView().findViewById<ConstraintLayout>(R.id.navigate3layout).visibility =
                            View.VISIBLE
                    }
                    requireView().findViewById<Button>(R.id.expandbn).isSelected = true
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.navigate2layout).visibility =
                        View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.navigate3layout).visibility =
                        View.GONE
                    requireView().findViewById<Button>(R.id.expandbn).isSelected = false
                }
            }
            // Slot buttons pass the bus index 0, 1 or 2 into navData "buses".
            requireView().findViewById<ImageButton>(R.id.navi1bn).setOnClickListener {
                showNavigate(0)
            }
            requireView().findViewById<ImageButton>(R.id.navi2bn).setOnClickListener {
                showNavigate(1)
            }
            requireView().findViewById<ImageButton>(R.id.navi3bn).setOnClickListener {
                showNavigate(2)
            }
            requireView().findViewById<Button>(R.id.expand3bn).setOnClickListener {
                requireView().findViewById<Button>(R.id.expand2bn).performClick()
            }
            // Toggles between the start/end summary rows and the full stop list in navrecycler.
            requireView().findViewById<Button>(R.id.expand2bn).setOnClickListener {
                if (!requireView().findViewById<Button>(R.id.expand2bn).isSelected) {
                    requireView().findViewById<ConstraintLayout>(R.id.startlayout).visibility =
                        View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.endlayout).visibility =
                        View.GONE
                    requireView().findViewById<RecyclerView>(R.id.navrecycler).visibility =
                        View.VISIBLE
                    requireView().findViewById<Button>(R.id.expand2bn).isSelected = true
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.startlayout).visibility =
                        View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.endlayout).visibility =
                        View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.navrecycler).visibility =
                        View.GONE
                    requireView().findViewById<Button>(R.id.expand2bn).isSelected = false
                }
            }
            // Leaves navigation: returns to the bus choices, clears the shared flag and restarts
            // polling at once rather than waiting 30 seconds.
            requireView().findViewById<TextView>(R.id.canceltxt).setOnClickListener {
                requireView().findViewById<ConstraintLayout>(R.id.navigatelayout).visibility =
                    View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.directionlayout).visibility =
                    View.VISIBLE
                NavigationHandler.isNavigate = false
                isUpdateBuses = true
                // This is the only call that passes the activity to the API call. Calls from the
                // poll loop pass null.
                updateBuses(requireActivity())
            }
        }
        return view
    }

    /**
     * Needs googleMap, so it is called only from the map-ready coroutine and from the location
     * callback registered there.
     */
    fun updateCurrentMarker() {
        curLocation?.let {
            if (curMarker == null) {
                val curLocPin = Util.bitmapFromShape(requireContext(), R.mipmap.ic_curlocpin2)
                val curIcon = BitmapDescriptorFactory.fromBitmap(curLocPin)
                val curPosition = LatLng(it.latitude, it.longitude)
                val options = MarkerOptions()
                    .position(curPosition)
                    .icon(curIcon)
                    .anchor(0.5f, 0.5f)
                curMarker = googleMap.addMarker(options)
            } else {
                curMarker!!.position = LatLng(it.latitude, it.longitude)
            }
        }
    }


    /**
     * Adds a centered marker whose tag holds the type. Type 0 marks a live bus and is stored in
     * busMarkers under the title. Any other type, such as 1 for stops, is left untracked.
     */
    private fun addMarker(tag: String, type: Int, latLng: LatLng, course: Float = 0f, resId: Int = R.mipmap.ic_stationpin) {
        val icon = Util.bitmapFromShape(requireContext(), resId)
        val markerpin = BitmapDescriptorFactory.fromBitmap(icon)
        val marker = googleMap.addMarker(
            MarkerOptions()
                .title(tag)
                .position(latLng)
                .icon(markerpin)
                .anchor(0.5f, 0.5f)
        )
        marker?.also {
            it.rotation = course
            it.tag = type
            if (type == 0) busMarkers[tag] = it
        }
    }

    /**
     * Places or moves the marker for one socket bus object. The keys cid, bl_name, lat, lon and
     * dir must all be present, or the JSON getters throw.
     */
    private fun addBusMarker(bus: JSONObject) {
        val cid = bus.getString("cid")
        val busline = bus.getString("bl_name")

        // The line name picks the pin color without regard to case, so "Blue" and "BLUE" both get
        // the blue pin. Any other name gets the green pin.
        val resImg = when (busline.lowercase()) {
            "yellow" -> R.mipmap.ic_evpin_yellow
            "blue" -> R.mipmap.ic_evpin_blue
            "purple" -> R.mipmap.ic_evpin_purple
            "red" -> R.mipmap.ic_evpin_red
            else -> R.mipmap.ic_evpin_green
        }

        val latLng = LatLng(bus.getDouble("lat"), bus.getDouble("lon"))
        // The heading is read as an integer and becomes the marker rotation. The center anchor
        // makes the pin turn about its middle.
        val course = bus.getInt("dir")

        // An existing marker is moved and turned rather than replaced. updateBusesDisplay empties
        // busMarkers before calling here, so on that path a new marker is added.
        val marker = busMarkers[cid]
        if (marker != null) {
            marker.position = latLng
            marker.rotation = course.toFloat()
        } else {
            addMarker(cid, 0, latLng, course.toFloat(), resImg)
        }
    }

    /**
     * Reads the trip from navData once the map is ready. It adds a marker per stop, draws the
     * route, fits the camera, fills the bus line list and the slots, then starts polling.
     */
    private fun initDirection() {
        busstops = NavigationHandler.navData.getJSONArray("stops")
        for (i in 0 until busstops.length()) {
            val busstop = busstops.getJSONObject(i)
            val id = busstop.getString("id")
            val location = busstop.getJSONObject("location").let {
                LatLng(it.getDouble("latitude"), it.getDouble("longitude"))
            }
            addMarker(id, 1, location)
        }
        val busroutes = NavigationHandler.navData.getJSONArray("routes")
        val geoPoints = ArrayList<LatLng>()
        for (i in 0 until busroutes.length()) {
            // Each route entry is a two-element array of latitude then longitude.
            val busroute = busroutes.getJSONArray(i)
            val geoPoint = LatLng(busroute.getDouble(0), busroute.getDouble(1))
            geoPoints.add(geoPoint)
        }
        val options = PolylineOptions().color(
            ContextCompat.getColor(
                requireContext(),
                R.color.blue
            )
        )
        val boundsBuilder = LatLngBounds.Builder()
        geoPoints.forEach {
            boundsBuilder.include(it)
            options.add(it)
        }
        googleMap.addPolyline(options)
        // LatLngBounds.Builder.build throws when no point was included, so an empty "routes" array
        // fails here.
        val bounds = boundsBuilder.build()
        // 24 dp converted to pixels. For example, a density of 2.75 gives a padding of 66 px
        // around the route.
        val padding = (24 * resources.displayMetrics.density).toInt()
        val update = CameraUpdateFactory.newLatLngBounds(bounds, padding)
        googleMap.moveCamera(update)

        businstops = NavigationHandler.navData.getJSONArray("bus_lines")
        requireView().findViewById<RecyclerView>(R.id.busrecycler).adapter?.notifyDataSetChanged()

        // An empty "stops" array makes getJSONObject(0) throw. With a single stop, start and end
        // get the same name.
        busstops.getJSONObject(0).also {
            startName = it.getJSONObject("name").getString("th")
        }
        busstops.getJSONObject(busstops.length()-1).also {
            endName = it.getJSONObject("name").getString("th")
        }

        buses = NavigationHandler.navData.getJSONArray("buses")
        updateBusMinutes()
        // Each successful or failed refresh schedules the next one 30 s later; an unsuccessful
        // reply schedules none, which ends the loop.
        delayAndUpdateBuses()
    }

    /**
     * Fills up to three bus slots from buses. Each slot shows the bus name styled by line, the
     * start and end names and the "time_in_minute" text. Slots beyond the bus count are hidden.
     */
    private fun updateBusMinutes() {
        if (buses.length() > 0) {
            buses.getJSONObject(0).also {
                val busname = it.getString("bus_name")
                val busline = it.getString("bl_name").lowercase()
                Util.setBusTextView(requireContext(), requireView().findViewById(R.id.busnav1txt), busname, busline)
                requireView().findViewById<TextView>(R.id.fromto1txt).text = "$startName -> $endName"
                requireView().findViewById<TextView>(R.id.min1txt).text = it.getString("time_in_minute")
            }
            // With exactly one bus there is nothing to expand. The button is shown again below
            // when a second bus exists.
            requireView().findViewById<Button>(R.id.expandbn).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.navigate1layout).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.directionlayout).visibility = View.VISIBLE
        } else {
            // With no buses the whole choice panel is hidden, not just the slots.
            requireView().findViewById<ConstraintLayout>(R.id.directionlayout).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.navigate1layout).visibility = View.GONE
        }
        if (buses.length() > 1) {
            buses.getJSONObject(1).also {
                val busname = it.getString("bus_name")
                val busline = it.getString("bl_name").lowercase()
                Util.setBusTextView(requireContext(), requireView().findViewById(R.id.busnav2txt), busname, busline)
                requireView().findViewById<TextView>(R.id.fromto2txt).text = "$startName -> $endName"
                requireView().findViewById<TextView>(R.id.min2txt).text = it.getString("time_in_minute")
            }
            requireView().findViewById<Button>(R.id.expandbn).visibility = View.VISIBLE
            // A refresh reopens slot two only when the user has expanded the list, so polling does
            // not undo a collapsed state.
            if (requireView().findViewById<Button>(R.id.expandbn).isSelected) {
                requireView().findViewById<ConstraintLayout>(R.id.navigate2layout).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.navigate2layout).visibility = View.GONE
        }
        if (buses.length() > 2) {
            buses.getJSONObject(2).also {
                val busname = it.getString("bus_name")
                val busline = it.getString("bl_name").lowercase()
                Util.setBusTextView(requireContext(), requireView().findViewById(R.id.busnav3txt), busname, busline)
                requireView().findViewById<TextView>(R.id.fromto3txt).text = "$startName -> $endName"
                requireView().findViewById<TextView>(R.id.min3txt).text = it.getString("time_in_minute")
            }
            if (requireView().findViewById<Button>(R.id.expandbn).isSelected) {
                requireView().findViewById<ConstraintLayout>(R.id.navigate3layout).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.navigate3layout).visibility = View.GONE
        }
    }

    /**
     * Re-queries the trip for the same two points while polling is on. On success it refreshes the
     * bus lines and buses and schedules the next round.
     */
    private fun updateBuses(activity: Activity? = null) {
        if (isUpdateBuses) {
            // poiData holds four numbers: start latitude and longitude, then end latitude and
            // longitude.
            val startPoint = LatLng(NavigationHandler.poiData.getDouble(0), NavigationHandler.poiData.getDouble(1))
            val endPoint = LatLng(NavigationHandler.poiData.getDouble(2), NavigationHandler.poiData.getDouble(3))
            ApiHandler.shared.poiSearch(startPoint, endPoint, object : ApiHandler.ApiHandlerListener {
                override fun onSuccess(
                    name: ApiHandler.Name,
                    json: JSONObject
                ) {
                    // Nothing is shown, and no further poll is scheduled, when the view is gone
                    // because the screen was left before this reply.
                    if (view == null) return
                    if (json.getBoolean("success")) {
                        // Only bus lines and buses are re-read from the new data. Stops, the route
                        // line and the start and end names keep the values from initDirection.
                        NavigationHandler.navData = json.getJSONObject("data")
                        businstops = NavigationHandler.navData.getJSONArray("bus_lines")
                        requireView().findViewById<RecyclerView>(R.id.busrecycler).adapter?.notifyDataSetChanged()
                        buses = NavigationHandler.navData.getJSONArray("buses")
                        updateBusMinutes()
                        delayAndUpdateBuses()
                    } else {
                        // The message is shown and, as no delay is posted, polling stops until
                        // cancel restarts it.
                        Constant.alert(requireActivity(), json.getString("message"))
                    }
                }

                override fun onFailure(
                    name: ApiHandler.Name,
                    url: String,
                    params: JSONObject?,
                    e: VolleyError
                ) {
                    // A failed poll keeps the last times shown and tries again on the next round.
                    delayAndUpdateBuses()
                }
            }, activity)
        }
    }

    /**
     * Posts one updateBuses call 30000 ms later on the main thread, where the view and map can be
     * touched. No handle is kept, so only isUpdateBuses can stop it.
     */
    private fun delayAndUpdateBuses() {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            updateBuses()
        }, 30000)
    }

    /**
     * Registers the socket callback under "navigate". Event codes 0 to 3 and 5 are only logged.
     * Code 4 carries an object of bus entries, each matched by cid against the tracked list.
     */
    private fun getBuses() {
        val activity = requireActivity() as MainActivity
        activity.addSocketIOUpdated("navigate") { event, data ->
            when (event) {
                0 -> println("SocketIO: disconnected")
                1 -> println("SocketIO: connected")
                2 -> println("SocketIO: onListening")
                3 -> println("SocketIO: offListening")
                4 -> {
                    // While navigating only the chosen bus in navBus is followed. Otherwise every
                    // candidate bus is shown.
                    val trackedBuses = if (NavigationHandler.isNavigate) NavigationHandler.navBus else buses
                    // Clearing first means a bus missing from the latest event loses its marker on
                    // the redraw below.
                    busios.clear()
                    for (key in data!!.keys()) {
                        val bus = data.getJSONObject(key)
                        val cid = bus.getString("cid")
                        for (i in 0 until trackedBuses.length()) {
                            val trackedBus = trackedBuses.getJSONObject(i)
                            if (trackedBus.getString("cid") == cid) {
                                busios[cid] = bus
                                // The last matched bus is kept as navBusIo. While navigating
                                // navBus holds one bus, so this is that bus, and showNavigate(-1)
                                // later redraws the panel from it.
                                NavigationHandler.navBusIo = bus
                                if (NavigationHandler.isNavigate) {
                                    updateNavStation(bus)
                                }
                                // A cid matches at most once, so the inner search stops at the
                                // first hit.
                                break
                            }
                        }
                    }
                    updateBusesDisplay()
                }
                5 -> {
                    // An event of this code with null data throws here, and so does code 4 through
                    // data!!.
                    println("SocketIO: Error >> ${data!!.getString("error")}")
                }
            }
        }
    }

    /**
     * Redraws every tracked bus by removing all bus markers and adding one per busios entry. Stop
     * markers and the device marker are untouched.
     */
    private fun updateBusesDisplay() {
        for (marker in busMarkers) marker.value.remove()
        busMarkers.clear()
        for (bio in busios) {
            addBusMarker(bio.value)
        }
    }

    /**
     * Updates the two-row station panel from one live position of the followed bus. It works only
     * while the old near-stop index is before the last stop and the bus has a latitude and
     * longitude, and it redraws only when isNearStationIndexChanged reports a change.
     */
    private fun updateNavStation(bus: JSONObject) {
        if (NavigationHandler.navNearStationIndex < busstops.length()-1 && !bus.isNull("lat") && !bus.isNull("lon")) {
            if (NavigationHandler.isNearStationIndexChanged(busstops, bus)) {
                // Stops still to go after the near one. For example, 6 stops with index 2 give 6 -
                // 2 - 1 = 3.
                requireView().findViewById<TextView>(R.id.stationnumtxt).text = (busstops.length()-NavigationHandler.navNearStationIndex-1).toString()
                // Still under way: row one is the near stop, highlighted and marked with an arrow,
                // and row two is the following stop.
                if (NavigationHandler.navNearStationIndex < busstops.length()-1) {
                    requireView().findViewById<ImageView>(R.id.pinpoint1).also {
                        it.setBackgroundResource(R.mipmap.ic_navpin2)
                    }
                    requireView().findViewById<ImageView>(R.id.pinarrow1).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.route12).also {
                        it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.red5))
                    }
                    requireView().findViewById<TextView>(R.id.station1txt).text =
                        busstops.getJSONObject(NavigationHandler.navNearStationIndex).getJSONObject("name").getString("th")
                    // When the following stop is the destination, row two gets the end pin and the
                    // line below it is hidden.
                    if (NavigationHandler.navNearStationIndex+1 < busstops.length()-1)  {
                        requireView().findViewById<ImageView>(R.id.pinpoint2).also {
                            it.setBackgroundResource(R.mipmap.ic_navpin)
                        }
                        requireView().findViewById<View>(R.id.route22).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<ImageView>(R.id.pinpoint2).also {
                            it.setBackgroundResource(R.mipmap.ic_navpin3)
                        }
                        requireView().findViewById<View>(R.id.route22).visibility = View.INVISIBLE
                    }
                    requireView().findViewById<ImageView>(R.id.pinarrow2).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.route21).also {
                        it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.red5))
                    }
                    requireView().findViewById<TextView>(R.id.station2txt).text =
                        busstops.getJSONObject(NavigationHandler.navNearStationIndex+1).getJSONObject("name").getString("th")
                } else {
                    // At the destination: row one shows the previous stop greyed as passed and row
                    // two the final stop highlighted. With 6 stops and index 5, those are stops 4
                    // and 5.
                    requireView().findViewById<ImageView>(R.id.pinpoint1).also {
                        it.setBackgroundResource(R.mipmap.ic_navpin)
                    }
                    requireView().findViewById<ImageView>(R.id.pinarrow1).visibility = View.GONE
                    requireView().findViewById<View>(R.id.route12).also {
                        it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey2))
                    }
                    requireView().findViewById<TextView>(R.id.station1txt).text =
                        busstops.getJSONObject(NavigationHandler.navNearStationIndex-1).getJSONObject("name").getString("th")
                    requireView().findViewById<ImageView>(R.id.pinpoint2).also {
                        it.setBackgroundResource(R.mipmap.ic_navpin2)
                    }
                    requireView().findViewById<ImageView>(R.id.pinarrow2).visibility = View.GONE
                    requireView().findViewById<View>(R.id.route21).also {
                        it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey2))
                    }
                    requireView().findViewById<View>(R.id.route22).visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.station2txt).text =
                        busstops.getJSONObject(NavigationHandler.navNearStationIndex).getJSONObject("name").getString("th")
                }
                // The line above row one shows only when earlier stops exist and the trip has at
                // least three stops.
                requireView().findViewById<View>(R.id.route11).visibility = if (NavigationHandler.navNearStationIndex != 0 && busstops.length() >= 3) View.VISIBLE else View.INVISIBLE
                requireView().findViewById<RecyclerView>(R.id.navrecycler).also {
                    it.layoutManager?.scrollToPosition(NavigationHandler.navNearStationIndex)
                }
                requireView().findViewById<RecyclerView>(R.id.navrecycler).also {
                    it.adapter?.notifyDataSetChanged()
                }
                // Reaching the last stop ends navigation and pushes FeedbackFragment with the
                // trip's poiId as its "id" argument.
                if (NavigationHandler.navNearStationIndex == busstops.length()-1) {
                    NavigationHandler.isNavigate = false
                    val bundle = Bundle().apply {
                        putString("id", NavigationHandler.poiId)
                    }
                    val fragment = FeedbackFragment().apply {
                        arguments = bundle
                    }
                    val activity = requireActivity() as MainActivity
                    activity.pushFragment(fragment, "feedback")
                }
            }
        }
    }

    /**
     * With num 0 to 2 it starts following that bus from navData "buses". With the default -1 it
     * restores the panel for navigation already in progress. Any exception on the way, such as an
     * index past the bus list, shows an alert and leaves the panels unswitched.
     */
    private fun showNavigate(num: Int = -1) {
        try {
            if (num != -1) {
                // A new choice replaces navBus with a one-element array, so the socket callback
                // follows only this bus.
                NavigationHandler.navBus = JSONArray()
                val busdata = NavigationHandler.navData.getJSONArray("buses")
                val bus = busdata.getJSONObject(num)
                NavigationHandler.navBus.put(bus)
                // -99 marks that no near stop is known yet. It is below every stop index, so
                // updateNavStation's guard passes and the list shows every stop as upcoming.
                NavigationHandler.navNearStationIndex = -99
                requireView().findViewById<TextView>(R.id.stationnumtxt).text = "-"
                NavigationHandler.isNavigate = true
            } else {
                // Restoring redraws from the last socket position seen for the followed bus.
                updateNavStation(NavigationHandler.navBusIo)
            }
            // Polling the choices stops while navigating, and cancel turns it back on.
            isUpdateBuses = false
            NavigationHandler.navBus.getJSONObject(0).also {
                val busname = it.getString("bus_name")
                val busline = it.getString("bl_name").lowercase()
                Util.setBusTextView(requireContext(), requireView().findViewById(R.id.busnavtxt), busname, busline)
                requireView().findViewById<TextView>(R.id.fromtotxt).text = "$startName -> $endName"
            }
            // A new choice, or a restore with no near stop known yet, shows the first two stops. A
            // restore with a known index draws the same two rows as updateNavStation.
            if (num != -1) {
                initRouteStartEndLayout()
            } else if (NavigationHandler.navNearStationIndex >= 0) {
                requireView().findViewById<TextView>(R.id.stationnumtxt).text = (busstops.length()-NavigationHandler.navNearStationIndex-1).toString()
                if (NavigationHandler.navNearStationIndex < busstops.length()-1) {
                    requireView().findViewById<ImageView>(R.id.pinpoint1).also {
                        it.setBackgroundResource(R.mipmap.ic_navpin2)
                    }
                    requireView().findViewById<ImageView>(R.id.pinarrow1).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.route12).also {
                        it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.red5))
                    }
                    requireView().findViewById<TextView>(R.id.station1txt).text =
                        busstops.getJSONObject(NavigationHandler.navNearStationIndex).getJSONObject("name").getString("th")
                    if (NavigationHandler.navNearStationIndex+1 < busstops.length()-1)  {
                        requireView().findViewById<ImageView>(R.id.pinpoint2).also {
                            it.setBackgroundResource(R.mipmap.ic_navpin)
                        }
                        requireView().findViewById<View>(R.id.route22).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<ImageView>(R.id.pinpoint2).also {
                            it.setBackgroundResource(R.mipmap.ic_navpin3)
                        }
                        requireView().findViewById<View>(R.id.route22).visibility = View.INVISIBLE
                    }
                    requireView().findViewById<ImageView>(R.id.pinarrow2).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.route21).also {
                        it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.red5))
                    }
                    requireView().findViewById<TextView>(R.id.station2txt).text =
                        busstops.getJSONObject(NavigationHandler.navNearStationIndex+1).getJSONObject("name").getString("th")
                } else {
                    requireView().findViewById<ImageView>(R.id.pinpoint1).also {
                        it.setBackgroundResource(R.mipmap.ic_navpin)
                    }
                    requireView().findViewById<ImageView>(R.id.pinarrow1).visibility = View.GONE
                    requireView().findViewById<View>(R.id.route12).also {
                        it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey2))
                    }
                    requireView().findViewById<TextView>(R.id.station1txt).text =
                        busstops.getJSONObject(NavigationHandler.navNearStationIndex-1).getJSONObject("name").getString("th")
                    requireView().findViewById<ImageView>(R.id.pinpoint2).also {
                        it.setBackgroundResource(R.mipmap.ic_navpin2)
                    }
                    requireView().findViewById<ImageView>(R.id.pinarrow2).visibility = View.GONE
                    requireView().findViewById<View>(R.id.route21).also {
                        it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey2))
                    }
                    requireView().findViewById<View>(R.id.route22).visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.station2txt).text =
                        busstops.getJSONObject(NavigationHandler.navNearStationIndex).getJSONObject("name").getString("th")
                }
                requireView().findViewById<View>(R.id.route11).visibility = if (NavigationHandler.navNearStationIndex != 0 && busstops.length() >= 3) View.VISIBLE else View.INVISIBLE
            } else {
                // Reached on restore when the near-stop index is still negative, for example the
                // -99 set on the choice.
                initRouteStartEndLayout()
            }
            // The full stop list starts collapsed, and the choice panel is replaced by the
            // navigation panel.
            requireView().findViewById<RecyclerView>(R.id.navrecycler).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.directionlayout).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.navigatelayout).visibility = View.VISIBLE
        } catch (e: Exception) {
            // Errors surface only as this alert.
            Constant.alert(requireActivity(), R.string.alert_cannot_navigate)
        }
    }

    /**
     * Shows the trip start as row one and stop 1 as row two, with no arrows because no near stop
     * is known. At least two stops are needed, or getJSONObject(1) throws into showNavigate's
     * catch.
     */
    private fun initRouteStartEndLayout() {
        requireView().findViewById<ConstraintLayout>(R.id.startlayout).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.pinpoint1).also {
            it.setBackgroundResource(R.mipmap.ic_navpin1)
        }
        requireView().findViewById<View>(R.id.route11).visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.route12).also {
            it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.red5))
        }
        requireView().findViewById<ImageView>(R.id.pinarrow1).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.station1txt).text =
            busstops.getJSONObject(0).getJSONObject("name").getString("th")
        requireView().findViewById<ConstraintLayout>(R.id.endlayout).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.route21).also {
            it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.red5))
        }
        // With fewer than three stops, stop 1 is the destination: 2 stops give the end pin and no
        // lower line, while 5 stops give the middle pin and a line continuing down.
        if (busstops.length() < 3) {
            requireView().findViewById<View>(R.id.route22).visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.pinpoint2).also {
                it.setBackgroundResource(R.mipmap.ic_navpin3)
            }
        } else {
            requireView().findViewById<ImageView>(R.id.pinpoint2).also {
                it.setBackgroundResource(R.mipmap.ic_navpin)
            }
            requireView().findViewById<View>(R.id.route22).visibility = View.VISIBLE
        }
        requireView().findViewById<ImageView>(R.id.pinarrow2).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.station2txt).text =
            busstops.getJSONObject(1).getJSONObject("name").getString("th")
    }

    /**
     * Lists the trip's bus lines from businstops. Callers reassign that array and then call
     * notifyDataSetChanged, since the adapter keeps no copy.
     */
    inner class BuslineAdapter : RecyclerView.Adapter<BuslineAdapter.BuslineHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuslineHolder =
            LayoutInflater.from(parent.context).inflate(R.layout.item_bus2, parent, false).let { BuslineHolder(it) }

        override fun onBindViewHolder(holder: BuslineHolder, position: Int) {
            try {
                businstops.getJSONObject(position).also {
                    // "bus_line_name" is passed as the displayed name and "name" as the line used
                    // for styling.
                    val busname = it.getString("bus_line_name")
                    val busline = it.getString("name")
                    holder.bustxt.also { v ->
                        Util.setBusTextView(requireContext(), v, busname, busline)
                    }
                }
            } catch (e:Exception) {
                // A malformed entry is logged and its row keeps whatever the recycled view held.
                println("Route List: Error ${e.message}")
            }
        }

        override fun getItemCount(): Int = businstops.length()

        inner class BuslineHolder(v: View): RecyclerView.ViewHolder(v) {
            val bustxt: TextView = v.findViewById(R.id.busitem)
        }
    }

    /**
     * Draws every trip stop as a vertical route row. Each row is styled by its position in the
     * trip and by how it stands against navNearStationIndex.
     */
    inner class NavigationAdapter : RecyclerView.Adapter<NavigationAdapter.NavigateHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavigateHolder =
            LayoutInflater.from(parent.context).inflate(R.layout.item_navigate, parent, false).let { NavigateHolder(it) }

        override fun onBindViewHolder(holder: NavigateHolder, position: Int) {
            try {
                busstops.getJSONObject(position).also {

                    // route1 is the segment above the pin and route2 the one below. The first stop
                    // has no upper segment and the last no lower one.
                    if (position == 0) {
                        holder.route1.visibility = View.INVISIBLE
                        holder.route2.visibility = View.VISIBLE
                        holder.pinpoint.setBackgroundResource(R.mipmap.ic_navpin1)
                    } else if (position == busstops.length()-1) {
                        holder.route1.visibility = View.VISIBLE
                        holder.route2.visibility = View.INVISIBLE
                        holder.pinpoint.setBackgroundResource(R.mipmap.ic_navpin3)
                    } else {
                        holder.route1.visibility = View.VISIBLE
                        holder.route2.visibility = View.VISIBLE
                        holder.pinpoint.setBackgroundResource(R.mipmap.ic_navpin)
                    }
                    // Passed stops are grey with no arrows. For example, with index 2, position 1
                    // is grey, position 2 is the current stop, position 3 gets the arrow and
                    // position 4 is plain red.
                    if (position < NavigationHandler.navNearStationIndex) {
                        holder.route1.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey2))
                        holder.route2.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey2))
                        holder.pinarrow1.visibility = View.GONE
                        holder.pinarrow2.visibility = View.GONE
                    } else if (position > NavigationHandler.navNearStationIndex) {
                        holder.route1.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.red5))
                        holder.route2.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.red5))
                        holder.pinarrow2.visibility = View.GONE
                        // Only the stop right after the near one gets the upper arrow. With index
                        // -99 no position differs by 1, so no arrow shows.
                        if (position - NavigationHandler.navNearStationIndex == 1) {
                            holder.pinarrow1.visibility = View.VISIBLE
                        } else {
                            holder.pinarrow1.visibility = View.GONE
                        }
                    } else {
                        // The near stop: grey above and red below, with the highlighted pin. It
                        // gets a lower arrow unless it is the destination.
                        holder.route1.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey2))
                        holder.route2.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.red5))
                        holder.pinpoint.setBackgroundResource(R.mipmap.ic_navpin2)
                        holder.pinarrow1.visibility = View.GONE
                        if (position < busstops.length()-1) {
                            holder.pinarrow2.visibility = View.VISIBLE
                        } else {
                            holder.pinarrow2.visibility = View.GONE
                        }
                    }
                    holder.stationtxt.text = it.getJSONObject("name").getString("th")
                }
            } catch (e:Exception) {
                // Errors are logged and the row keeps whatever the recycled view held.
                println("Navigate List: Error ${e.message}")
            }
        }

        /**
         * Reads the live busstops array, so the row count follows it on the next
         * notifyDataSetChanged.
         */
        override fun getItemCount(): Int = busstops.length()

        /**
         * Caches the row views. The pinarrow and pinpoint fields map to the parrow and ppoint ids
         * in item_navigate.
         */
        inner class NavigateHolder(v: View): RecyclerView.ViewHolder(v) {
            val route1: View = v.findViewById(R.id.route1)
            val route2: View = v.findViewById(R.id.route2)
            val pinarrow1: ImageView = v.findViewById(R.id.parrow1)
            val pinarrow2: ImageView = v.findViewById(R.id.parrow2)
            val pinpoint: ImageView = v.findViewById(R.id.ppoint)
            val stationtxt: TextView = v.findViewById(R.id.stationtxt)
        }
    }

}
