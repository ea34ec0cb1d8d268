// Stand-in for Google Maps' GoogleMap (its renderer lives in Play services, which no machine here has).
// It keeps the markers, polylines, camera and map type, and shows them in the view of the
// SupportMapFragment that holds it: each marker a clickable child view with its icon and title.
// Camera moves call the move-started, then the idle listener.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

class GoogleMap internal constructor() {
    fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
    fun interface OnMapClickListener { fun onMapClick(latLng: LatLng) }
    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_DEVELOPER_ANIMATION = 3
        }
    }
    fun interface OnCameraIdleListener { fun onCameraIdle() }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
    }

    internal val markers = ArrayList<Marker>()
    internal val polylines = ArrayList<Polyline>()
    internal var target = LatLng(0.0, 0.0)
    internal var zoom = 15f
    internal var view: MapView? = null
        set(value) { field = value; redraw() }
    internal var markerClickListener: OnMarkerClickListener? = null
    internal var mapClickListener: OnMapClickListener? = null
    private var moveStartedListener: OnCameraMoveStartedListener? = null
    private var idleListener: OnCameraIdleListener? = null

    var mapType = MAP_TYPE_NORMAL
        set(value) { field = value; redraw() }

    fun addMarker(options: MarkerOptions): Marker? = Marker(this, options).also { markers.add(it); redraw() }

    fun addPolyline(options: PolylineOptions) = Polyline(options).also { polylines.add(it); redraw() }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClickListener = listener }
    fun setOnMapClickListener(listener: OnMapClickListener?) { mapClickListener = listener }
    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) { moveStartedListener = listener }
    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) { idleListener = listener }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun moveCamera(update: CameraUpdate) {
        moveStartedListener?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
        val bounds = update.bounds
        if (bounds != null) {
            target = bounds.center
            val width = (view?.width ?: 0) - 2 * update.padding
            val height = (view?.height ?: 0) - 2 * update.padding
            val spanLon = max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-6)
            val spanLat = max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-6)
            // The largest zoom whose pixels per degree fit both spans; with no laid-out view it stays.
            if (width > 0 && height > 0) zoom = zoomFor(min(width / spanLon, height / spanLat))
        } else {
            update.target?.let { target = it }
            update.zoom?.let { zoom = it }
        }
        redraw()
        idleListener?.onCameraIdle()
    }

    internal fun remove(marker: Marker) {
        markers.remove(marker)
        redraw()
    }

    internal fun redraw() {
        view?.refresh()
    }

    /** Pixels per degree of longitude at the current zoom (256 px show the world at zoom 0). */
    internal fun pixelsPerDegree() = 256.0 * Math.pow(2.0, zoom.toDouble()) / 360.0 * density()

    private fun zoomFor(pixelsPerDegree: Double) = (ln(pixelsPerDegree * 360.0 / 256.0 / density()) / ln(2.0)).toFloat()

    private fun density() = view?.resources?.displayMetrics?.density ?: 1f
}
