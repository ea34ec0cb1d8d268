package com.zalmefen.tuaround

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.zalmefen.tuaround.data.NavigationHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigateTest {
    @Before
    fun startServer() = StubServer.start()

    private lateinit var main: MainActivity
    /**
     * Looks up a view inside the navigate screen's view, so main must be set and that screen must
     * be present.
     */
    private fun <T : View> nav(id: Int): T = main.screen("navigate").requireView().findViewById(id)
    private fun text(id: Int) = nav<TextView>(id).text.toString()
    private fun onHome() = main.supportFragmentManager.backStackEntryCount == 0 &&
        main.supportFragmentManager.findFragmentByTag("home")?.isResumed == true
    /**
     * Lines of the stub server's log that start with "feedback stored", in log order. Their count
     * shows whether a send reached the server.
     */
    private fun storedFeedbacks() = File("target/stub-server.log").readLines().filter { it.startsWith("feedback stored") }

    /** From near the first stop of line 1A, a search for the Dome: four stops on that line. */
    private fun startDirections(): NavigateFragment {
        // Location is granted before the activity opens, and the fix is placed before search, so
        // directions start from that spot.
        grantLocation()
        main = openMain()
        moveDeviceTo(14.0741, 100.6001)
        val search = main.openSearch()
        // Taps the destination field, then the second recommendation, then search, which opens the
        // navigate screen.
        search.findViewById<View>(R.id.endtxt).performClick()
        search.findViewById<View>(R.id.rec2txt).performClick()
        search.findViewById<View>(R.id.searchbn).performClick()
        val directions = main.screen("navigate") as NavigateFragment
        // Directions are ready once the first bus line has text.
        waitUntil("the buses coming") { text(R.id.busnav1txt).isNotEmpty() }
        return directions
    }

    /**
     * Tapping the first bus's button switches from the directions layout to the navigation layout
     * and shows that bus's name.
     */
    private fun chooseFirstBus(): String {
        val bus = text(R.id.busnav1txt)
        nav<View>(R.id.navi1bn).performClick()
        assertEquals(View.VISIBLE, nav<View>(R.id.navigatelayout).visibility)
        assertEquals(View.GONE, nav<View>(R.id.directionlayout).visibility)
        assertEquals(bus, text(R.id.busnavtxt))
        return bus
    }

    @Test
    fun directionsShowTheRouteItsLineAndBusesRefreshedEvery30Seconds() {
        val directions = startDirections()
        // Only stops 1 to 4 and buses 101 and 102 are pinned. Stop 5 and the other lines' buses
        // are not.
        waitUntil("the route's stops and buses on the map") {
            markers(directions).map { it.title() }.containsAll(listOf("1", "2", "3", "4", "101", "102"))
        }
        assertFalse(markers(directions).any { it.title() in setOf("5", "201", "202", "301") })
        assertEquals(listOf("1A"), nav<RecyclerView>(R.id.busrecycler).rows().map { (it as TextView).text.toString() })
        assertEquals("ประตูเชียงราก -> ตึกโดม", text(R.id.fromto1txt))
        assertTrue(text(R.id.busnav1txt) in setOf("1A-01", "1A-02") && text(R.id.busnav2txt) != text(R.id.busnav1txt))
        assertTrue(text(R.id.min1txt).toDouble() <= text(R.id.min2txt).toDouble())
        // The second bus's panel stays hidden until expand is tapped, and the third stays hidden
        // even after that.
        assertEquals(View.GONE, nav<View>(R.id.navigate2layout).visibility)
        nav<View>(R.id.expandbn).performClick()
        assertEquals(View.VISIBLE, nav<View>(R.id.navigate2layout).visibility)
        assertEquals(View.GONE, nav<View>(R.id.navigate3layout).visibility)

        // Bus 101's pin position is recorded and must change, which shows that live positions keep
        // updating on the directions map.
        val pin = markers(directions).first { it.title() == "101" }.let { it.translationX to it.translationY }
        waitUntil("bus 101 moving") { markers(directions).first { it.title() == "101" }.let { it.translationX to it.translationY } != pin }
        // The !== check looks for a new navData object after 30 s of looper time, so a refresh
        // counts even if its content is unchanged.
        val before = NavigationHandler.navData
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil("the 30 s refresh") { NavigationHandler.navData !== before }

        // The next refresh comes after the user went back from directions.
        holdRequests()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // A null view proves the fragment's view is destroyed before the held refresh reply is
        // released.
        assertNull(directions.view)
        releaseRequests()
    }

    @Test
    fun navigationFollowsTheChosenBusToTheLastStopThenFeedbackIsSent() {
        val directions = startDirections()
        chooseFirstBus()
        // The chosen bus's cid, taken from the first entry of navBus, is used to check which pins
        // remain.
        val cid = NavigationHandler.navBus.getJSONObject(0).getString("cid")
        // Before the bus reaches a stop, the count shows a dash and the first stop shown is the
        // start stop.
        assertEquals("-", text(R.id.stationnumtxt))
        assertEquals("ประตูเชียงราก", text(R.id.station1txt))
        // The count is the number of stops still to go on this four-stop route: 3 remain at the
        // first stop and 2 at the second. These waits use the longer limit of 40000.
        waitUntil("the bus at the first stop", 40000) { text(R.id.stationnumtxt) == "3" }
        assertEquals(listOf("ประตูเชียงราก", "หอสมุด"), listOf(text(R.id.station1txt), text(R.id.station2txt)))
        // During navigation only the chosen bus is pinned.
        assertEquals(listOf(cid), markers(directions).map { it.title() }.filter { it.length == 3 }.distinct())
        // The second expand button shows the stop list and hides the start panel.
        nav<View>(R.id.expand2bn).performClick()
        assertEquals(View.VISIBLE, nav<View>(R.id.navrecycler).visibility)
        assertEquals(View.GONE, nav<View>(R.id.startlayout).visibility)
        waitUntil("the bus at the second stop", 40000) { text(R.id.stationnumtxt) == "2" }
        assertEquals(listOf("หอสมุด", "โรงอาหารกลาง"), listOf(text(R.id.station1txt), text(R.id.station2txt)))

        // By this point the feedback screen is in place and navigation has ended.
        val feedback = main.screen("feedback").requireView()
        assertFalse(NavigationHandler.isNavigate)
        // Neither back nor the toolbar's Up leaves the feedback screen.
        main.onBackPressed()
        main.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(main.screen("feedback").isResumed)

        val chips = feedback.findViewById<RecyclerView>(R.id.feedbackrecycler)
        waitUntil("the reasons") { chips.childCount == 5 }
        // Chips are grouped into rows by their top edge, and each row must be centred, with its
        // left gap within 12 px of its right gap. Example: in a width of 600, a row from 40 to 548
        // has gaps of 40 and 52, a difference of 12, which passes.
        for (top in chips.rows().groupBy { it.top }.values) {
            assertTrue("each row centred", Math.abs(top.minOf { it.left } - (chips.width - top.maxOf { it.right })) <= 12)
        }
        // Sending without any stars is refused with a message, and the screen stays open.
        feedback.findViewById<View>(R.id.sendbn).performClick()
        waitUntil("the refusal") { main.shown("กรุณาให้คะแนน 1 ถึง 5 ดาว") }
        assertTrue(main.screen("feedback").isResumed)

        // Tapping the fourth star selects stars one to four and leaves the fifth plain, as the
        // resource ids of the backgrounds show.
        feedback.findViewById<ImageButton>(R.id.rate4bn).performClick()
        assertEquals(listOf(R.mipmap.ic_rate_sel, R.mipmap.ic_rate_sel, R.mipmap.ic_rate_sel, R.mipmap.ic_rate_sel, R.mipmap.ic_rate),
            listOf(R.id.rate1bn, R.id.rate2bn, R.id.rate3bn, R.id.rate4bn, R.id.rate5bn).map { shadowOf(feedback.findViewById<View>(it).background).createdFromResId })
        // The chips at positions 0 and 2 are selected, and a selected chip's text turns white.
        for (chip in listOf(0, 2)) {
            chips.rows()[chip].performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertEquals(main.getColor(R.color.white), (chips.rows()[2] as TextView).currentTextColor)
        feedback.findViewById<EditText>(R.id.commenttxt).setText("สะอาดดี")
        feedback.findViewById<View>(R.id.sendbn).performClick()
        waitUntil("the main screen") { onHome() }
        // The stored record holds four stars, the chosen chips as 1 and 3 (their positions plus
        // one), the comment, and poi_id 4.
        assertEquals("feedback stored {\"poi_id\":4,\"rate\":4,\"feedback\":[1,3],\"comment\":\"สะอาดดี\"}", storedFeedbacks().last())
    }

    @Test
    fun feedbackRepliesThatComeAfterTheAppIsGoneChangeNothing() {
        // The reasons come after the app was left.
        main = openMain()
        holdRequests()
        // The feedback screen is pushed directly with an id argument, without going through
        // navigation.
        main.pushFragment(FeedbackFragment().apply { arguments = bundleOf("id" to "4") }, "feedback")
        main.screen("feedback")
        leave(main)
        releaseRequests()

        // The send fails after the app was left.
        main = launch() as MainActivity
        main.pushFragment(FeedbackFragment().apply { arguments = bundleOf("id" to "4") }, "feedback")
        val feedback = main.screen("feedback").requireView()
        waitUntil("the reasons") { feedback.findViewById<RecyclerView>(R.id.feedbackrecycler).childCount == 5 }
        // The send is held, the app is left and the server is stopped, so releasing the requests
        // makes the send fail. The server is restarted in finally.
        holdRequests()
        feedback.findViewById<View>(R.id.sendbn).performClick()
        leave(main)
        StubServer.stop()
        try {
            releaseRequests()
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun cancelResumesTheRefreshAndTheHomeBannerReopensNavigation() {
        startDirections()
        chooseFirstBus()
        val before = NavigationHandler.navData
        // Cancel returns from navigation to directions and starts the periodic refresh again,
        // which shows up as a new navData object.
        nav<View>(R.id.canceltxt).performClick()
        assertEquals(View.VISIBLE, nav<View>(R.id.directionlayout).visibility)
        assertEquals(View.GONE, nav<View>(R.id.navigatelayout).visibility)
        waitUntil("the refresh resumed") { NavigationHandler.navData !== before }

        val bus = chooseFirstBus()
        // A single back from navigation goes past search straight to home.
        main.onBackPressed()
        waitUntil("back past the search") { onHome() }
        val home = main.supportFragmentManager.findFragmentByTag("home")!!.requireView()
        // Home shows a navigation banner with the chosen bus and a stop count between 1 and 4 on
        // this four-stop route.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.navigatelayout).visibility)
        assertEquals(bus, home.findViewById<TextView>(R.id.tbustxt).text.toString())
        assertTrue(home.findViewById<TextView>(R.id.stationcounttxt).text.toString().toInt() in 1..4)

        // Tapping the banner reopens navigation on the same bus.
        home.findViewById<View>(R.id.navigatelayout).performClick()
        waitUntil("navigation again") { nav<View>(R.id.navigatelayout).visibility == View.VISIBLE }
        assertEquals(bus, text(R.id.busnavtxt))
        // The feedback count is taken before arrival. Leaving feedback through its back button
        // must store nothing.
        val sent = storedFeedbacks().size
        // Waits, with a limit of 45000, for arrival to open the feedback screen.
        waitUntil("arrival", 45000) { main.supportFragmentManager.findFragmentByTag("feedback")?.isResumed == true }
        main.screen("feedback").requireView().findViewById<View>(R.id.backbn).performClick()
        waitUntil("the main screen") { onHome() }
        assertEquals(sent, storedFeedbacks().size)
    }

    @Test
    fun upAndBackPopScreensAndHomeExitsOnASecondBackWithin2Seconds() {
        main = openMain()
        main.openSearch()
        val toolbar = main.view<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        waitUntil("the home screen") { onHome() }

        // The first back on home shows a toast and keeps the app open.
        main.onBackPressed()
        assertEquals("กดอีกครั้งเพื่อออกจากแอพ", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // After 2100 ms the first press has expired, so this back only starts a new window, and
        // the next back inside it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
