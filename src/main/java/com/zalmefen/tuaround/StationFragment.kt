/*
 * Shows one bus stop: its id comes from the "id" argument, the layout holds a list of the stop's
 * bus lines, and a request for that stop then fills in the stop name, the lines and the nearby
 * places. A successful reply replaces the busLines array that the inner adapter reads for its
 * count and rows. The adapter is then told that its whole data set changed. Tapping a row's route
 * text opens a route screen for that line's id through the main activity.
 */
package com.zalmefen.tuaround

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.VolleyError
import com.zalmefen.tuaround.data.ApiHandler
import com.zalmefen.tuaround.data.Util

import org.json.JSONArray
import org.json.JSONObject

class StationFragment : Fragment() {

    /**
     * Starts empty, so the list shows no rows until a reply arrives. Each successful reply
     * replaces the array rather than adding to it.
     */
    private var busLines = JSONArray()
    /**
     * Stays empty if no "id" argument was given, and is then sent to the request as it is.
     */
    private var stopId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString("id")?.let { stopId = it }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast throws ClassCastException under any other host activity. The toolbar title and
        // up arrow belong to that activity, not to this fragment's view.
        val mainActivity = requireActivity() as MainActivity
        mainActivity.findViewById<TextView>(R.id.toolbar_title).setText(R.string.station_info)
        val actionBar = mainActivity.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val view = inflater.inflate(R.layout.fragment_station, container, false)
        val busrecycler = view.findViewById<RecyclerView>(R.id.busrecycler)
        // The adapter is attached before any data arrives; with busLines empty it reports zero
        // items.
        busrecycler.adapter = BusAdapter()

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onCreateView, so the recycler and its adapter already exist when the reply
        // comes back.
        ApiHandler.shared.busStopInfo(stopId, object: ApiHandler.ApiHandlerListener {
            override fun onSuccess(name: ApiHandler.Name, json: JSONObject) {
                // When success is false nothing is shown, nor when the view is gone because the
                // screen was left before this reply. A missing key throws JSONException from the
                // get calls.
                if (json.getBoolean("success") && view != null) {
                    val data = json.getJSONObject("data")
                    val stationName = data.getJSONObject("name").getString("th")
                    busLines = data.getJSONArray("bus_lines")

                    val busLinesRecyclerView = view!!.findViewById<RecyclerView>(R.id.busrecycler)
                    // The refresh comes after busLines is swapped, so the adapter reads the new
                    // count; a reply with three lines gives three rows.
                    busLinesRecyclerView.adapter?.notifyDataSetChanged()

                    val nearPlacesBuilder = StringBuilder()
                    val near_places = data.getJSONArray("near_places")
                    // Each place name is followed by CR LF, so two places give "A\r\nB\r\n" with a
                    // trailing break. An empty array leaves the text blank.
                    for (i in 0 until near_places.length()) {
                        val near_place = near_places.getJSONObject(i)
                        nearPlacesBuilder.append(near_place.getJSONObject("name").getString("th"))
                        nearPlacesBuilder.append("\r\n")
                    }
                    view!!.findViewById<TextView>(R.id.stationtxt).setText(stationName)
                    view!!.findViewById<TextView>(R.id.neartxt).setText(nearPlacesBuilder.toString())
                }
            }

            override fun onFailure(name: ApiHandler.Name, url: String, params: JSONObject?, e: VolleyError) {
                // A fragment detached before this reply has no screen to show the alert on.
                activity?.let { Constant.alertConnectionFail(it) }
            }
        }, requireActivity())
    }

    /**
     * Inner, so every count and bind call reads the fragment's current busLines rather than a
     * copy.
     */
    inner class BusAdapter : RecyclerView.Adapter<BusAdapter.BusHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BusHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bus, parent, false)
            return BusHolder(view)
        }

        override fun getItemCount(): Int {
            return busLines.length()
        }

        /**
         * The position indexes busLines directly. A row whose object lacks any of the three keys
         * only prints the error and may keep text from an earlier row.
         */
        override fun onBindViewHolder(holder: BusHolder, position: Int) {
            try{
                val bus = busLines.getJSONObject(position)
                val busLineName = bus.getString("bus_line_name")
                val name = bus.getString("name")
                Util.setBusTextView(requireContext(), holder.bustxt, busLineName, name)
                holder.busnametxt.text = bus.getString("bus_line_color_name")
            }catch (e: Exception) {
                println("Route List: Error ${e.message}")
            }
        }

        /**
         * Inner as well, so the click handler can reach busLines and the fragment's activity.
         */
        inner class BusHolder(view: View) : RecyclerView.ViewHolder(view) {
            val bustxt : TextView = view.findViewById(R.id.bustxt)
            val busnametxt : TextView = view.findViewById(R.id.busnametxt)
            private val routetxt : TextView = view.findViewById(R.id.routetxt)
            init {
                routetxt.setOnClickListener {
                    // While a row is being removed or not yet laid out, adapterPosition is
                    // NO_POSITION; the check stops a lookup at -1.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        // The line is read at click time, so after a refresh the click gives the
                        // current line's id. A missing "id" key throws JSONException here.
                        val bus = busLines.getJSONObject(adapterPosition)
                        val bundle = Bundle()
                        bundle.putString("id", bus.getString("id"))
                        val routeFragment = RouteFragment().apply {
                            arguments = bundle
                        }
                        (requireActivity() as MainActivity).pushFragment(routeFragment, "route")
                    }
                }
            }
        }
    }

}
