/*
 * Drives the app's search screen under Robolectric against the local stub server. Each test opens
 * the app with openMain, reaches search from the home screen's button, then clicks views and sets
 * text as a user would. waitUntil runs the main looper until the network replies show on screen.
 * The helpers look up views inside the fragment tagged "search", so each lookup first waits for
 * that screen to be resumed. Saved searches are read back from UsageHandler.shared, and the chosen
 * route from NavigationHandler's fields.
 */
package com.zalmefen.tuaround

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalmefen.tuaround.data.NavigationHandler
import com.zalmefen.tuaround.data.UsageHandler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Runs before every test, but StubServer.start returns at once while its process is still
     * alive, so one server serves the later tests too.
     */
    @Before
    fun startServer() = StubServer.start()

    /**
     * Set by each test through openMain; a helper called before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity
    private fun <T : View> search(id: Int): T = main.screen("search").requireView().findViewById(id)

    /**
     * Only the rows laid out now are counted, and a row that is not a TextView fails the cast.
     */
    private fun suggestions(list: Int) = search<RecyclerView>(list).rows().map { it as TextView }

    private fun type(field: Int, editor: Int, list: Int, text: String) {
        search<View>(field).performClick()
        search<EditText>(editor).setText(text)
        // Every row must contain the typed text, ignoring case, so rows left from an earlier query
        // do not end the wait early.
        waitUntil("suggestions for $text") { suggestions(list).isNotEmpty() && suggestions(list).all { it.text.toString().lowercase().contains(text.lowercase()) } }
    }

    private fun pickEnd(name: String) {
        type(R.id.endtxt, R.id.endet, R.id.endrecycler, name)
        // first throws if no suggestion is exactly the name, such as when only partial matches
        // came back.
        suggestions(R.id.endrecycler).first { it.text.toString() == name }.performClick()
    }

    /**
     * Reads the English name of each saved destination, in the order UsageHandler stores them.
     */
    private fun history() = UsageHandler.shared.getHistorySearch().let { h -> (0 until h.length()).map { h.getJSONObject(it).getJSONObject("name").getString("en") } }

    @Test
    fun suggestionsMatchBothNamesBestMatchFirstHighlightedAndAStartMovesOnToTheEnd() {
        main = openMain()
        main.openSearch()
        assertEquals(listOf("ประตูเชียงราก", "หอสมุดป๋วย", "ตึกโดมบริหาร"), listOf(R.id.rec0txt, R.id.rec1txt, R.id.rec2txt).map { search<TextView>(it).text.toString() })
        assertEquals(View.GONE, search<View>(R.id.historylayout).visibility)

        type(R.id.starttxt, R.id.startet, R.id.startrecycler, "หอ")
        assertEquals(listOf("หอสมุดป๋วย", "หอพักนักศึกษา"), suggestions(R.id.startrecycler).map { it.text.toString() })

        // The start editor is still open, so the text is set directly, and the wait is for the two
        // English matches.
        search<EditText>(R.id.startet).setText("GA")
        waitUntil("suggestions for GA") { suggestions(R.id.startrecycler).size == 2 }
        // "GA" opens the first name but starts at index 11 of the second, and that
        // best-match-first order is what is checked.
        assertEquals(listOf("Gate 2 Car Park", "Chiang Rak Gate"), suggestions(R.id.startrecycler).map { it.text.toString() })
        val highlight = suggestions(R.id.startrecycler)[1].text as Spanned
        val span = highlight.getSpans(0, highlight.length, ForegroundColorSpan::class.java).single()
        // "Chiang Rak " is 11 characters long, so the matched "Ga" spans 11 up to 13, end
        // exclusive.
        assertEquals(11 to 13, highlight.getSpanStart(span) to highlight.getSpanEnd(span))

        suggestions(R.id.startrecycler)[1].performClick()
        assertEquals("Chiang Rak Gate", search<TextView>(R.id.starttxt).text.toString())
        assertEquals(View.VISIBLE, search<View>(R.id.endet).visibility)
        assertEquals(View.GONE, search<View>(R.id.startet).visibility)

        // The search screen is left before its places and recommendations arrive.
        main.onBackPressed()
        // Stops the request queue, so the requests of the search screen opened next wait unsent.
        holdRequests()
        // The button is clicked directly, because openSearch would wait for recommendations that
        // cannot arrive while requests are held.
        main.supportFragmentManager.findFragmentByTag("home")!!.requireView().findViewById<View>(R.id.searchbn).performClick()
        val left = main.screen("search")
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // A null view shows the search fragment was destroyed before any reply reached it.
        assertNull(left.view)
        // The held replies are now handled by a screen that is gone, and waitUntil's looper runs
        // bring any exception they throw into this test.
        releaseRequests()
    }

    @Test
    fun aFoundRouteSavesTheDestinationAndOpensDirectionsFromTheCurrentLocation() {
        // Granted before launch, so the app already holds the permission when it starts.
        grantLocation()
        main = openMain()
        // The simulated GPS fix becomes the start, since none is picked before searching.
        moveDeviceTo(14.0741, 100.6001)
        main.openSearch()
        search<View>(R.id.endtxt).performClick()
        // rec2 is the third recommendation, ตึกโดมบริหาร, as the first test shows.
        search<View>(R.id.rec2txt).performClick()
        assertEquals("ตึกโดมบริหาร", search<TextView>(R.id.endtxt).text.toString())
        search<View>(R.id.searchbn).performClick()
        main.screen("navigate")
        assertEquals(listOf("Dome Administration Building"), history())
        assertEquals("4", NavigationHandler.poiId)
        assertEquals(4, NavigationHandler.navData.getJSONArray("stops").length())
        main.onBackPressed()
        assertEquals("ตึกโดมบริหาร", search<TextView>(R.id.endtxt).text.toString())
        assertEquals(main.getString(R.string.where_you_go), main.view<TextView>(R.id.toolbar_title).text.toString())
    }

    @Test
    fun searchAlertsWithoutAnEndWithoutAStartOnARefusalAndOnAFailedConnection() {
        main = openMain()
        main.openSearch()
        search<View>(R.id.endtxt).performClick()
        // A destination is picked and then cleared with endclearbn, so the search runs with an
        // empty end.
        search<View>(R.id.rec0txt).performClick()
        search<View>(R.id.endtxt).performClick()
        search<View>(R.id.endclearbn).performClick()
        search<View>(R.id.searchbn).performClick()
        waitUntil("the no-destination alert") { main.shown(main.getString(R.string.alert_select_search_poi)) }

        search<View>(R.id.endtxt).performClick()
        search<View>(R.id.rec0txt).performClick()
        // No permission was granted and no fix was sent, so the current location cannot serve as
        // the start.
        search<View>(R.id.searchbn).performClick()
        waitUntil("the no-location alert") { main.shown(main.getString(R.string.alert_cannot_get_current_location)) }

        search<View>(R.id.starttxt).performClick()
        search<View>(R.id.rec2txt).performClick()
        search<View>(R.id.searchbn).performClick()
        // The server's own Thai message is shown as sent, and a refused search saves no history.
        waitUntil("the server's refusal") { main.shown("ไม่พบสายรถที่ไปถึงปลายทาง") }
        assertTrue(history().isEmpty())

        // The finally block restarts the server, so later tests have it even if an assertion here
        // fails.
        StubServer.stop()
        try {
            search<View>(R.id.searchbn).performClick()
            waitUntil("the connection alert") { main.shown(main.getString(R.string.connection_fail_desc)) }
            main.onBackPressed()
            main.supportFragmentManager.findFragmentByTag("home")!!.requireView().findViewById<View>(R.id.searchbn).performClick()
            assertEquals("no recommended rows to tap", View.GONE, search<View>(R.id.recommendlayout).visibility)
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun historyKeepsTheLastThreeDestinationsNewestFirstWithoutRepeats() {
        grantLocation()
        main = openMain()
        moveDeviceTo(14.0741, 100.6001)
        main.openSearch()
        val a = "Puey Library"
        val b = "Central Canteen"
        val c = "Dome Administration Building"
        val d = "Gymnasium"
        // Each pair is a destination and the history expected after it: a repeat moves to the
        // front, and only three are kept, newest first. After a, b and c the history is [c, a, b];
        // then d drops b to give [d, c, a].
        for ((end, expected) in listOf(a to listOf(a), a to listOf(a), b to listOf(b, a), b to listOf(b, a), a to listOf(a, b),
                c to listOf(c, a, b), d to listOf(d, c, a), c to listOf(c, d, a), c to listOf(c, d, a), a to listOf(a, c, d))) {
            pickEnd(end)
            search<View>(R.id.searchbn).performClick()
            main.screen("navigate")
            assertEquals("after $end", expected, history())
            main.onBackPressed()
        }
        waitUntil("the history quick picks") { search<View>(R.id.historylayout).visibility == View.VISIBLE }
        // The quick picks show the Thai names of the last history, [a, c, d].
        assertEquals(listOf("หอสมุดป๋วย", "ตึกโดมบริหาร", "ยิมเนเซียม"), listOf(R.id.history0txt, R.id.history1txt, R.id.history2txt).map { search<TextView>(it).text.toString() })
    }
}
