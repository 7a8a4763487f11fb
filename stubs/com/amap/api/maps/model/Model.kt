/* Stand-in for AMap's map SDK (see README): coordinates, camera positions, icons and markers. */
package com.amap.api.maps.model

import android.graphics.Bitmap
import com.amap.api.maps.AMap

class LatLng(val latitude: Double, val longitude: Double)

class CameraPosition(val target: LatLng, val zoom: Float)

class BitmapDescriptor internal constructor(private val bitmap: Bitmap) {
  internal val width = bitmap.width
  internal val height = bitmap.height

  fun recycle() = bitmap.recycle()
}

object BitmapDescriptorFactory {
  fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap)
}

class MarkerOptions {
  internal var latLng: LatLng? = null
  internal var anchorU = 0.5f
  internal var anchorV = 1f
  internal var titleText: String? = null

  fun position(latLng: LatLng) = apply { this.latLng = latLng }

  fun anchor(u: Float, v: Float) = apply {
    anchorU = u
    anchorV = v
  }

  fun title(title: String) = apply { titleText = title }
}

class Marker internal constructor(private val map: AMap, options: MarkerOptions) {
  /**
   * The position is fixed when the marker is made in this stub, while AMap's Marker can be moved
   * with setPosition.
   */
  val position: LatLng = checkNotNull(options.latLng) { "a marker needs a position" }
  var zIndex = 0f
  var `object`: Any? = null
  internal var descriptor: BitmapDescriptor? = null
  internal var anchorU = options.anchorU
  internal var anchorV = options.anchorV

  fun setIcon(icon: BitmapDescriptor) {
    descriptor = icon
  }

  fun setAnchor(u: Float, v: Float) {
    anchorU = u
    anchorV = v
  }

  fun remove() {
    map.markers.remove(this)
  }
}
