/*
 * Helpers for map and list UI: turning a drawable resource into a bitmap, styling a bus-name label
 * in one of a fixed set of colors, and measuring straight-line distance between two coordinates.
 * All members are stateless companion functions, so callers use them directly on Util without an
 * instance.
 */
package com.zalmefen.tuaround.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.zalmefen.tuaround.R

class Util {

    companion object{

        /**
         * Renders the drawable at its intrinsic size onto a new ARGB_8888 bitmap; the resource
         * must exist and report positive intrinsic width and height, or createBitmap throws.
         */
        fun bitmapFromShape(context: Context, resId: Int): Bitmap {
            val vectorDrawable: Drawable = ContextCompat.getDrawable(context, resId)!!
            val bitmap: Bitmap = Canvas().let { canvas ->
                Bitmap.createBitmap(vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888).also {
                    canvas.setBitmap(it)
                    vectorDrawable.setBounds(0, 0, vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight)
                    vectorDrawable.draw(canvas)
                }
            }
            return bitmap
        }

        fun setBusTextView(context: Context, textView: TextView, name: String, colorStr: String){
            // Matching is exact and case-sensitive, so "Red" or an unknown name falls back to
            // black.
            val color = when(colorStr){
                "red" -> ContextCompat.getColor(context, R.color.evred)
                "green" -> ContextCompat.getColor(context, R.color.evgreen)
                "blue" -> ContextCompat.getColor(context, R.color.evblue)
                "yellow" -> ContextCompat.getColor(context, R.color.evyellow)
                "purple" -> ContextCompat.getColor(context, R.color.evpurple)
                else -> ContextCompat.getColor(context, R.color.black)
            }
            textView.setTextColor(color)
            setTextViewDrawableColor(textView, color)
            textView.text = name
            // The view's background must be a GradientDrawable or this cast throws; stroke width
            // is density truncated to whole pixels, e.g. 2.75 gives 2 px.
            val drawable = (textView.background as GradientDrawable)
            drawable.setStroke(
                context.getResources().getDisplayMetrics().density.toInt(),
                color
            )
        }

        private fun setTextViewDrawableColor(textView: TextView, color: Int) {
            for (drawable in textView.compoundDrawablesRelative) {
                if (drawable != null) {
                    // Mutating first keeps the color filter from tinting other views that share
                    // this drawable's constant state.
                    drawable.mutate()
                }
                drawable?.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
            }
        }

        /**
         * Haversine great-circle distance on a sphere of equatorial radius; one degree of latitude
         * gives c ≈ 0.017453 and d ≈ 111.32 km, returned as 111319 m.
         */
        fun measureMeter(latlng1: LatLng, latlng2: LatLng): Int {  // generally used geo measurement function
            val R = 6378.137; // Radius of earth in KM
            val dLat = latlng2.latitude * Math.PI / 180 - latlng1.latitude * Math.PI / 180;
            val dLon =
                latlng2.longitude * Math.PI / 180 - latlng1.longitude * Math.PI / 180;
            val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(latlng1.latitude * Math.PI / 180) * Math.cos(latlng2.latitude * Math.PI / 180) *
                    Math.sin(dLon / 2) * Math.sin(dLon / 2);
            val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            val d = R * c;
            // Conversion to Int truncates toward zero, dropping the fractional meter.
            return (d * 1000).toInt(); // meters
        }
    }


}
