// Stand-in for Google Maps' Marker (Play services' maps, which no machine here has): every change
// redraws the map view that shows it.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, internal val options: MarkerOptions) {
    var position: LatLng
        get() = options.position
        set(value) { options.position = value; map.redraw() }
    val title: String?
        get() = options.title
    var rotation = 0f
        set(value) { field = value; map.redraw() }
    var snippet: String? = null
    var tag: Any? = null

    fun setIcon(icon: BitmapDescriptor?) {
        options.icon = icon
        map.redraw()
    }

    fun remove() = map.remove(this)
}
