/*
 * Stand-in for AMap's map SDK (see README): the map's state, listeners and markers, and a Web
 * Mercator projection at the camera's zoom with the camera's target at the view's centre.
 */
package com.amap.api.maps

import android.graphics.Point
import android.graphics.RectF
import android.view.MotionEvent
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sinh

class UiSettings internal constructor() {
  var isZoomControlsEnabled = true
  var isMyLocationButtonEnabled = false
  var isScaleControlsEnabled = false
  var isRotateGesturesEnabled = true
  var isTiltGesturesEnabled = true
}

class AMap internal constructor(private val view: TextureMapView) {
  fun interface OnMapLoadedListener {
    fun onMapLoaded()
  }

  fun interface OnMarkerClickListener {
    fun onMarkerClick(marker: Marker): Boolean
  }

  fun interface OnMapTouchListener {
    fun onTouch(event: MotionEvent)
  }

  fun interface OnMapClickListener {
    fun onMapClick(latLng: LatLng)
  }

  interface OnCameraChangeListener {
    fun onCameraChange(position: CameraPosition)

    fun onCameraChangeFinish(position: CameraPosition)
  }

  var mapType = MAP_TYPE_NORMAL
    set(value) {
      field = value
      view.invalidate()
    }
  val uiSettings = UiSettings()
  val projection = Projection()
  internal var camera = CameraPosition(LatLng(39.9087, 116.3975), 10f)
  internal val markers = mutableListOf<Marker>()
  internal var loadedListener: OnMapLoadedListener? = null
  private var markerClickListener: OnMarkerClickListener? = null
  internal var touchListener: OnMapTouchListener? = null
  internal var cameraListener: OnCameraChangeListener? = null
  private var clickListener: OnMapClickListener? = null

  fun setOnMapLoadedListener(listener: OnMapLoadedListener) {
    loadedListener = listener
  }

  fun setOnMarkerClickListener(listener: OnMarkerClickListener) {
    markerClickListener = listener
  }

  fun setOnMapTouchListener(listener: OnMapTouchListener) {
    touchListener = listener
  }

  fun setOnCameraChangeListener(listener: OnCameraChangeListener) {
    cameraListener = listener
  }

  fun setOnMapClickListener(listener: OnMapClickListener) {
    clickListener = listener
  }

  fun addMarker(options: MarkerOptions) = Marker(this, options).also { markers += it }

  fun moveCamera(update: CameraUpdate) {
    camera = CameraPosition(update.target, update.zoom)
    cameraListener?.onCameraChangeFinish(camera)
  }

  /** Moves the camera's target by a drag of (dx, dy) pixels. */
  internal fun panBy(dx: Float, dy: Float) {
    camera = CameraPosition(projection.fromScreenLocation(view.width / 2f + dx, view.height / 2f + dy), camera.zoom)
    cameraListener?.onCameraChange(camera)
  }

  /** A tap goes to the topmost marker whose icon, placed by its anchor, covers it, else to the map. */
  internal fun tap(x: Float, y: Float) {
    // The sort is stable, so among equal zIndex the marker added last stays on top.
    val hit = markers.reversed().sortedByDescending { it.zIndex }.firstOrNull { marker ->
      val icon = marker.descriptor ?: return@firstOrNull false
      // A marker with no icon set was skipped just above, so in this stub it can never be tapped,
      // whereas AMap draws such a marker with its default icon.
      val at = projection.toScreenLocation(marker.position)
      val left = at.x - marker.anchorU * icon.width
      val top = at.y - marker.anchorV * icon.height
      RectF(left, top, left + icon.width, top + icon.height).contains(x, y)
    }
    if (hit != null) markerClickListener?.onMarkerClick(hit) else clickListener?.onMapClick(projection.fromScreenLocation(x, y))
  }

  inner class Projection internal constructor() {
    private val worldSize get() = 256 * view.resources.displayMetrics.density * 2.0.pow(camera.zoom.toDouble())

    private fun worldX(latLng: LatLng) = (latLng.longitude + 180) / 360 * worldSize

    private fun worldY(latLng: LatLng): Double {
      val sine = sin(latLng.latitude * PI / 180)
      return (0.5 - ln((1 + sine) / (1 - sine)) / (4 * PI)) * worldSize
    }

    fun toScreenLocation(latLng: LatLng) = Point(
      (view.width / 2.0 + worldX(latLng) - worldX(camera.target)).roundToInt(),
      (view.height / 2.0 + worldY(latLng) - worldY(camera.target)).roundToInt(),
    )

    internal fun fromScreenLocation(x: Float, y: Float): LatLng {
      val worldX = worldX(camera.target) + x - view.width / 2.0
      val worldY = worldY(camera.target) + y - view.height / 2.0
      return LatLng(atan(sinh(PI * (1 - 2 * worldY / worldSize))) * 180 / PI, worldX / worldSize * 360 - 180)
    }
  }

  companion object {
    const val MAP_TYPE_NORMAL = 1
    const val MAP_TYPE_SATELLITE = 2
  }
}
