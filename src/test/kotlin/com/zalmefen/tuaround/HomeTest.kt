/*
 * Drives the home map under Robolectric against the stub server, which is started before each
 * test. It finds the home fragment by its tag and tells pins apart by title length: one character
 * for a station, three for a live bus, and empty for the device's own position. It asserts on the
 * map pins, the line filter panel, the map control panels and the info panels that pin taps open.
 * Most checks go through waitUntil because pins and panels show up only after replies arrive.
 * Several tests hold requests, leave the activity and then release them, so the replies reach an
 * app that is gone.
 */
package com.zalmefen.tuaround

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun startServer() = StubServer.start()

    private fun home(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("home") as HomeFragment
    /**
     * Station pins have a one-character title such as "3". Bus pins have a three-character title
     * such as "201". The own-position pin is the one with an empty title.
     */
    private fun stations(home: HomeFragment) = markers(home).filter { it.title().length == 1 }
    private fun buses(home: HomeFragment) = markers(home).filter { it.title().length == 3 }.map { it.title() }.toSet()
    /**
     * Each row of the line panel's list is reduced to its check box. Row 0 is the all row, and one
     * row per line follows it.
     */
    private fun lineRows(main: MainActivity) = main.view<RecyclerView>(R.id.buslinerecycler).rows().map { it.findViewById<CheckBox>(R.id.buslinecb) }

    private fun tapRow(main: MainActivity, position: Int) = main.view<RecyclerView>(R.id.buslinerecycler).rows()[position].performClick()

    /**
     * True when the own-position pin is centred across the map: translationX plus half the pin's
     * measured width must lie within 2 px of half the map width. Example: with a map 400 wide and
     * a pin 40 wide at translationX 181, the check gives 181 + 20 - 200 = 1, which passes. Returns
     * false while there is no such pin or while the map has no width yet.
     */
    private fun cameraOnOwnPin(home: HomeFragment): Boolean {
        val pin = markers(home).firstOrNull { it.title().isEmpty() } ?: return false
        val map = pin.parent as View
        return map.width > 0 && Math.abs(pin.translationX + pin.measuredWidth / 2 - map.width / 2) < 2
    }

    /**
     * Opens the expand panel, then the line panel from it, and waits for four rows: the all row
     * and three lines.
     */
    private fun openLinePanel(main: MainActivity) {
        main.view<ImageButton>(R.id.expandbn).performClick()
        main.view<ImageButton>(R.id.evbn).performClick()
        waitUntil("the line rows") { lineRows(main).size == 4 }
    }

    @Test
    fun homeMapShowsStationsLinesLiveBusesAndOwnPosition() {
        // Permission and a fix are set before the activity starts, so the camera can centre on a
        // fix that is known at launch.
        grantLocation()
        moveDeviceTo(14.0690, 100.6055)
        val main = openMain()
        val home = home(main)
        waitUntil("the camera on the fix known at launch") { cameraOnOwnPin(home) }
        // Eight stations and five live buses must be pinned before the line panel is checked.
        waitUntil("station pins and live bus pins of every line") {
            stations(home).size == 8 && buses(home) == setOf("101", "102", "201", "202", "301")
        }
        openLinePanel(main)
        // The panel lists the all row first, then each line labelled as code, a dash and the
        // line's name.
        assertEquals(listOf("ทั้งหมด", "1A - สาย 1A สีแดง", "2 - สาย 2 สีเขียว", "3 - สาย 3 สีน้ำเงิน"), lineRows(main).map { it.text.toString() })
        // Every line starts ticked.
        assertTrue(lineRows(main).all { it.isChecked })
        // Exactly one own-position pin exists.
        assertEquals(1, markers(home).count { it.title().isEmpty() })

        // Back from search, the home view and its map are new: the pins and taps are set up again.
        val firstMap = home.googleMap
        main.openSearch()
        main.onBackPressed()
        waitUntil("the pins on the new map") {
            // The !== check proves the map is a new GoogleMap object. The exact pin counts, with a
            // single own pin, show the new map was filled once and not twice.
            home.isResumed && home.googleMap !== firstMap && stations(home).size == 8 && buses(home).size == 5 && markers(home).count { it.title().isEmpty() } == 1
        }
        // A tap on a station pin of the new map must still open the info panel, which shows the
        // tap listener was attached again.
        stations(home).first { it.title() == "3" }.performClick()
        waitUntil("the station info") { main.view<View>(R.id.stationinfolayout).visibility == View.VISIBLE }
        main.view<ImageButton>(R.id.expandbn).performClick()
        // Moving the old map's camera must not close the expand panel that was opened just before.
        firstMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(14.0, 100.0)))
        assertEquals("the map of the last view reports to no one", View.VISIBLE, main.view<View>(R.id.expandlayout).visibility)

        // After leaving, a fix at another latitude is made, and the location the activity reports
        // stays at the launch fix of 14.0690.
        leave(main)
        moveDeviceTo(14.0640, 100.6105)
        assertEquals("no fixes reach the app once it is gone", 14.0690, main.getCurrentLocation()!!.latitude, 0.0)
    }

    @Test
    fun mainScreenOpensWithoutLocationPermission() {
        // No location permission is granted in this test.
        val main = openMain()
        waitUntil("station pins") { stations(home(main)).size == 8 }
        moveDeviceTo(14.0690, 100.6055)
        // Without permission, a device fix yields no current location and no own-position pin.
        assertEquals(null, main.getCurrentLocation())
        assertFalse(markers(home(main)).any { it.title().isEmpty() })

        // The user allows the approximate location only.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Robolectric only records the permission request, so the test answers it itself. The
        // coarse permission is granted and every other requested permission is denied.
        val asked = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            asked.requestedPermissions.map { if (it == Manifest.permission.ACCESS_COARSE_LOCATION) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        // The fix made after the grant is the one the app then reports.
        moveDeviceTo(14.0690, 100.6055)
        assertEquals(14.0690, main.getCurrentLocation()!!.latitude, 0.0)
    }

    @Test
    fun lineFilterShowsOnlyTickedLinesAndTheAllRowFollows() {
        val main = openMain()
        val home = home(main)
        openLinePanel(main)
        tapRow(main, 1)
        waitUntil("line 1A's buses gone") { buses(home) == setOf("201", "202", "301") }
        assertEquals(listOf(false, false, true, true), lineRows(main).map { it.isChecked })
        // Ticking the only unticked line again makes the all row ticked as well.
        tapRow(main, 1)
        waitUntil("the all row ticked again") { lineRows(main)[0].isChecked }
        // The all row toggles every line: this tap clears them all and empties the bus pins, and
        // the next tap ticks them all and brings all five buses back.
        tapRow(main, 0)
        waitUntil("every line cleared") { lineRows(main).none { it.isChecked } }
        waitUntil("no bus pins") { buses(home).isEmpty() }
        tapRow(main, 0)
        waitUntil("every line ticked") { lineRows(main).all { it.isChecked } && buses(home).size == 5 }
    }

    @Test
    fun mapControlsOpenOnePanelAtATimeSetTheLayerAndCloseOnAMapTap() {
        grantLocation()
        val main = openMain()
        val home = home(main)
        waitUntil("the map") { stations(home).size == 8 }
        // The expand button opens the panel that holds the other map controls.
        main.view<ImageButton>(R.id.expandbn).performClick()
        assertEquals(View.VISIBLE, main.view<View>(R.id.expandlayout).visibility)
        // Opening the layer panel while the line panel is open closes the line panel, so only one
        // panel is open at a time.
        main.view<ImageButton>(R.id.evbn).performClick()
        main.view<ImageButton>(R.id.layerbn).performClick()
        assertEquals(View.GONE, main.view<View>(R.id.evlayout).visibility)
        assertEquals(View.VISIBLE, main.view<View>(R.id.layerlayout).visibility)
        // Each layer choice sets the map type and closes the layer panel. The test reopens the
        // expand panel before choosing again.
        main.view<View>(R.id.layer1bn).performClick()
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, home.googleMap.mapType)
        assertEquals(View.GONE, main.view<View>(R.id.layerlayout).visibility)
        main.view<ImageButton>(R.id.expandbn).performClick()
        main.view<ImageButton>(R.id.layerbn).performClick()
        main.view<View>(R.id.layer2bn).performClick()
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, home.googleMap.mapType)

        // The new fix puts the own pin on the map. The current-position button then centres the
        // camera on it and closes the expand panel.
        moveDeviceTo(14.0640, 100.6105)
        waitUntil("the own-position pin") { markers(home).any { it.title().isEmpty() } }
        main.view<ImageButton>(R.id.expandbn).performClick()
        main.view<ImageButton>(R.id.currentbn).performClick()
        waitUntil("the camera on the user") { cameraOnOwnPin(home) }
        assertEquals(View.GONE, main.view<View>(R.id.expandlayout).visibility)

        main.view<ImageButton>(R.id.expandbn).performClick()
        main.view<ImageButton>(R.id.evbn).performClick()
        (markers(home).first().parent as View).performClick()
        // A tap on the map view itself closes both the line panel and the expand panel.
        assertEquals(View.GONE, main.view<View>(R.id.evlayout).visibility)
        assertEquals(View.GONE, main.view<View>(R.id.expandlayout).visibility)
    }

    @Test
    fun busPinShowsItsNextStopAndOpensItsRoute() {
        val main = openMain()
        val home = home(main)
        waitUntil("bus pins") { buses(home).contains("201") }
        // Bus 201's info shows its code as 2-01. Its next stop is one of four stops, and its time
        // text takes one of the two forms the regex allows.
        markers(home).first { it.title() == "201" }.performClick()
        waitUntil("the bus info") { main.view<View>(R.id.businfolayout).visibility == View.VISIBLE }
        assertEquals("2-01", main.view<TextView>(R.id.evtypetxt).text.toString())
        assertTrue(main.view<TextView>(R.id.stationtxt).text.toString() in setOf("โรงพยาบาล", "หอพักนักศึกษา", "โรงอาหารกลาง", "คณะวิศวกรรมศาสตร์"))
        assertTrue(main.view<TextView>(R.id.timetxt).text.toString().matches(Regex("\\d+ นาที|ใกล้ถึงแล้ว")))
        // Requests are held before the route link is tapped, and they are released only after
        // leaving. Nothing is asserted afterwards, so only an exception from the late reply would
        // fail the test.
        holdRequests()
        main.view<View>(R.id.businfotxt).performClick()
        waitUntil("the route screen") { main.supportFragmentManager.findFragmentByTag("route")?.isResumed == true }
        // Its route comes after the app was left.
        leave(main)
        releaseRequests()
    }

    @Test
    fun stationPinShowsDistanceLinesAndArrivalsThenOpensTheStation() {
        grantLocation()
        val main = openMain()
        val home = home(main)
        moveDeviceTo(14.0690, 100.6065)
        waitUntil("station pins") { stations(home).size == 8 }
        // The width of station 3's top compound drawable, taken before any selection, is the
        // baseline for checking its highlighted size.
        val plain = stations(home).first { it.title() == "3" }.compoundDrawables[1].intrinsicWidth
        stations(home).first { it.title() == "3" }.performClick()
        // A dialog is showing right after the tap, and it is gone once the info panel is visible.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        waitUntil("the station info") { main.view<View>(R.id.stationinfolayout).visibility == View.VISIBLE }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("โรงอาหารกลาง", main.view<TextView>(R.id.stationnametxt).text.toString())
        assertEquals("107 ม.", main.view<TextView>(R.id.distancetxt).text.toString())
        // Station 3 is served by two lines, and the third arrival text is visible.
        waitUntil("its two lines") { main.view<RecyclerView>(R.id.busrecycler).childCount == 2 }
        assertEquals(View.VISIBLE, main.view<View>(R.id.busarr3txt).visibility)
        // While the station is selected its pin icon has another width. A tap on the map restores
        // the baseline width.
        assertNotEquals(plain, stations(home).first { it.title() == "3" }.compoundDrawables[1].intrinsicWidth)
        (stations(home).first().parent as View).performClick()
        assertEquals(plain, stations(home).first { it.title() == "3" }.compoundDrawables[1].intrinsicWidth)

        // Ten seconds of main-looper time pass before the next fix is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        moveDeviceTo(14.0870, 100.6055)
        stations(home).first { it.title() == "3" }.performClick()
        waitUntil("the station info") { main.view<View>(R.id.stationinfolayout).visibility == View.VISIBLE }
        // The distance is worked out again from the new fix and now has a different unit suffix.
        assertEquals("2 กม.", main.view<TextView>(R.id.distancetxt).text.toString())
        main.view<View>(R.id.stationinfotxt).performClick()
        waitUntil("the station screen") { main.supportFragmentManager.findFragmentByTag("station")?.isResumed == true }

        // A station's info comes after the app was left.
        main.onBackPressed()
        // Back from the station screen, the home map must be pinned again before the held tap is
        // made.
        waitUntil("the pins") { home.isResumed && stations(home).size == 8 }
        holdRequests()
        stations(home).first { it.title() == "3" }.performClick()
        leave(main)
        releaseRequests()
    }

    @Test
    fun aFailedConnectionShowsTheConnectionAlert() {
        val main = openMain()
        val home = home(main)
        waitUntil("station pins") { stations(home).size == 8 }
        // Records the thread of every status-0 callback from the listener registered under the key
        // "test".
        val statusThreads = ArrayList<Thread>()
        main.addSocketIOUpdated("test") { status, _ -> if (status == 0) statusThreads.add(Thread.currentThread()) }
        // With the server stopped, the request from a station tap fails and the connection alert
        // appears with a close button.
        StubServer.stop()
        try {
            stations(home).first().performClick()
            waitUntil("the connection alert") { main.shown(main.getString(R.string.connection_fail_desc)) }
            assertTrue(main.shown(main.getString(R.string.close)))
            waitUntil("the live buses' connection lost") { statusThreads.isNotEmpty() }
            // Robolectric runs the test on the main thread, so every status must come on the same
            // thread as the test.
            assertTrue("statuses come on the UI thread", statusThreads.all { it === Thread.currentThread() })
        } finally {
            // The server is restarted in finally, so a failed assertion does not leave it down.
            StubServer.start()
        }
    }
}
