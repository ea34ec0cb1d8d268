// Stand-in for Google Maps' LatLng (Play services' maps, which no machine here has): a plain point.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
