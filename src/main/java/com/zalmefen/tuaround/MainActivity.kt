/*
 * Hosts the app's fragments in one container and serves as a hub for two shared feeds: device
 * location from the fused location provider, and status and event messages from a Socket.IO
 * connection. Callers push or pop fragments by tag and register callbacks under string ids, where
 * a repeated id replaces the earlier callback. Each location result updates curLocation and is
 * then passed to every location callback. Socket events are posted to the UI thread and passed on
 * with a numeric status. onCreate sets up both feeds and onDestroy tears them down.
 */
package com.zalmefen.tuaround

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.zalmefen.tuaround.data.NavigationHandler

import io.socket.client.IO
import io.socket.client.Socket

import org.json.JSONObject

class MainActivity : AppCompatActivity() {


    /**
     * Set by the first Back press while the home fragment shows and cleared 2000 ms later by a
     * posted runnable; a second press while it is true exits.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Added without a back stack entry, so it is what shows when backStackEntryCount is 0, the
     * case where Back offers double-press exit.
     */
    private val homeFragment = HomeFragment()
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback
    private val reqLocationCode = 101
    /**
     * Holds the last location delivered, from either the updates or the last known location, and
     * stays null until one arrives.
     */
    private var curLocation : Location? = null
    private val locationCallbacks = hashMapOf<String, (Location) -> Unit>()
    private lateinit var socket: Socket
    /**
     * Status values passed to these callbacks: 0 disconnected or failed (errors carry an "error"
     * field), 1 connected, 2 listening started, 3 listening stopped, 4 event payload.
     */
    private val socketioCallbacks = hashMapOf<String, (Int, JSONObject?) -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, homeFragment, "home")
            .commit()

        initCurrentLocation()
        initSocketIO()
    }
    override fun onDestroy() {
        super.onDestroy()
        //Disconnect from server
        listenSocketIO(false)
        // Location updates hold this activity through their callback until they are removed.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        // Cleared only after listenSocketIO(false), so current subscribers still receive status 3.
        socketioCallbacks.clear()
        socket.close()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        println("MenuItem: ${item.itemId}")
        when (item.itemId) {
            android.R.id.home -> {

                // Entries are named after their tag in pushFragment, so this is the tag of the
                // fragment on screen.
                val tag = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount-1).name
                println("Fragment Tag: ${tag}")
                // Same routing as onBackPressed, except that other tags pop the entry directly.
                when(tag) {
                    "feedback" -> { }
                    "navigate" -> {
                        if(NavigationHandler.isNavigate && NavigationHandler.fromSearch) {
                            //Pop back to search fragment
                            popToFragment("search")
                        } else {
                            popFragment()
                        }
                    }
                    else -> {
                        popFragment()
                    }
                }
                // The home item is consumed in every case, including "feedback", where nothing
                // happens.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /// Push New Fragment On Back Stack
    fun pushFragment(fragment: Fragment, tag: String) {
        val ft = supportFragmentManager
            .beginTransaction()
        // The pop_enter and pop_exit animations play when this entry is later popped.
        ft.setCustomAnimations(
            R.anim.enter,
            R.anim.exit,
            R.anim.pop_enter,
            R.anim.pop_exit
        )

        ft.replace(R.id.container, fragment, tag)
        // The entry name is what onBackPressed, onOptionsItemSelected and popToFragment look up.
        ft.addToBackStack(tag)
        ft.commit()
    }
    //Pop last fragment of the back stack
    private fun popFragment() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        }
    }
    fun popToFragment(tag: String) {

        // Because the pop is inclusive, the entry named tag is removed as well;
        // popToFragment("search") removes both navigate and search and shows what lay beneath
        // search.
        supportFragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
    override fun onBackPressed() {
        try {
            // With entries present, Back is routed by the top tag; with none, the home fragment is
            // showing and the double-press rule applies.
            if (supportFragmentManager.backStackEntryCount > 0) {
                val tag = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount-1).name
                println("Fragment Tag: ${tag}")
                when(tag) {
                    "feedback" -> { }
                    "navigate" -> {
                        if(NavigationHandler.isNavigate && NavigationHandler.fromSearch) {
                            //Pop back to search fragment
                            popToFragment("search")
                        } else {
                            super.onBackPressed()
                        }

                    }
                    else -> {
                        super.onBackPressed()
                    }
                }
            } else {
                // Example: a press at 0 s shows the toast, and a press at 1.5 s exits; if the
                // second press comes at 2.5 s the flag has reset, so the toast shows again.
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed()
                    return
                }

                doubleBackToExitPressedOnce = true
                Toast.makeText(
                    this,
                    "กดอีกครั้งเพื่อออกจากแอพ",
                    Toast.LENGTH_SHORT
                ).show()

                Handler(Looper.getMainLooper()).postDelayed(Runnable {
                    doubleBackToExitPressedOnce = false
                }, 2000)
            }

        } catch (e:Exception) {}
    }

    private fun initCurrentLocation() {
        println("Location: init")
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationRequest = LocationRequest.create()
        // The interval is 10000 ms, and the fastest interval is half of that, 5000 ms.
        val locUpdateInterval = 10000  //10 secs
        locationRequest.interval = locUpdateInterval.toLong()
        locationRequest.fastestInterval = (locUpdateInterval / 2).toLong()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                println("Location: location result")
                // Only the first non-null location of each batch is delivered.
                for (location in locationResult.locations) {
                    if(location!=null) {
                        invokeLocationCallback(location)
                        break
                    }

                }
            }
        }
        // Needs fusedLocationClient, locationRequest and locationCallback, all assigned above.
        allowLocation()
    }
    fun getCurrentLocation() : Location? {
        return curLocation
    }
    @SuppressLint("MissingPermission")
    private fun allowLocation() {
        // A request is made only when neither fine nor coarse permission is granted, so either one
        // is enough to start updates at once.
        if(ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            !=  PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            !=  PackageManager.PERMISSION_GRANTED) {
            println("Location: location not allow")
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                reqLocationCode
            )
        }
        else {
            println("Location: location is allowed")
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            // The last known location is delivered once so subscribers get a position before the
            // first update; it is skipped when the result is null.
            fusedLocationClient.lastLocation.addOnSuccessListener {
                if(it!=null) {
                    invokeLocationCallback(it)
                }
            }
        }
    }
    private fun invokeLocationCallback(location: Location) {
        println("Location: current - ${location.latitude}, ${location.longitude}")
        // Stored before the callbacks run, so a callback that calls getCurrentLocation sees this
        // value.
        curLocation = location
        for ((k,v) in locationCallbacks) {
            v(location)
        }
    }
    /**
     * Nothing is delivered on registration; the callback waits for the next location, while
     * getCurrentLocation gives the latest one.
     */
    fun addCurrentLocationUpdated(id: String, callback: (Location) -> Unit) {
        locationCallbacks[id] = callback
    }
    fun removeCurrentLocationUpdated(id: String) {
        locationCallbacks.remove(id)
    }



    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == reqLocationCode) {
            // On denial of both curLocation stays null and nothing asks again.
            if (grantResults.none { it == PackageManager.PERMISSION_GRANTED }) {

            } else {
                // Updates start here if fine or coarse (approximate) location was granted.
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) ==  PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) ==  PackageManager.PERMISSION_GRANTED) {
                    // Unlike allowLocation, no last known location is fetched here, so subscribers
                    // first hear from the next update.
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                }
            }
        }
    }

    private fun invokeSocketIOCallback(status: Int, data: JSONObject?) {

        // Callbacks run in hash map order, so subscribers cannot rely on any order among
        // themselves.
        for ((k,v) in socketioCallbacks) {
            v(status, data)
        }
    }
    fun addSocketIOUpdated(id: String, callback: (Int, JSONObject?) -> Unit) {
        // The connection opens on demand when the first subscriber arrives; socket must already be
        // assigned by initSocketIO.
        if(!socket.isActive) {
            socket.connect()
        }
        val isNewId = !socketioCallbacks.containsKey(id)
        socketioCallbacks[id] = callback

        // The event handler is registered when a new id leaves exactly one entry in the map, which
        // covers the first subscriber; a subscriber replacing its own callback registers nothing.
        if(isNewId && socketioCallbacks.size==1) {   //Start listening with the first callback
            listenSocketIO(true)
        }
    }
    fun removeSocketIOUpdated(id: String) {
        socketioCallbacks.remove(id)

        // Only the event handler is removed; the connection stays open until onDestroy closes it.
        if(socketioCallbacks.size==0) {           //Stop listening after the last callback
            listenSocketIO(false)
        }
    }
    private fun initSocketIO() {
        try {
            val options: IO.Options = IO.Options()
            options.path = Constant.socketioPath
            // forceNew gives this socket its own connection; a failed connection is retried at
            // most 3 times, with a 2000 ms timeout.
            options.forceNew = true
            options.reconnectionAttempts = 3
            options.timeout = 2000L

            // Creating the socket does not connect it; connecting is left to addSocketIOUpdated.
            socket = IO.socket(Constant.socketioUrl, options)
            // Socket events arrive on the socket's own thread; every status is posted to the UI
            // thread, where the callbacks are added and removed.
            socket.on(Socket.EVENT_CONNECT) {
                runOnUiThread { invokeSocketIOCallback(1, null) }
            }
            socket.on(Socket.EVENT_DISCONNECT) {
                runOnUiThread { invokeSocketIOCallback(0, null) }
            }
            socket.on(Socket.EVENT_CONNECT_ERROR) {
                val json = JSONObject()
                val msg = StringBuilder()
                // Every argument of the error event is joined, each followed by a newline.
                for (a in it) {
                    msg.append(a.toString()).append("\n")
                }
                json.put("error",msg.toString())
                runOnUiThread { invokeSocketIOCallback(0, json) }
            }

        } catch (e: Exception) {
            // On failure, subscribers get status 0 with the exception text and setup is retried
            // after 5000 ms; during onCreate none are registered yet.
            val json = JSONObject()
            json.put("error","Exception: ${e}")
            invokeSocketIOCallback(0, json)

            Handler(Looper.getMainLooper()).postDelayed({
                initSocketIO()
            }, 5000L)
        }
    }
    private fun listenSocketIO(yes: Boolean) {
        if(yes) {
            socket.on("TU-NGV-TUGREAT") {

                // The first argument is parsed as JSON from its string form.
                val json = JSONObject(it[0].toString())
                // This event's callbacks are posted to the UI thread so they can touch views.
                runOnUiThread {
                    invokeSocketIOCallback(4,json)
                }

            }
            // Status 2 goes out at once to the subscribers present now.
            invokeSocketIOCallback(2,null)
        } else {
            // Removes every handler for this event, not only the one added above.
            socket.off("TU-NGV-TUGREAT")
            invokeSocketIOCallback(3,null)
        }
    }
}
