/* Stand-in for AMap's map SDK (see README): a camera move to a target and zoom. */
package com.amap.api.maps

import com.amap.api.maps.model.LatLng

class CameraUpdate internal constructor(internal val target: LatLng, internal val zoom: Float)

object CameraUpdateFactory {
  fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}
