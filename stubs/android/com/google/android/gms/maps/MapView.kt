// Part of the Google Maps stand-in (Play services' maps, which no machine here has): the view that a
// SupportMapFragment shows. The map type is its background colour, polylines are drawn as lines, and
// each marker is a clickable child TextView with its icon above its title, centred on its position.
package com.google.android.gms.maps

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng

@SuppressLint("ViewConstructor")
internal class MapView(context: Context, private val map: GoogleMap) : FrameLayout(context) {
    private val paint = Paint().apply { strokeWidth = 4 * resources.displayMetrics.density; style = Paint.Style.STROKE }

    init {
        setWillNotDraw(false)
        // A tap reports the camera target, not the tapped point that Google Maps passes to
        // onMapClick.
        setOnClickListener { map.mapClickListener?.onMapClick(map.target) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post { refresh() }
    }

    fun refresh() {
        setBackgroundColor(when (map.mapType) {
            GoogleMap.MAP_TYPE_NORMAL -> Color.rgb(238, 232, 220)
            GoogleMap.MAP_TYPE_SATELLITE -> Color.rgb(47, 79, 47)
            GoogleMap.MAP_TYPE_TERRAIN -> Color.rgb(200, 184, 138)
            else -> Color.WHITE
        })
        removeAllViews()
        for (marker in map.markers.toList()) {
            val view = TextView(context)
            view.text = marker.title
            view.gravity = Gravity.CENTER
            marker.options.icon?.let {
                view.setCompoundDrawablesWithIntrinsicBounds(null, BitmapDrawable(resources, it.bitmap), null, null)
            }
            view.rotation = marker.rotation
            // The listener's result is ignored, whereas Google Maps, when it returns false, still
            // centres the camera and opens the info window.
            view.setOnClickListener { map.markerClickListener?.onMarkerClick(marker) }
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            val (x, y) = toScreen(marker.position)
            view.translationX = x - view.measuredWidth * marker.options.anchorU
            view.translationY = y - view.measuredHeight * marker.options.anchorV
            addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (line in map.polylines) {
            paint.color = line.options.color
            line.options.points.zipWithNext { a, b ->
                val (x1, y1) = toScreen(a)
                val (x2, y2) = toScreen(b)
                canvas.drawLine(x1, y1, x2, y2, paint)
            }
        }
    }

    private fun toScreen(point: LatLng): Pair<Float, Float> {
        val scale = map.pixelsPerDegree()
        return Pair((width / 2 + (point.longitude - map.target.longitude) * scale).toFloat(),
            (height / 2 - (point.latitude - map.target.latitude) * scale).toFloat())
    }
}
