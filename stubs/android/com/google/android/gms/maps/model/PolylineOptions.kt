// Stand-in for Google Maps' PolylineOptions and Polyline (Play services' maps, which no machine here
// has): the points and colour that the map view draws.
package com.google.android.gms.maps.model

import android.graphics.Color

class PolylineOptions {
    var color = Color.BLACK
        private set
    internal val points = ArrayList<LatLng>()

    fun color(color: Int) = apply { this.color = color }
    fun add(point: LatLng) = apply { points.add(point) }
}

class Polyline internal constructor(internal val options: PolylineOptions)
