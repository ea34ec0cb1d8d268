/*
 * Holds navigation state as mutable companion fields shared across the app.
 * isNearStationIndexChanged finds the bus stop nearest to a bus position and records it in
 * navNearStationIndex when the bus is within 10 units. It returns true only when that recorded
 * index changes.
 */
package com.zalmefen.tuaround.data

import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.json.JSONObject

class NavigationHandler {

    companion object {
        var isNavigate: Boolean = false
        var poiId: String = ""
        var poiData: JSONArray = JSONArray()
        var navData: JSONObject = JSONObject()
        var navBus: JSONArray = JSONArray()
        var navBusIo: JSONObject = JSONObject()
        /**
         * -99 can never equal a real index or the -1 returned by an empty stop list, so the first
         * close stop always counts as a change.
         */
        var navNearStationIndex: Int = -99
        var fromSearch: Boolean = true

        fun isNearStationIndexChanged(busstops: JSONArray, bus: JSONObject): Boolean {
            // first set
            var isChanged = false
            val busstopLength = busstops.length()
            var stationIndex = -1
            var stationDistance = Int.MAX_VALUE
            // find station
            for (i in 0 until busstopLength) {
                val busstop = busstops.getJSONObject(i)
                val busLatLng = LatLng(bus.getDouble("lat"), bus.getDouble("lon"))
                val busstopLocation = busstop.getJSONObject("location")
                val busstopLatLng = LatLng(busstopLocation.getDouble("latitude"), busstopLocation.getDouble("longitude"))
                val distance = Util.measureMeter(busLatLng, busstopLatLng)
                // A strict comparison keeps the first stop on ties, so two stops at an equal
                // distance resolve to the lower index.
                if (distance < stationDistance) {
                    stationIndex = i
                    stationDistance = distance
                }
            }
            println("Update Nav: Near Station >> stationIndex: $stationIndex, Distance: $stationDistance")
            // set when very near distance
            if (stationDistance <= 10 && navNearStationIndex != stationIndex) {
                navNearStationIndex = stationIndex
                isChanged = true
            }
            return isChanged
        }
    }
}
