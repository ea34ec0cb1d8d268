// Stand-in for Google Maps' BitmapDescriptor(Factory) (Play services' maps, which no machine here has):
// a descriptor is the marker's bitmap.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(internal val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}
