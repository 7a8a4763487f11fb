/*
 * Stand-in for AMap's map SDK (see README): the map view. It draws no tiles, only a plain
 * background for the map type; it reports itself loaded once after it is created and laid out, and
 * while resumed it turns touches into drags (camera pans) and taps (marker or map clicks).
 */
package com.amap.api.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot

class TextureMapView(context: Context) : FrameLayout(context) {
  val map = AMap(this)
  private var created = false
  private var resumed = false
  private var loaded = false
  private var dragging = false
  private var lastX = 0f
  private var lastY = 0f
  private var downX = 0f
  private var downY = 0f

  init {
    check(MapsInitializer.privacyShown && MapsInitializer.privacyAgreed) { "AMap's privacy terms were not shown and agreed" }
    setWillNotDraw(false)
  }

  fun onCreate(savedInstanceState: Bundle?) {
    created = true
    requestLayout()
  }

  fun onResume() {
    resumed = created
  }

  fun onPause() {
    resumed = false
  }

  fun onDestroy() {
    created = false
    resumed = false
    map.markers.clear()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    if (created && !loaded) {
      loaded = true
      post { if (created) map.loadedListener?.onMapLoaded() }
    }
  }

  override fun onDraw(canvas: Canvas) {
    canvas.drawColor(if (map.mapType == AMap.MAP_TYPE_SATELLITE) Color.rgb(46, 74, 50) else Color.rgb(242, 239, 233))
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (!resumed) return false
    map.touchListener?.onTouch(event)
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        dragging = false
        downX = event.x
        downY = event.y
        lastX = downX
        lastY = downY
      }
      MotionEvent.ACTION_MOVE -> {
        dragging = dragging || hypot(event.x - downX, event.y - downY) > ViewConfiguration.get(context).scaledTouchSlop
        if (dragging) {
          map.panBy(lastX - event.x, lastY - event.y)
          lastX = event.x
          lastY = event.y
        }
      }
      MotionEvent.ACTION_UP ->
        if (dragging) map.cameraListener?.onCameraChangeFinish(map.camera) else map.tap(event.x, event.y)
    }
    return true
  }
}
