// Stand-in for Play services' LocationCallback and LocationResult (the fused location provider, which
// no machine here has).
package com.google.android.gms.location

import android.location.Location

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class LocationResult internal constructor(val locations: List<Location>)
