package com.zalmefen.tuaround

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.volley.RequestQueue
import com.zalmefen.tuaround.data.ApiHandler
import com.zalmefen.tuaround.data.NavigationHandler
import com.zalmefen.tuaround.data.UsageHandler
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URL
import java.time.Duration

/**
 * Starts the app as the launcher does, in a fresh process: the app's singletons are cleared (a test
 * JVM keeps them from the last test) and the Application sets them up again; then the manifest's
 * launcher activity, and what it opens after 3 s.
 */
fun launch(): Activity {
    // The last test's activities still hold their sockets, and the main looper runs what they post.
    started.forEach { runCatching { it.pause().stop().destroy() } }
    started.clear()
    // Its requests still in flight would answer screens that are gone.
    runCatching { requests().cancelAll(RequestQueue.RequestFilter { true }) }
    val app = RuntimeEnvironment.getApplication()
    for (singleton in listOf(UsageHandler::class.java, ApiHandler::class.java)) {
        singleton.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    NavigationHandler.apply {
        isNavigate = false; poiId = ""; poiData = JSONArray(); navData = JSONObject(); navBus = JSONArray()
        navBusIo = JSONObject(); navNearStationIndex = -99; fromSearch = true
    }
    app.onCreate()
    val splash = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    return follow(splash)
}

private fun requests() = ApiHandler::class.java.getDeclaredField("requestQueue").apply { isAccessible = true }.get(ApiHandler.shared) as RequestQueue

/** A slow network: the app's requests wait unsent until [releaseRequests]. */
fun holdRequests() = requests().stop()

/** Sends the held requests and waits until the app has handled their replies. */
fun releaseRequests() {
    val queue = requests()
    val current = RequestQueue::class.java.getDeclaredField("mCurrentRequests").apply { isAccessible = true }.get(queue) as Set<*>
    queue.start()
    waitUntil("the held replies") { synchronized(current) { current.isEmpty() } }
}

/** The user leaves the app, and Android destroys [activity] in the background, as it may. */
fun leave(activity: Activity) {
    started.first { it.get() === activity }.pause().stop().destroy()
}

/** Creates, starts and shows the activity that [from] started last. */
fun follow(from: Activity): Activity = start(shadowOf(from).nextStartedActivity)

private val started = ArrayList<ActivityController<Activity>>()

@Suppress("UNCHECKED_CAST")
private fun start(intent: android.content.Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().also { started.add(it) }.get()

/** Launches the app, accepts the policy as a first-time user does, and returns the main screen. */
fun openMain(): MainActivity {
    val policy = launch()
    policy.findViewById<Button>(R.id.acceptbn).performClick()
    return follow(policy) as MainActivity
}

/** Runs the main looper, with short real pauses for the network threads, until [condition] holds. */
fun waitUntil(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The marker views of the map stand-in that [fragment] holds, by title ("" for untitled ones). */
fun markers(fragment: Fragment): List<TextView> {
    val map = fragment.childFragmentManager.findFragmentById(R.id.mapview)!!.requireView() as ViewGroup
    return (0 until map.childCount).map { map.getChildAt(it) as TextView }
}

fun TextView.title() = text.toString()

/** The stub server in stubs/ on the address the tests point the app at, with a short tick. */
object StubServer {
    private var process: Process? = null
    private val address = URL(System.getProperty("tuaround.service"))

    fun start(tickMs: Int = 100) {
        if (process?.isAlive == true) return
        process = ProcessBuilder("node", "stubs/server/server.js")
            .apply { environment()["PORT"] = address.port.toString(); environment()["TICK_MS"] = tickMs.toString() }
            .redirectErrorStream(true).redirectOutput(File("target/stub-server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        repeat(100) {
            try {
                Socket(address.host, address.port).close()
                return
            } catch (e: IOException) {
                Thread.sleep(100)
            }
        }
        error("the stub server did not start: see target/stub-server.log")
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
    }
}

fun grantLocation() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
}

/** A GPS fix arriving at the device. */
fun moveDeviceTo(latitude: Double, longitude: Double) {
    val app = RuntimeEnvironment.getApplication()
    val fix = android.location.Location(android.location.LocationManager.GPS_PROVIDER)
    fix.latitude = latitude
    fix.longitude = longitude
    fix.time = System.currentTimeMillis()
    fix.elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    shadowOf(app.getSystemService(android.location.LocationManager::class.java)).simulateLocation(fix)
    shadowOf(Looper.getMainLooper()).idle()
}

fun <T : View> Activity.view(id: Int): T = findViewById(id)

/** The rows of a RecyclerView as laid out now. */
fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

/** The first visible TextView anywhere on screen whose text is [text] (a Snackbar's message, say). */
fun Activity.shown(text: String): Boolean {
    fun find(view: View): Boolean = view.isShown && (view is TextView && view.text.toString() == text ||
        view is ViewGroup && (0 until view.childCount).any { find(view.getChildAt(it)) })
    return find(window.decorView)
}

/** Waits until the screen pushed under [tag] is showing, and returns it. */
fun MainActivity.screen(tag: String): Fragment {
    waitUntil("the $tag screen") { supportFragmentManager.findFragmentByTag(tag)?.isResumed == true }
    return supportFragmentManager.findFragmentByTag(tag)!!
}

/** Opens the search screen from the home screen's search button, once its quick picks arrived. */
fun MainActivity.openSearch(): View {
    supportFragmentManager.findFragmentByTag("home")!!.requireView().findViewById<View>(R.id.searchbn).performClick()
    waitUntil("the recommended places") { screen("search").requireView().findViewById<TextView>(R.id.rec2txt).text.isNotEmpty() }
    return screen("search").requireView()
}
