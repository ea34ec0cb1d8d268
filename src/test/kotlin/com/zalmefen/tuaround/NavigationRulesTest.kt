/*
 * Plain JUnit tests, run without the Robolectric runner, of NavigationHandler's near-stop check
 * and Util's distance in metres. Stops are JSON objects with a nested location, and buses carry
 * lat and lon. All of them sit on longitude 100.6, so only latitude differs. navNearStationIndex
 * is shared state that the check updates, so each test resets it to -99 first.
 */
package com.zalmefen.tuaround

import com.google.android.gms.maps.model.LatLng
import com.zalmefen.tuaround.data.NavigationHandler
import com.zalmefen.tuaround.data.Util
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that navigation rests on: when a bus counts as at a stop, and how far apart two points are. */
class NavigationRulesTest {
    private fun stop(latitude: Double) = JSONObject().put("location", JSONObject().put("latitude", latitude).put("longitude", 100.6))
    private fun bus(latitude: Double) = JSONObject().put("lat", latitude).put("lon", 100.6)
    /**
     * Three stops placed 0.001° of latitude apart, which is about 111 m.
     */
    private val stops = JSONArray().put(stop(14.070)).put(stop(14.071)).put(stop(14.072))

    @Test
    fun aBusIsAtAStopWithin10MetresAndOnlyAChangeCounts() {
        NavigationHandler.navNearStationIndex = -99
        // 0.0001° of latitude is about 11.1 m, beyond 10 m, so no stop counts and the index stays
        // -99. An offset of 0.00008° is about 8.9 m, which is within 10 m, so index 1 is set.
        assertFalse("11 m short of the stop", NavigationHandler.isNearStationIndexChanged(stops, bus(14.071 - 0.0001)))
        assertEquals(-99, NavigationHandler.navNearStationIndex)
        assertTrue(NavigationHandler.isNearStationIndexChanged(stops, bus(14.071 + 0.00008)))
        assertEquals(1, NavigationHandler.navNearStationIndex)
        // Being at the stop already recorded returns false; only a change returns true.
        assertFalse("the same stop again", NavigationHandler.isNearStationIndexChanged(stops, bus(14.071)))
        assertTrue(NavigationHandler.isNearStationIndexChanged(stops, bus(14.072)))
        assertEquals(2, NavigationHandler.navNearStationIndex)
    }

    @Test
    fun theFirstOfEquallyNearStopsCountsAndNoStopsNeverDo() {
        NavigationHandler.navNearStationIndex = -99
        // With two stops at the same spot the first one, index 0, is taken. An empty list returns
        // false and keeps the index unchanged.
        assertTrue(NavigationHandler.isNearStationIndexChanged(JSONArray().put(stop(14.07)).put(stop(14.07)), bus(14.07)))
        assertEquals(0, NavigationHandler.navNearStationIndex)
        assertFalse(NavigationHandler.isNearStationIndexChanged(JSONArray(), bus(14.07)))
        assertEquals(0, NavigationHandler.navNearStationIndex)
    }

    @Test
    fun metresAreTruncatedGreatCircleDistance() {
        // 0.001° of latitude is about 111.19 m, which is truncated to 111.
        assertEquals(111, Util.measureMeter(LatLng(14.070, 100.6), LatLng(14.071, 100.6)))
    }
}
