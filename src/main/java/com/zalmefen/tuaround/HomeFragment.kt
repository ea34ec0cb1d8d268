/*
 * Shows a Google Map with bus stops, live buses and the user's position, with panels for a tapped
 * bus or stop, a bus-line filter list, a map-type switcher and a banner for a running navigation.
 * Stops come from the API as station pins tagged 1 and are kept in busstops; lines come once into
 * buslines behind a leading "all" row; socket updates fill busios, and updateBusesDisplay redraws
 * bus pins tagged 0 for the checked lines only. Tapping a pin routes by its tag to showBusInfo or
 * showStationInfo, which request details and fill a panel; clearScreen hides the panels and
 * restores the selected stop's pin. Every marker and camera call needs googleMap, which is only
 * set once the map coroutine in onCreateView has resumed.
 */
package com.zalmefen.tuaround

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.VolleyError
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ktx.awaitMap
import com.google.maps.android.ktx.cameraIdleEvents
import com.google.maps.android.ktx.cameraMoveStartedEvents
import com.zalmefen.tuaround.data.ApiHandler
import com.zalmefen.tuaround.data.NavigationHandler
import com.zalmefen.tuaround.data.Util

import kotlinx.coroutines.launch

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

class HomeFragment : Fragment() {

    /**
     * Set only after awaitMap returns in the view coroutine; reading it earlier throws, which is
     * why the map-dependent listeners are wired inside that coroutine.
     */
    lateinit var googleMap: GoogleMap
    /**
     * Gates the bus-line fetch and the socket registration so they happen once per fragment
     * instance, not on every view re-creation.
     */
    private var isFirst = true

    /**
     * Bus pins keyed by the bus "cid"; emptied and rebuilt by each updateBusesDisplay.
     */
    private val busMarkers = HashMap<String, Marker>()
    /**
     * The user's position pin; reset to null for each new map so updateCurrentMarker draws a fresh
     * one.
     */
    private var curMarker: Marker? = null
    /**
     * Station pins keyed by stop id; clearScreen uses it to find the highlighted pin from
     * curStationMarkerId.
     */
    private val stationMarkers = HashMap<String, Marker>()
    /**
     * Last known fix from the activity; stays null until one arrives, and the distance and camera
     * code fall back when it is null.
     */
    var curLocation: Location? = null

    /**
     * Lines serving the stop whose panel is open, replaced on each station reply and read directly
     * by BusAdapter.
     */
    private var businstops: JSONArray = JSONArray()
    /**
     * Stop records by id, filled by getBusStops and read by showStationInfo through the tapped
     * pin's title.
     */
    private val busstops: HashMap<String, JSONObject> = HashMap()
    /**
     * Row 0 is the "all" entry added in onCreate; rows from 1 are server lines, each given a
     * "checked" flag that the filter reads.
     */
    private val buslines: JSONArray = JSONArray()
    /**
     * Latest socket record per bus cid; a newer update for the same cid replaces the old record.
     */
    private val busios: HashMap<String, JSONObject> = HashMap()

    /**
     * Set only after a station reply succeeds and cleared by clearScreen; the station text handler
     * passes it to StationFragment.
     */
    private var curStationMarkerId: String? = null
    /**
     * Set from the bus reply's "bl_id" and handed to RouteFragment; clearScreen does not reset it.
     */
    private var curBuslineMarkerId: String? = null

    /**
     * Turned true by clearScreen, which runs on any camera move or tap; a location update then no
     * longer moves the camera when it first creates the position pin.
     */
    var isDragMap = false

    /**
     * Adds the "all" row once per fragment instance, before any line reply, so it always sits at
     * index 0 ahead of the lines getBusLines appends.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val obj = JSONObject()
        obj.put("id", -1)
        obj.put("bus_line_color_name", getString(R.string.ev_all))
        obj.put("bus_line_name", "")
        obj.put("checked", true)
        buslines.put(obj)

    }

    /**
     * Builds the view, wires the search, station and route shortcuts at once, and defers
     * everything that needs the map to a coroutine that waits for it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_home, container, false)

        val mainActivity = requireActivity() as MainActivity
        mainActivity.findViewById<TextView>(R.id.toolbar_title).setText(R.string.app_name)
        (requireActivity() as MainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // Busline in a bus stop List
        val busRecyclerView = view.findViewById<RecyclerView>(R.id.busrecycler)
        // Both adapters read the fragment's arrays directly, so updating those arrays and
        // notifying is enough to refresh the lists.
        busRecyclerView.adapter = BusAdapter()

        // Ev List
        val buslineRecyclerView = view.findViewById<RecyclerView>(R.id.buslinerecycler)
        buslineRecyclerView.adapter = BusLineAdapter()

        // Map
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapview) as SupportMapFragment

        // The view's own scope ends with the view, so the camera flows below stop collecting from
        // a map that is gone.
        viewLifecycleOwner.lifecycle.coroutineScope.launchWhenCreated {

            // Suspends until the map fragment hands over its GoogleMap; nothing below runs before
            // that.
            googleMap = mapFragment.awaitMap()

            // Each view brings a new map, so the pins, the map click handlers, the camera flows and
            // buttons below are set up each time the view is created. The lines and the live buses
            // are loaded only once per fragment instance; the location listener is kept by its key,
            // so registering it again replaces it.
            curMarker = null
            // current location
            val mainActivity = requireActivity() as MainActivity
            // Passes !isDragMap so a fix that arrives after the user has touched the map does not
            // pull the camera back.
            mainActivity.addCurrentLocationUpdated("home") { location ->
                curLocation = location
                updateCurrentMarker(!isDragMap)
            }

            // Seeds the pin from the activity's last fix and, since the pin is new, zooms to it;
            // with no fix nothing is drawn until the listener fires.
            curLocation = mainActivity.getCurrentLocation()
            updateCurrentMarker(true)

            // marker list
            googleMap.setOnMarkerClickListener { marker ->
                clearScreen()
                // Bus pins carry tag 0 and stops tag 1; the position pin has no tag or title, so
                // it falls to the else branch where showStationInfo returns at once on its null
                // title.
                if (marker.tag == 0) {
                    showBusInfo(marker)
                }
                else {
                    showStationInfo(marker)
                }
                // Returning true consumes the click, so the map shows no default info window or
                // camera jump.
                true
            }

            // tapping map
            googleMap.setOnMapClickListener {
                clearScreen()
            }

            // Stops are requested for every view because their pins belong to the new map;
            // updateBusesDisplay redraws the buses already in busios onto it.
            getBusStops()
            updateBusesDisplay()
            if (isFirst) {
                // Until this reply arrives buslines holds only the "all" row, so
                // updateBusesDisplay finds no checked lines and shows no buses.
                getBusLines()
                getBuses()

                isFirst = false
            }

            // Both collectors run as children of the view scope and stop when the view goes.
            launch {
                // Flow<CameraMoveStartedReason>
                googleMap.cameraMoveStartedEvents().collect {
                    println("Camera moved - reason " + it)
                    // The flow emits for every move start, including animations started by this
                    // code, so those also hide the panels and set isDragMap.
                    clearScreen()
                }
            }

            launch {
                // Flow<Unit>
                googleMap.cameraIdleEvents().collect {
                    println("Camera is idle.")
                }
            }

            // map size
            val expandBtn = requireView().findViewById<ImageButton>(R.id.expandbn)
            // The button's selected state tracks whether the expanded menu is open; in the else
            // branch clearScreen, via collapseMapMenu, hides it and unselects the button.
            expandBtn.setOnClickListener {
                val isSel = requireView().findViewById<ImageButton>(R.id.expandbn).isSelected
                if (!isSel) {
                    clearScreen()
                    requireView().findViewById<LinearLayout>(R.id.expandlayout).visibility = View.VISIBLE
                    requireView().findViewById<ImageButton>(R.id.expandbn).isSelected = true
                }
                else {
                    clearScreen()
                }
            }

            // ev list
            val evBtn = requireView().findViewById<ImageButton>(R.id.evbn)
            evBtn.setOnClickListener {
                // The line-filter panel and the layer panel are kept exclusive: opening one hides
                // the other.
                if (requireView().findViewById<LinearLayout>(R.id.evlayout).visibility == View.GONE) {
                    requireView().findViewById<LinearLayout>(R.id.layerlayout).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.evlayout).visibility = View.VISIBLE
                }
                else {
                    requireView().findViewById<LinearLayout>(R.id.evlayout).visibility = View.GONE
                }
            }

            // map layer
            val layerBtn = requireView().findViewById<ImageButton>(R.id.layerbn)
            layerBtn.setOnClickListener {
                if (requireView().findViewById<LinearLayout>(R.id.layerlayout).visibility == View.GONE) {
                    requireView().findViewById<LinearLayout>(R.id.evlayout).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.layerlayout).visibility = View.VISIBLE
                }
                else {
                    requireView().findViewById<LinearLayout>(R.id.layerlayout).visibility = View.GONE
                }
            }

            val layer0Button = requireView().findViewById<Button>(R.id.layer0bn)
            // All three buttons share one listener, which tells them apart by comparing the
            // clicked view.
            layer0Button.setOnClickListener(layerClickListener)
            val layer1Button = requireView().findViewById<Button>(R.id.layer1bn)
            layer1Button.setOnClickListener(layerClickListener)
            val layer2Button = requireView().findViewById<Button>(R.id.layer2bn)
            layer2Button.setOnClickListener(layerClickListener)

            val curLocationBtn = requireView().findViewById<ImageButton>(R.id.currentbn)
            curLocationBtn.setOnClickListener {
                // Recenters without zoom, then closes the menus that were open.
                moveToCurrentLocation()
                collapseMapMenu()
            }
        }

        // These shortcuts need no map, so they are wired outside the coroutine and work before the
        // map is ready.
        val searchBtn = view.findViewById<ImageButton>(R.id.searchbn)
        searchBtn.setOnClickListener {
            (requireActivity() as MainActivity).pushFragment(SearchFragment(), "search")
            clearScreen()
        }

        // Click search
        val searchtxt = view.findViewById<TextView>(R.id.searchtxt)
        searchtxt.setOnClickListener {
            (requireActivity() as MainActivity).pushFragment(SearchFragment(), "search")
            clearScreen()
        }

        // Go to station
        val stationinfotxt = view.findViewById<TextView>(R.id.stationinfotxt)
        stationinfotxt.setOnClickListener {
            // The bundle is built before clearScreen runs, because clearScreen nulls
            // curStationMarkerId.
            val bundle = bundleOf("id" to curStationMarkerId)
            val fragment = StationFragment()
            fragment.arguments = bundle
            (requireActivity() as MainActivity).pushFragment(fragment, "station")
            clearScreen()
        }
        // Go to route
        val businfotxt = view.findViewById<TextView>(R.id.businfotxt)
        businfotxt.setOnClickListener {
            // If no bus reply has succeeded yet the id is null and RouteFragment gets a null "id".
            val bundle = bundleOf("id" to curBuslineMarkerId)
            val fragment = RouteFragment()
            fragment.arguments = bundle
            (requireActivity() as MainActivity).pushFragment(fragment, "route")
            clearScreen()
        }

        return view
    }

    /**
     * Shows the navigation banner only while NavigationHandler reports a navigation in progress,
     * reading its stops and first bus.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (NavigationHandler.isNavigate) {
            requireView().findViewById<ConstraintLayout>(R.id.navigatelayout).visibility = View.VISIBLE

            val navStops = NavigationHandler.navData.getJSONArray("stops")
            // Remaining stops past the nearest one: with 10 stops and nearest index 3 the banner
            // shows 10 - 3 - 1 = 6; a negative index shows the full 10.
            if (NavigationHandler.navNearStationIndex >= 0) {
                requireView().findViewById<TextView>(R.id.stationcounttxt).text = (navStops.length() - NavigationHandler.navNearStationIndex - 1).toString()
            }
            else {
                requireView().findViewById<TextView>(R.id.stationcounttxt).text = navStops.length().toString()
            }

            val navBus = NavigationHandler.navBus
            // Only the first bus entry of the navigation data feeds the banner label.
            val navBusData = navBus.getJSONObject(0)
            val busName = navBusData.getString("bus_name")
            val colorName = navBusData.getString("bl_name")
            Util.setBusTextView(requireContext(), requireView().findViewById<TextView>(R.id.tbustxt), busName, colorName.lowercase())

            requireView().findViewById<ConstraintLayout>(R.id.navigatelayout).setOnClickListener {
                // Go to Navigate
                NavigationHandler.fromSearch = false
                (requireActivity() as MainActivity).pushFragment(NavigateFragment(), "navigate")
            }
        }
        else {
            requireView().findViewById<ConstraintLayout>(R.id.navigatelayout).visibility = View.GONE
        }
    }

    /**
     * Hides the line, layer and expand panels and unselects the expand button, leaving the info
     * panels untouched.
     */
    private fun collapseMapMenu() {
        requireView().findViewById<LinearLayout>(R.id.evlayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.layerlayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.expandlayout).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.expandbn).isSelected = false
    }

    // Layer Map
    private val layerClickListener: View.OnClickListener = View.OnClickListener { v ->
        if (v == requireView().findViewById<Button>(R.id.layer0bn)) {
            // normal
            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
        }
        else if (v == requireView().findViewById<Button>(R.id.layer1bn)) {
            // satellite
            googleMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
        }
        else if (v == requireView().findViewById<Button>(R.id.layer2bn)) {
            // terrain
            googleMap.mapType = GoogleMap.MAP_TYPE_TERRAIN
        }
        // Any layer choice closes the menus, whether or not the view matched one of the three
        // buttons.
        collapseMapMenu()
    }

    /**
     * Called before each pin tap, map tap, camera move and screen push, so at most one info panel
     * is open and the previously highlighted stop gets its normal pin back.
     */
    internal fun clearScreen() {
        isDragMap = true
        collapseMapMenu()
        requireView().findViewById<ConstraintLayout>(R.id.businfolayout).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.stationinfolayout).visibility = View.GONE
        if (curStationMarkerId != null) {
            val marker = stationMarkers[curStationMarkerId!!]
            marker?.setIcon(BitmapDescriptorFactory.fromBitmap(Util.bitmapFromShape(requireContext(), R.mipmap.ic_stationpin)))
            curStationMarkerId = null
        }
    }

    /**
     * Creates the position pin once and only moves it on later calls; isMove matters only at
     * creation, when it decides whether the camera zooms to the new pin.
     */
    internal fun updateCurrentMarker(isMove: Boolean) {
        if (curLocation != null) {
            if (curMarker == null) {
                val descriptor = BitmapDescriptorFactory.fromBitmap(Util.bitmapFromShape(requireContext(), R.mipmap.ic_curlocpin))
                val latlng = LatLng(curLocation!!.latitude, curLocation!!.longitude)
                val markerOptions = MarkerOptions().position(latlng).icon(descriptor).anchor(0.5F, 0.5F)
                curMarker = googleMap.addMarker(markerOptions)
                if (isMove) moveToCurrentLocation(true)
            }
            else {
                curMarker?.position = LatLng(curLocation!!.latitude, curLocation!!.longitude)
            }
        }
    }

    /**
     * With no fix the camera goes to a fixed fallback point instead; zoom true means level 19,
     * false keeps the current zoom.
     */
    private fun moveToCurrentLocation(zoom: Boolean = false) {
        if (curLocation != null) {
            animateCamera(LatLng(curLocation!!.latitude, curLocation!!.longitude), zoom)
            println("Location: ${curLocation!!.latitude}, ${curLocation!!.longitude}, ${curLocation!!.bearing}")
        }
        else {
            val defaultLocation = LatLng(14.0687826, 100.605667)
            animateCamera(defaultLocation, zoom)
            println("Location: 0, 0, 0")
        }
    }

    /**
     * Does nothing while the fragment is not visible.
     */
    private fun animateCamera(latlng: LatLng, zoom: Boolean = false) {
        if (isVisible) {
            if (!zoom) googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng))
            else googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 19f))
        }
    }

    /**
     * The id is stored as the marker title, which showBusInfo and showStationInfo use to look up
     * their data; the context check drops pins for replies that arrive after detach.
     */
    private fun addMarker(idName: String, type: Int, latlng: LatLng, dir: Float = 0f, resId: Int = R.mipmap.ic_stationpin) {
        if (context != null) {
            val descriptor = BitmapDescriptorFactory.fromBitmap(Util.bitmapFromShape(requireContext(), resId))
            val markerOptions = MarkerOptions().title(idName).position(latlng).icon(descriptor).anchor(0.5F, 0.5F)
            val marker = googleMap.addMarker(markerOptions)
            if (marker != null) {
                marker.rotation = dir
                marker.tag = type
                if (type == 0) {
                    busMarkers[idName] = marker
                }
                else {
                    stationMarkers[idName] = marker
                }
            }
        }
    }

    /**
     * Picks the pin image by line color, keeping green for any other name; updateBusesDisplay
     * empties busMarkers before calling this, so on that path every bus gets a new pin.
     */
    private fun addBusMarker(data: JSONObject) {
        val idname = data.getString("cid")
        val bl_name = data.getString("bl_name").lowercase()

        var resImg = R.mipmap.ic_evpin_green
        when (bl_name) {
            "green" -> resImg = R.mipmap.ic_evpin_green
            "blue" -> resImg = R.mipmap.ic_evpin_blue
            "red" -> resImg = R.mipmap.ic_evpin_red
            "yellow" -> resImg = R.mipmap.ic_evpin_yellow
            "purple" -> resImg = R.mipmap.ic_evpin_purple
        }
        val latlng = LatLng(data.getDouble("lat"), data.getDouble("lon"))
        // The heading is read as an integer and used as the pin's rotation in degrees.
        val dir = data.getInt("dir")
        val marker = busMarkers[idname]
        if (marker != null) {
            marker.position = latlng
            marker.rotation = dir.toFloat()
        }
        else {
            addMarker(idname, 0, latlng, dir.toFloat(), resImg)
        }
    }

    /**
     * Each stop in the reply gets a pin tagged 1 and a record in busstops under its id; repeated
     * ids overwrite the record.
     */
    private fun getBusStops() {
        ApiHandler.shared.busStops(object : ApiHandler.ApiHandlerListener {
            override fun onSuccess(name: ApiHandler.Name, json: JSONObject) {
                // A reply with success false leaves the map without stations and shows nothing to
                // the user; a failed request shows the connection alert.
                if (json.getBoolean("success")) {
                    val data = json.getJSONArray("data")
                    data.let { array ->
                        for (i in 0 until array.length()) {
                            val busstop = array.getJSONObject(i)
                            val stopId = busstop.getString("id")
                            val location = busstop.getJSONObject("location")
                            val latlng = LatLng(location.getDouble("latitude"), location.getDouble("longitude"))
                            addMarker(stopId, 1, latlng)
                            busstops[stopId] = busstop
                        }
                    }
                }
            }
            override fun onFailure(name: ApiHandler.Name, url: String, params: JSONObject?, e: VolleyError) {
                activity?.let { Constant.alertConnectionFail(it) }
            }
        })
    }

    /**
     * Appends each server line after the "all" row with "checked" true, so all lines start
     * visible.
     */
    private fun getBusLines() {
        ApiHandler.shared.busLines(object : ApiHandler.ApiHandlerListener {
            override fun onSuccess(name: ApiHandler.Name, json: JSONObject) {
                if (json.getBoolean("success")) {
                    val data = json.getJSONArray("data")
                    data.let { array ->
                        for (i in 0 until array.length()) {
                            val busline = array.getJSONObject(i)
                            busline.put("checked", true)
                            buslines.put(busline)
                        }
                        // A view made after this reply reads the lines when its list is made.
                        view?.findViewById<RecyclerView>(R.id.buslinerecycler)?.adapter?.notifyDataSetChanged()
                    }
                }
            }
            override fun onFailure(name: ApiHandler.Name, url: String, params: JSONObject?, e: VolleyError) {
                activity?.let { Constant.alertConnectionFail(it) }
            }
        })
    }

    /**
     * Registers under the "home" key; only type 4 changes state, the other types are logged.
     */
    private fun getBuses() {
        val mainActivity = requireActivity() as MainActivity
        mainActivity.addSocketIOUpdated("home") { type, content ->
            // type >> 0 = disconnect, 1 = connect, 2 = listening, 3 = no listening, 4 = result, 5 = error
            when (type) {
                0 -> println("SocketIO: disconnected")
                1 -> println("SocketIO: connected")
                2 -> println("SocketIO: onListening")
                3 -> println("SocketIO: offListening")
                4 -> {
                    println("SocketIO: Bus data ...")
                    // Types 4 and 5 require content; a null there throws.
                    val data = content!!
                    val listKeys = data.keys()
                    // Each value of the payload is one bus, stored under its own "cid" rather than
                    // the payload key.
                    while (listKeys.hasNext()) {
                        val busData = data.getJSONObject(listKeys.next())
                        val busName = busData.getString("cid")
                        busios[busName] = busData
                    }
                    // Redraws every bus pin after each batch so moved, new and filtered buses all
                    // show at once.
                    updateBusesDisplay()
                }
                5 -> println("SocketIO: Error >> ${content!!.getString("error")}")
            }
        }
    }

    /**
     * Fills the bus label at once but shows the panel only when the arrival reply succeeds.
     */
    private fun showBusInfo(marker: Marker) {
        val markerId = marker.title ?: return
        val busData = busios[markerId] ?: return

        println("Bus: $busData")

        val bus_name = busData.getString("bus_name")
        val bl_name = busData.getString("bl_name")
        Util.setBusTextView(requireContext(), requireView().findViewById<TextView>(R.id.evtypetxt), bus_name, bl_name.lowercase())

        ApiHandler.shared.busArrive(markerId, object : ApiHandler.ApiHandlerListener {
            override fun onSuccess(name: ApiHandler.Name, json: JSONObject) {
                // Nothing is shown when the view is gone because the screen was left before this
                // reply.
                if (json.getBoolean("success") && view != null) {
                    val data = json.getJSONObject("data")
                    val stop_name = data.getJSONObject("stop_name").getString("th")
                    val time = data.getDouble("time")

                    requireView().findViewById<TextView>(R.id.stationtxt).text = stop_name
                    // Under one minute reads as at the station; otherwise minutes are rounded,
                    // e.g. 3.6 becomes 4.
                    if (time < 1) {
                        requireView().findViewById<TextView>(R.id.timetxt).text = getString(R.string.near_station)
                    }
                    else {
                        val timef = getString(R.string.minute_)
                        requireView().findViewById<TextView>(R.id.timetxt).text = String.format(timef, time.roundToInt())
                    }
                    // Kept for the route shortcut, which opens the line of the last shown bus.
                    curBuslineMarkerId = busData.getString("bl_id")
                    requireView().findViewById<ConstraintLayout>(R.id.businfolayout).visibility = View.VISIBLE
                }
            }
            override fun onFailure(name: ApiHandler.Name, url: String, params: JSONObject?, e: VolleyError) {
                // A fragment detached before this reply has no screen to show the alert on.
                activity?.let { Constant.alertConnectionFail(it) }
            }
        }, requireActivity())
    }

    /**
     * Fills the name and distance at once, then asks the API for the lines and next buses and
     * shows the panel only when that reply succeeds.
     */
    private fun showStationInfo(marker: Marker) {
        val markerId = marker.title ?: return
        val stationData = busstops[markerId] ?: return

        val name = stationData.getJSONObject("name").getString("th")
        val location = stationData.getJSONObject("location")

        requireView().findViewById<TextView>(R.id.stationnametxt).text = name
        if (curLocation != null) {
            val myLatLng = LatLng(curLocation!!.latitude, curLocation!!.longitude)
            val stationLatLng = LatLng(location.getDouble("latitude"), location.getDouble("longitude"))
            // Distances above 999 use the kilometre format with the value divided by 1000; 999 and
            // below stay in metres.
            val meter = Util.measureMeter(myLatLng, stationLatLng)
            if (meter > 999) {
                val formatStr = getString(R.string.kmeter_)
                requireView().findViewById<TextView>(R.id.distancetxt).text = String.format(formatStr, meter / 1000)
            } else {
                val formatStr = getString(R.string.meter_)
                requireView().findViewById<TextView>(R.id.distancetxt).text = String.format(formatStr, meter)
            }
        }
        else {
            // With no fix the distance field is blanked rather than left showing the previous
            // stop's value.
            requireView().findViewById<TextView>(R.id.distancetxt).text = ""
        }

        ApiHandler.shared.stationInfo(markerId, object : ApiHandler.ApiHandlerListener {
            override fun onSuccess(name: ApiHandler.Name, json: JSONObject) {
                if (json.getBoolean("success") && view != null) {
                    val data = json.getJSONObject("data")

                    // All Buslines passing this bus stop
                    businstops = data.getJSONArray("bus_lines")
                    // Replacing businstops and notifying redraws the list of lines for this stop;
                    // the label above it hides when there are none.
                    requireView().findViewById<RecyclerView>(R.id.busrecycler).adapter?.notifyDataSetChanged()
                    requireView().findViewById<TextView>(R.id.bustxt).visibility = if (businstops.length() > 0) View.VISIBLE else View.GONE

                    // Buses passing the bus stop
                    val buses = data.getJSONArray("buses")
                    // will show only 3 buses
                    if (buses.length() > 0) {
                        // Up to three arrivals fill fixed rows; each row is shown when the reply
                        // has that many buses and hidden otherwise, so a reply with two buses
                        // hides row three.
                        val bus = buses.getJSONObject(0)
                        Util.setBusTextView(requireContext(), requireView().findViewById<TextView>(R.id.busarr1txt), bus.getString("bus_line_name"), bus.getString("bl_name"))
                        requireView().findViewById<TextView>(R.id.busarrname1txt).text = bus.getString("bus_line_color_name")
                        val time = bus.getDouble("time_in_minute")
                        if (time < 1) {
                            requireView().findViewById<TextView>(R.id.arrtime1txt).text = getString(R.string.near_station)
                        }
                        else {
                            val timef = getString(R.string.arrive_in_)
                            requireView().findViewById<TextView>(R.id.arrtime1txt).text = String.format(timef, time.roundToInt())
                        }
                        requireView().findViewById<TextView>(R.id.busarr1txt).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.busarrname1txt).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.arrtime1txt).visibility = View.VISIBLE
                    }
                    else {
                        requireView().findViewById<TextView>(R.id.busarr1txt).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.busarrname1txt).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.arrtime1txt).visibility = View.GONE
                    }
                    if (buses.length() > 1) {
                        val bus = buses.getJSONObject(1)
                        Util.setBusTextView(requireContext(), requireView().findViewById<TextView>(R.id.busarr2txt), bus.getString("bus_line_name"), bus.getString("bl_name"))
                        requireView().findViewById<TextView>(R.id.busarrname2txt).text = bus.getString("bus_line_color_name")
                        val time = bus.getDouble("time_in_minute")
                        if (time < 1) {
                            requireView().findViewById<TextView>(R.id.arrtime2txt).text = getString(R.string.near_station)
                        }
                        else {
                            val timef = getString(R.string.arrive_in_)
                            requireView().findViewById<TextView>(R.id.arrtime2txt).text = String.format(timef, time.roundToInt())
                        }
                        requireView().findViewById<TextView>(R.id.busarr2txt).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.busarrname2txt).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.arrtime2txt).visibility = View.VISIBLE
                    }
                    else {
                        requireView().findViewById<TextView>(R.id.busarr2txt).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.busarrname2txt).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.arrtime2txt).visibility = View.GONE
                    }
                    if (buses.length() > 2) {
                        val bus = buses.getJSONObject(2)
                        Util.setBusTextView(requireContext(), requireView().findViewById<TextView>(R.id.busarr3txt), bus.getString("bus_line_name"), bus.getString("bl_name"))
                        requireView().findViewById<TextView>(R.id.busarrname3txt).text = bus.getString("bus_line_color_name")
                        val time = bus.getDouble("time_in_minute")
                        if (time < 1) {
                            requireView().findViewById<TextView>(R.id.arrtime3txt).text = getString(R.string.near_station)
                        }
                        else {
                            val timef = getString(R.string.arrive_in_)
                            requireView().findViewById<TextView>(R.id.arrtime3txt).text = String.format(timef, time.roundToInt())
                        }
                        requireView().findViewById<TextView>(R.id.busarr3txt).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.busarrname3txt).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.arrtime3txt).visibility = View.VISIBLE
                    }
                    else {
                        requireView().findViewById<TextView>(R.id.busarr3txt).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.busarrname3txt).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.arrtime3txt).visibility = View.GONE
                    }

                    // The divider appears only when both the line list and the arrival rows have
                    // content.
                    requireView().findViewById<View>(R.id.line2).visibility = if (businstops.length() > 0 && buses.length() > 0) View.VISIBLE else View.GONE

                    // Highlights the tapped stop; clearScreen swaps this icon back using
                    // curStationMarkerId.
                    val descriptor = BitmapDescriptorFactory.fromBitmap(Util.bitmapFromShape(requireContext(), R.mipmap.ic_station2pin))
                    marker.setIcon(descriptor)
                    curStationMarkerId = markerId
                    requireView().findViewById<ConstraintLayout>(R.id.stationinfolayout).visibility = View.VISIBLE
                }
            }
            override fun onFailure(name: ApiHandler.Name, url: String, params: JSONObject?, e: VolleyError) {
                // A fragment detached before this reply has no screen to show the alert on.
                activity?.let { Constant.alertConnectionFail(it) }
            }
        }, requireActivity())
    }

    /**
     * Removes every bus pin and redraws only buses whose line is checked, using the full busios
     * map each time.
     */
    private fun updateBusesDisplay() {
        // Bus
        for (entry in busMarkers) {
            entry.value.remove()
        }
        busMarkers.clear()

        // Busline
        val buslineIndex = HashMap<Int, Boolean>()
        // Starts at 1 to skip the "all" row, whose id -1 is not a real line.
        for (i in 1 until buslines.length()) {
            val item = buslines.getJSONObject(i)
            buslineIndex[item.getInt("id")] = item.getBoolean("checked")
        }

        // Bus display according to search condition
        for (bus in busios) {
            val busline = buslineIndex[bus.value.getInt("bl_id")] ?: false
            if (busline) {
                addBusMarker(bus.value)
            }
        }
    }

    /**
     * Lists the lines that serve the open stop, reading businstops at bind time.
     */
    inner class BusAdapter : RecyclerView.Adapter<BusAdapter.BusHolder>() {
        inner class BusHolder(view: View) : RecyclerView.ViewHolder(view) {
            val bustxt: TextView = view.findViewById(R.id.busitem)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BusHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bus2, parent, false)
            return BusHolder(view)
        }
        override fun onBindViewHolder(holder: BusHolder, position: Int) {
            // A record missing a field logs and leaves that row's previous text instead of
            // crashing the list.
            try {
                val busItem = businstops.getJSONObject(position)
                Util.setBusTextView(requireContext(), holder.bustxt, busItem.getString("bus_line_name"), busItem.getString("name"))
            }
            catch (e: Exception) {
                println("Route List: Error ${e.message}")
            }
        }
        override fun getItemCount() = businstops.length()
    }

    /**
     * Filter list over buslines where row 0 toggles every line and the other rows toggle one line
     * each.
     */
    inner class BusLineAdapter : RecyclerView.Adapter<BusLineAdapter.BusLineHolder>() {
        inner class BusLineHolder(view: View) : RecyclerView.ViewHolder(view) {
            val buslinecb: CheckBox = view.findViewById(R.id.buslinecb)

            init {
                view.setOnClickListener {
                    // Clicks during layout changes can have no position; they are ignored.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        val busline = buslines.getJSONObject(adapterPosition)
                        val isChecked = busline.getBoolean("checked")
                        val isCheckedNew = !isChecked
                        busline.put("checked", isCheckedNew)

                        // Toggling "all" sets every line to the same state and redraws the whole
                        // list.
                        if (adapterPosition == 0) {
                            for (i in 1 until buslines.length()) {
                                buslines.getJSONObject(i).put("checked", isCheckedNew)
                            }
                            notifyDataSetChanged()
                        }
                        else {
                            // Checking a line that completes the set also checks "all"; unchecking
                            // any line always unchecks "all".
                            if (!isChecked) {
                                // all lines checked -> check first
                                var allChecked = true
                                for (i in 1 until buslines.length()) {
                                    if (!buslines.getJSONObject(i).getBoolean("checked")) {
                                        allChecked = false
                                        break
                                    }
                                }
                                if (allChecked) {
                                    buslines.getJSONObject(0).put("checked", true)
                                    this@BusLineAdapter.notifyItemChanged(0)
                                }
                            }
                            else {
                                // a line unchecked -> uncheck first
                                buslines.getJSONObject(0).put("checked", false)
                                this@BusLineAdapter.notifyItemChanged(0)
                            }
                        }
                        // Runs after every toggle so the map matches the filter at once.
                        updateBusesDisplay()
                    }
                }
            }
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BusLineHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_busline, parent, false)
            return BusLineHolder(view)
        }
        override fun onBindViewHolder(holder: BusLineHolder, position: Int) {
            try {
                val busLineItem = buslines.getJSONObject(position)
                // Row 0 shows only its label; line rows show name and color name.
                if (position == 0) {
                    holder.buslinecb.text = busLineItem.getString("bus_line_color_name")
                }
                else {
                    holder.buslinecb.text = busLineItem.getString("bus_line_name") + " - " + busLineItem.getString("bus_line_color_name")
                }
                holder.buslinecb.isChecked = busLineItem.getBoolean("checked")
            }
            catch (e: Exception) {
                println("BusLine List: Error ${e.message}")
            }
        }
        /**
         * Counts the "all" row, so the list has one more row than lines loaded.
         */
        override fun getItemCount() = buslines.length()
    }
}
