// Stand-in for Google Maps' SupportMapFragment (its renderer lives in Play services, which no machine
// here has): a real androidx Fragment that, as the real one does, makes a new GoogleMap, without
// markers, lines or listeners, each time its view is created, and shows it in a MapView.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private var map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        map = GoogleMap()
        return MapView(inflater.context, map).also { map.view = it }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        map.view = null
    }

    /** The map is handed over on the main thread once its view is on screen, as on a phone: View.post holds it until then. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        val ready = Runnable { callback.onMapReady(map) }
        map.view?.post(ready) ?: Handler(Looper.getMainLooper()).post(ready)
    }
}
