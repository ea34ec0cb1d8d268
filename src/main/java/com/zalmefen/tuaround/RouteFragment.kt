/*
 * Shows one bus route on a map with a list of its stops. The route id comes from the arguments.
 * Once the map is ready, the user's location pin is placed and the route is requested from
 * ApiHandler. A successful reply fills the bus label, adds one pin per stop, draws the path and
 * fits the camera to it. The stop list reads the same busstops array that the reply replaces.
 * Tapping a pin or a row goes through clickStation, which stores the selected id, recolours every
 * pin and rebinds the list so the matching row is highlighted.
 */
package com.zalmefen.tuaround

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.zalmefen.tuaround.data.ApiHandler
import com.zalmefen.tuaround.data.Util
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume

class RouteFragment : Fragment() {
    private lateinit var googleMap: GoogleMap
    /**
     * Stays empty when the arguments carry no "id", and getRoute sends whatever value is here.
     */
    private var routeId = ""
    /**
     * Starts empty, so the list shows no rows until a reply arrives. Index i in this array is both
     * the list row and the snippet on the stop's pin.
     */
    private var busstops = JSONArray()
    private var busroutes = JSONArray()
    private var isFirst = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getString("id")?.let {
                routeId = it
            }
        }
    }

    /**
     * The "route" location listener is removed only here, not in onDestroyView, so one
     * registration survives across rebuilt views until the fragment itself goes.
     */
    override fun onDestroy() {
        super.onDestroy()
        println("onDestroy")
        (requireActivity() as MainActivity).removeCurrentLocationUpdated("route")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The next view brings a new map, without this one's pins, line and marker click handler.
        isFirst = true
        curMarker = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        (requireActivity() as MainActivity).findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.route_info)
        (requireActivity() as MainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val view = inflater.inflate(R.layout.fragment_route, container, false)
        //recycler
        view.findViewById<RecyclerView>(R.id.routerecycler).adapter = RouteAdapter()
        //map
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapview) as SupportMapFragment
        // Suspends until getMapAsync hands over the map. googleMap is assigned before the
        // listener, the click handler and getRoute are set up, so their uses of the lateinit field
        // come after it is set.
        lifecycle.coroutineScope.launchWhenCreated {
            googleMap = suspendCancellableCoroutine { cont ->
                mapFragment.getMapAsync {
                    cont.resume(it)
                }
            }
            // isFirst turns false once a view's map is ready and true again when that view is
            // destroyed, so each new view's map gets the user's pin, the marker click handler and
            // the route. The location listener is kept by its key, so registering it again
            // replaces it.
            if (isFirst) {
                (requireActivity() as MainActivity).let {
                    it.addCurrentLocationUpdated("route") { location ->
                        updateCurrentMarker(location)
                    }
                    // getCurrentLocation may return null; updateCurrentMarker ignores null, so the
                    // pin then waits for the first location update.
                    updateCurrentMarker(it.getCurrentLocation())
                }

                // Returning true consumes the tap, so the map's default camera move and info
                // window do not happen for any pin.
                googleMap.setOnMarkerClickListener { marker ->
                    println("OnMarkerClick")
                    // Only stop pins are in stations, keyed by their tag. The user's pin has no
                    // tag, so tapping it only logs.
                    if (stations[marker.tag] != null) {
                        clickStation(marker.tag as String)
                    }
                    true
                }
                //load data
                getRoute()
                isFirst = false
            }
        }

        return view
    }

    private var selectedStationId: String? = null
    private var curMarker: Marker? = null
    /**
     * Creates the pin on the first non-null location, with the anchor at the icon's centre so the
     * icon sits centred on the coordinate. Later locations only move it. If addMarker returns
     * null, curMarker stays null and the next location tries again.
     */
    fun updateCurrentMarker(curLocation: Location?) {
        curLocation?.let {
            if (curMarker == null) {
                BitmapDescriptorFactory.fromBitmap(Util.bitmapFromShape(requireContext(), R.mipmap.ic_curlocpin2)).let {
                    curMarker = googleMap.addMarker(MarkerOptions()
                            .position(LatLng(curLocation.latitude, curLocation.longitude))
                            .icon(it).anchor(0.5f, 0.5f))
                }
            } else {
                curMarker?.position = LatLng(curLocation.latitude, curLocation.longitude)
            }
        }
    }

    private fun getRoute() {
        ApiHandler.shared.busRoute(routeId, object : ApiHandler.ApiHandlerListener {
            override fun onSuccess(name: ApiHandler.Name, json: JSONObject) {
                // When success is false, nothing is drawn and no alert is shown. Nor is anything
                // drawn when the view is gone because the screen was left before this reply; the
                // next view requests the route again.
                if (json.getBoolean("success") && view != null) {
                    val data = json.getJSONObject("data")
                    val busname = data.getString("bus_line_name")
                    val busnamecolor = data.getString("name")
                    Util.setBusTextView(
                        requireContext(),
                        requireView().findViewById(R.id.bustxt),
                        busname,
                        busnamecolor
                    )
                    requireView().findViewById<TextView>(R.id.busnametxt).text = data.getString("bus_line_color_name")

                    // Both arrays are replaced before any pin is added or the adapter is notified,
                    // so rows and pins index the same stops.
                    busstops = data.getJSONArray("stops")
                    busroutes = data.getJSONArray("routes")
                    for (i in 0 until busstops.length()) {
                        val stop = busstops.getJSONObject(i)
                        val stationid = stop.getString("id")
                        val loc = stop.getJSONObject("location")
                        val latlng = LatLng(loc.getDouble("latitude"), loc.getDouble("longitude"))
                        // Passing i stores the row index in the pin's snippet. For example, the
                        // third stop gets "2", which clickStation later scrolls to.
                        addStationMarker(stationid, latlng, i)
                    }
                    requireView().findViewById<RecyclerView>(R.id.routerecycler).adapter?.notifyDataSetChanged()

                    //route
                    val line = PolylineOptions().color(ContextCompat.getColor(requireContext(), R.color.blue))
                    val latlngBoundBuilder = LatLngBounds.Builder()
                    // Each routes entry is a [latitude, longitude] pair. Each point is added to
                    // both the line and the bounds, so the camera fits exactly the drawn path.
                    for (i in 0 until busroutes.length()) {
                        val point = busroutes.getJSONArray(i)
                        val latlng = LatLng(point.getDouble(0), point.getDouble(1))
                        latlngBoundBuilder.include(latlng)
                        line.add(latlng)
                    }
                    googleMap.addPolyline(line)
                    // The padding is 24dp converted to pixels. On a screen with density 2.0 this
                    // gives 48 px.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latlngBoundBuilder.build(),
                            (24f * requireContext().resources.displayMetrics.density).toInt()))
                }
            }

            override fun onFailure(name: ApiHandler.Name, url: String, params: JSONObject?, e: VolleyError) {
                // A fragment detached before this reply has no screen to show the alert on.
                activity?.let { Constant.alertConnectionFail(it) }
            }
        }, requireActivity())
    }

    private val stations = HashMap<String, Marker>()
    /**
     * The tag lets the click listener map a pin back to its stop id. A repeated id overwrites the
     * earlier entry in stations, so only the last pin with that id is recoloured on selection.
     */
    private fun addStationMarker(stationId: String, latlng: LatLng, position: Int) {
        BitmapDescriptorFactory.fromBitmap(Util.bitmapFromShape(requireContext(), R.mipmap.ic_stationpin)).let {
            googleMap.addMarker(MarkerOptions()
                    .position(latlng)
                    .icon(it).anchor(0.5f, 0.5f))?.also {
                it.tag = stationId
                it.snippet = position.toString()
                stations[stationId] = it
            }
        }
    }

    /**
     * Called from both pin taps and row taps. Rebinding the list lets onBindViewHolder compare
     * each row with the new selectedStationId.
     */
    private fun clickStation(stationId: String?) {
        selectedStationId = stationId
        requireView().findViewById<RecyclerView>(R.id.routerecycler).adapter?.notifyDataSetChanged()

        // Every pin in stations gets a fresh icon: the selected pin is highlighted and all others
        // are reset. This clears the previous selection without having to track which pin it was.
        stations.forEach { (id, marker) ->
            if (stationId == id) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(Util.bitmapFromShape(requireContext(), R.mipmap.ic_stationpin2)))
                //scroll
                marker.snippet?.also {
                    // The snippet holds the stop's index in busstops, which is the same as its
                    // list row.
                    requireView().findViewById<RecyclerView>(R.id.routerecycler).layoutManager?.scrollToPosition(it.toInt())
                }
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(Util.bitmapFromShape(requireContext(), R.mipmap.ic_stationpin)))
            }
        }
    }

    //main adapter
    inner class RouteAdapter : RecyclerView.Adapter<RouteAdapter.RouteHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteHolder {
            return RouteHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_route, parent, false))
        }

        /**
         * A row is highlighted when its stop id equals selectedStationId. If a stop lacks name.th
         * or id, the error is printed and the recycled row keeps what it last showed.
         */
        override fun onBindViewHolder(holder: RouteHolder, position: Int) {
            try {
                val station = busstops.getJSONObject(position)
                holder.stationtxt.text = station.getJSONObject("name").getString("th")

                if (selectedStationId != null && station.getString("id") == selectedStationId) {
                    holder.stationimg.setImageResource(R.mipmap.ic_station2)
                    holder.route.setBackgroundResource(R.drawable.shape_route2)
                } else {
                    holder.stationimg.setImageResource(R.mipmap.ic_station)
                    holder.route.setBackgroundResource(R.drawable.shape_route1)
                }

                // Hiding line1 on the first row and line2 on the last makes the connecting line
                // start and end at stops. With a single stop, both are hidden.
                holder.line1.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
                holder.line2.visibility = if (position == busstops.length() - 1) View.INVISIBLE else View.VISIBLE

            } catch (e: Exception) {
                println("Route List: Error " + e.message)
            }
        }

        /**
         * The count follows busstops, so replacing the array and calling notifyDataSetChanged is
         * enough to refresh the list.
         */
        override fun getItemCount(): Int {
            return busstops.length()
        }

        inner class RouteHolder(view: View) : RecyclerView.ViewHolder(view) {
            val route: View = view.findViewById(R.id.route)
            val line1: View = view.findViewById(R.id.line1)
            val line2: View = view.findViewById(R.id.line2)
            val stationimg: ImageView = view.findViewById(R.id.stationimg)
            val stationtxt: TextView = view.findViewById(R.id.stationtxt)
            private val infotxt: TextView = view.findViewById(R.id.infotxt)

            init {
                view.setOnClickListener {
                    // adapterPosition is NO_POSITION while a row is being removed or rebound. The
                    // check keeps -1 from being used as an index into busstops.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        clickStation(busstops.getJSONObject(adapterPosition).getString("id"))
                    }
                }

                infotxt.setOnClickListener {
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        (requireActivity() as MainActivity).pushFragment(StationFragment().also {
                            it.arguments = Bundle().apply {
                                putString("id", busstops.getJSONObject(adapterPosition).getString("id"))
                            }
                        }, "station")
                    }
                }
            }
        }
    }
}
