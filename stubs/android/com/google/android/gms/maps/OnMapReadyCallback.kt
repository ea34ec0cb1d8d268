// Stand-in for Google Maps' OnMapReadyCallback (Play services' maps, which no machine here has).
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
