/*
 * Tests the route and station screens that are reached from home map pins, against the stub server
 * started before each test. On the route map, station pins have empty titles, and the highlighted
 * stop is found as the one pin with the widest icon. The tests check that selecting a stop in
 * either the list or the map highlights it in both, and that a recreated view pins its stops
 * again. They also check that the station screen lists places and lines and opens a line's route,
 * and that late or failed replies after leaving raise nothing.
 */
package com.zalmefen.tuaround

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RouteStationTest {
    @Before
    fun startServer() = StubServer.start()

    /**
     * Names of the stop rows currently laid out in the list.
     */
    private fun stopNames(list: RecyclerView) = list.rows().map { it.findViewById<TextView>(R.id.stationtxt).text.toString() }
    private fun stationPins(route: RouteFragment) = markers(route).filter { it.title().isEmpty() }
    /**
     * Returns the index of the single pin whose icon is widest. It returns -1 when there are no
     * pins or when the widest width is shared. Example: widths 30, 30, 45, 30, 30 give 2, and five
     * equal widths give -1.
     */
    private fun highlighted(route: RouteFragment): Int {
        val sizes = stationPins(route).map { it.compoundDrawables[1].intrinsicWidth }
        return sizes.indexOfFirst { it == sizes.maxOrNull() && sizes.count { s -> s == it } == 1 }
    }

    /** Taps the home map's pin titled [pin], then the link in the info panel that it opens (its requests held with [hold]). */
    private fun openFromHomePin(main: MainActivity, pin: String, panel: Int, link: Int, hold: Boolean = false) {
        val home = main.supportFragmentManager.findFragmentByTag("home") as HomeFragment
        waitUntil("the pin $pin") { markers(home).any { it.title() == pin } }
        markers(home).first { it.title() == pin }.performClick()
        waitUntil("the info panel") { main.view<View>(panel).visibility == View.VISIBLE }
        // Holding just before the link tap means only the requests of the opened screen are held.
        if (hold) holdRequests()
        main.view<View>(link).performClick()
    }

    @Test
    fun routeScreenShowsTheLineItsStopsAndHighlightsAStopInListAndMap() {
        val main = openMain()
        openFromHomePin(main, "101", R.id.businfolayout, R.id.businfotxt)
        val route = main.screen("route") as RouteFragment
        val list = route.requireView().findViewById<RecyclerView>(R.id.routerecycler)
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        fun icon(position: Int) = shadowOf(row(position).findViewById<ImageView>(R.id.stationimg).drawable).createdFromResId
        waitUntil("the line's stops") { list.adapter!!.itemCount == 5 && list.childCount > 2 }
        assertEquals("1A", route.requireView().findViewById<TextView>(R.id.bustxt).text.toString())
        assertEquals("สาย 1A สีแดง", route.requireView().findViewById<TextView>(R.id.busnametxt).text.toString())
        assertEquals(listOf("ประตูเชียงราก", "หอสมุด", "โรงอาหารกลาง"), stopNames(list).take(3))
        assertEquals(5, stationPins(route).size)
        val map = stationPins(route).first().parent as View
        // Every stop pin lies horizontally within the map, so the camera covers the whole route.
        assertTrue("the camera fits the route", stationPins(route).all { it.translationX >= 0 && it.translationX + it.measuredWidth <= map.width })

        // Tapping row 2 swaps its icon to the selected one and makes pin 2 the widest.
        row(2).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(R.mipmap.ic_station2, icon(2))
        assertEquals(2, highlighted(route))

        // Tapping pin 4 highlights it and scrolls the list so row 4 is the last visible row, while
        // row 3 keeps the plain icon.
        stationPins(route)[4].performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(4, highlighted(route))
        assertEquals(4, (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition())
        assertEquals(R.mipmap.ic_station2, icon(4))
        assertEquals(R.mipmap.ic_station, icon(3))

        // Row 4's info link opens the station screen for that stop.
        row(4).findViewById<View>(R.id.infotxt).performClick()
        val station = main.screen("station")
        waitUntil("the station's name") { station.requireView().findViewById<TextView>(R.id.stationtxt).text.toString() == "ศูนย์กีฬา" }
        main.onBackPressed()
        assertEquals("1A", main.screen("route").requireView().findViewById<TextView>(R.id.bustxt).text.toString())
        // The route's new view has a new map: its stops are pinned and tappable again.
        waitUntil("the stops on the new map") { stationPins(route).size == 5 }
        stationPins(route)[1].performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, highlighted(route))
    }

    @Test
    fun stationScreenShowsNameNearbyPlacesAndLinesAndOpensALineRoute() {
        val main = openMain()
        openFromHomePin(main, "3", R.id.stationinfolayout, R.id.stationinfotxt)
        val station = main.screen("station").requireView()
        val lines = station.findViewById<RecyclerView>(R.id.busrecycler)
        waitUntil("its lines") { lines.childCount == 2 }
        assertEquals("โรงอาหารกลาง", station.findViewById<TextView>(R.id.stationtxt).text.toString())
        // The nearby text ends with a CRLF after the single place shown.
        assertEquals("โรงอาหารกลาง\r\n", station.findViewById<TextView>(R.id.neartxt).text.toString())
        // The lines are listed as 1A then 2, each row showing the line's code and name.
        assertEquals(listOf("1A", "2"), lines.rows().map { it.findViewById<TextView>(R.id.bustxt).text.toString() })
        assertEquals("สาย 2 สีเขียว", lines.rows()[1].findViewById<TextView>(R.id.busnametxt).text.toString())

        // A line row's route link opens the route screen for that line.
        lines.rows()[1].findViewById<View>(R.id.routetxt).performClick()
        waitUntil("line 2's route") {
            main.supportFragmentManager.findFragmentByTag("route")?.view?.findViewById<TextView>(R.id.bustxt)?.text?.toString() == "2"
        }

        // A stop's information comes after the app was left; then its failure does.
        val list = main.screen("route").requireView().findViewById<RecyclerView>(R.id.routerecycler)
        waitUntil("the line's stops") { list.childCount > 1 }
        holdRequests()
        list.rows()[1].findViewById<View>(R.id.infotxt).performClick()
        main.screen("station")
        leave(main)
        releaseRequests()
        // A fresh launch then holds the station screen's requests, leaves and stops the server, so
        // the released requests fail. The server is restarted in finally.
        val again = launch() as MainActivity
        openFromHomePin(again, "3", R.id.stationinfolayout, R.id.stationinfotxt, hold = true)
        again.screen("station")
        leave(again)
        StubServer.stop()
        try {
            releaseRequests()
        } finally {
            StubServer.start()
        }
    }
}
