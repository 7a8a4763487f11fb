/*
 * Renders a native AMap map inside an Expo view, driven by a JSON string that is stored in
 * `pending` and applied by `update`. `update` creates the TextureMapView lazily once consent and
 * `configured` allow it. It rebuilds markers only when the points text changes and moves the
 * camera only when the camera text changes, then calls `refreshMarkerIcons`. That pass decides
 * which marker labels expand and draws their bitmaps through `markerIcon` or `fieldMarkerIcon`,
 * caching markers, icons and style signatures in three maps keyed by point id. Map listeners
 * report readiness, taps and drag-ended camera positions to JS, and `dispose` turns every later
 * call into a no-op.
 */
package expo.modules.xunyuamap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.widget.LinearLayout

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.viewevent.ViewEventCallback
import expo.modules.kotlin.views.ExpoView

import org.json.JSONArray
import org.json.JSONObject

class CyvedorAMapView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout = true
  /**
   * Once set by dispose this never goes back to false, so update, resume, pause and the map
   * listeners all stop acting.
   */
  private var disposed = false
  private var mapView: TextureMapView? = null
  val onSelectSpot: ViewEventCallback<Map<String, Any>> by EventDispatcher()
  val onReady: ViewEventCallback<Map<String, Any>> by EventDispatcher()
  val onMapError: ViewEventCallback<Map<String, Any>> by EventDispatcher()
  val onCameraIdle: ViewEventCallback<Map<String, Any>> by EventDispatcher()
  /**
   * Raw JSON payload. update returns at once while it is blank, and refreshMarkerIcons parses it
   * again on each call instead of receiving the points directly.
   */
  var pending = ""
  /**
   * Text of the last points array used to build markers; identical text on a later update skips
   * the remove-and-rebuild.
   */
  private var markerSignature = ""
  /**
   * Text of the last applied camera object, so resending the same camera does not pull the map
   * back after the user has panned.
   */
  private var cameraSignature = ""
  private var selected = ""
  /**
   * Set by touch moves and cleared at the end of every camera-change-finish, so only drag-driven
   * camera stops are reported.
   */
  private var gestureMoving = false
  /**
   * Icons are kept so they can be recycled when replaced, on a marker rebuild, or in dispose.
   */
  private val markerIcons = mutableMapOf<String, BitmapDescriptor>()
  /**
   * Per-id signature of the last drawn style; a marker's icon is redrawn only when this changes.
   */
  private val markerStyles = mutableMapOf<String, String>()
  private val markers = mutableMapOf<String, Marker>()

  // 地图 SDK 需要 GCJ-02，将 WGS84 坐标转换后使用。
  private fun coordinate(lat: Double, lng: Double): LatLng =
    CoordinateConverter(context)
      .from(CoordinateConverter.CoordType.GPS)
      .coord(LatLng(lat, lng))
      .convert()

  /**
   * A null or missing count becomes -1 (no count text). For example, label "ABCDEFGHI" with count
   * 3 gives "ABCDEFG · 3新" when detailed and "3" when compact; a count of 0 gives "✓", and -1
   * compact gives an empty string.
   */
  private fun markerText(point: JSONObject, detailed: Boolean): String {
    val count = if (point.isNull("count")) -1 else point.optInt("count", -1)
    val label = point.optString("label", point.optString("name")).take(7)
    val countText = when {
      count < 0 -> ""
      count == 0 -> " · 已点亮"
      else -> " · ${count}新"
    }
    if (detailed) return label + countText
    return when {
      count < 0 -> ""
      count == 0 -> "✓"
      else -> count.toString()
    }
  }

  /**
   * Draws a numbered circular badge, plus a pill to its right when a label is expanded. At density
   * 2 with labelTier 2 and labelWidth 80, the bitmap is 72 + 160 + 4 = 236 by 80 px.
   */
  private fun fieldMarkerIcon(point: JSONObject, active: Boolean, detailed: Boolean): BitmapDescriptor {
    val density = resources.displayMetrics.density
    val circle = 36 * density
    // Space for the pill is reserved only at labelTier 2 or higher; update uses the same rule for
    // the anchor, so the two must stay in step.
    val pill = if (point.optInt("labelTier") >= 2) point.optDouble("labelWidth", 0.0).toFloat() * density else 0f
    val width = circle + pill + 2 * density
    val height = 40 * density
    val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val cx = 18 * density
    val cy = 20 * density
    val activeSeal = "#9A6048"
    val readySeal = "#155F68"
    paint.color = Color.parseColor(if (active) activeSeal else readySeal)
    canvas.drawCircle(cx, cy, 17 * density, paint)
    paint.color = Color.WHITE
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 2.5f * density
    canvas.drawCircle(cx, cy, 17 * density, paint)
    paint.style = Paint.Style.FILL
    paint.textSize = 16 * density
    paint.isFakeBoldText = true
    val number = point.optInt("number").toString()
    // Centers the number horizontally by its measured width and vertically by offsetting the
    // baseline by half of ascent plus descent.
    canvas.drawText(number, cx - paint.measureText(number) / 2, cy - (paint.ascent() + paint.descent()) / 2, paint)
    if (detailed && pill > 0f) {
      val rect = RectF(circle, 5 * density, circle + pill, 35 * density)
      paint.color = Color.parseColor(if (active) "#FFF8EC" else "#FFFFFF")
      canvas.drawRoundRect(rect, 6 * density, 6 * density, paint)
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = density
      paint.color = Color.parseColor(if (active) activeSeal else readySeal)
      canvas.drawRoundRect(rect, 6 * density, 6 * density, paint)
      paint.style = Paint.Style.FILL
      // A non-empty tag is drawn first in the active colour, and the label then starts after the
      // tag's width plus 3dp.
      var textX = circle + 5 * density
      val tag = point.optString("tag")
      if (tag.isNotEmpty()) {
        paint.textSize = 11 * density
        paint.color = Color.parseColor(activeSeal)
        canvas.drawText(tag, textX, cy - (paint.ascent() + paint.descent()) / 2, paint)
        textX += paint.measureText(tag) + 3 * density
      }
      paint.textSize = 13 * density
      paint.color = Color.parseColor("#172235")
      canvas.drawText(
        point.optString("label"),
        textX,
        cy - (paint.ascent() + paint.descent()) / 2,
        paint
      )
    }
    return BitmapDescriptorFactory.fromBitmap(bitmap)
  }

  /**
   * Non-field markers are rounded bubbles with a downward tip whose point sits at the bottom of
   * the bitmap, matching the (0.5, 1) anchor set in update.
   */
  private fun markerIcon(point: JSONObject, active: Boolean, detailed: Boolean): BitmapDescriptor {
    if (point.optBoolean("fieldStyle")) return fieldMarkerIcon(point, active, detailed)
    val density = resources.displayMetrics.density
    val tone = point.optString("tone", "public")
    val title = markerText(point, detailed)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.textSize = (if (detailed) 12 else 9) * density
    paint.isFakeBoldText = active
    // At density 2 with detailed text measuring 50 px: width = max(64, 50 + 40) = 90, height 62,
    // tip reaches 76, so the bitmap is 92 by 78 px.
    val width = maxOf(
      (if (detailed) 32 else 16) * density,
      paint.measureText(title) + (if (detailed) 20 else 6) * density
    )
    val height = (if (detailed) 31 else 16) * density
    val pointed = height + 7 * density
    val bitmap = Bitmap.createBitmap(width.toInt() + 2, pointed.toInt() + 2, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The selected marker always uses the dark fill, whatever its tone.
    val base = if (active) "#172235" else when (tone) {
      "pending" -> "#9A6048"
      "seen" -> "#2C725F"
      else -> "#45677B"
    }
    paint.color = Color.parseColor(base)
    val rect = RectF(density, density, width, height)
    val radius = 12 * density
    canvas.drawRoundRect(rect, radius, radius, paint)
    val tip = Path().apply {
      moveTo(width / 2 - 4 * density, height - density)
      lineTo(width / 2, pointed)
      lineTo(width / 2 + 4 * density, height - density)
      close()
    }
    canvas.drawPath(tip, paint)
    paint.color = Color.WHITE
    // Only compact bubbles get a white outline.
    if (!detailed) {
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = density
      canvas.drawRoundRect(rect, radius, radius, paint)
      paint.style = Paint.Style.FILL
    }
    canvas.drawText(
      title,
      (width - paint.measureText(title)) / 2,
      height / 2 - (paint.ascent() + paint.descent()) / 2,
      paint
    )
    return BitmapDescriptorFactory.fromBitmap(bitmap)
  }

  // 标签分层：选中项始终展开；其余在可见、不重叠且未超出数量时展开。
  private fun refreshMarkerIcons() {
    // Does nothing until the map exists and pending parses, since screen projection needs a live
    // map.
    val view = mapView ?: return
    val current = view.map ?: return
    val data = runCatching { JSONObject(pending) }.getOrNull() ?: return
    val points = data.optJSONArray("points") ?: return
    val density = resources.displayMetrics.density
    val measure = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * density }
    // Screen rectangles already claimed in this pass; a later label that intersects one stays
    // compact.
    val placed = mutableListOf<RectF>()
    // Expanded labels other than the selected one are capped at 6.
    var otherLabelsShown = 0
    // 选中项优先占据布局槽位，其余按 labelTier 从高到低排序。
    val ordered = (0 until points.length()).map { points.getJSONObject(it) }
      .sortedWith(
        compareByDescending<JSONObject> { it.optString("id") == selected }
          .thenByDescending { it.optInt("labelTier") }
      )
    // Order matters because earlier points claim space first: with 8 visible, non-overlapping,
    // unselected points, the first 6 by tier expand and the last 2 stay compact.
    ordered.forEach { point ->
      val id = point.getString("id")
      // Points skipped during marker creation because of invalid coordinates have no marker and
      // are passed over here.
      val marker = markers[id] ?: return@forEach
      val active = id == selected
      val pt = current.projection.toScreenLocation(marker.position)
      val field = point.optBoolean("fieldStyle")
      // Estimated expanded width: badge plus pill for field markers, or 28dp padding plus the
      // detailed text at 12dp for bubbles.
      val labelWidth = if (field) {
        (36f + point.optDouble("labelWidth", 0.0).toFloat()) * density
      } else {
        28 * density + measure.measureText(markerText(point, detailed = true))
      }
      // Field markers are anchored at the badge centre, so their box starts 18dp left of the
      // point. Bubbles sit above the point, from 42dp above to 4dp below.
      val box = if (field) {
        val headingAnchorX = 18 * density
        val headingAnchorY = 22 * density
        RectF(
          pt.x - headingAnchorX,
          pt.y - headingAnchorY,
          pt.x - headingAnchorX + labelWidth,
          pt.y + headingAnchorY
        )
      } else {
        RectF(
          pt.x - labelWidth / 2,
          pt.y - 42 * density,
          pt.x + labelWidth / 2,
          pt.y + 4 * density
        )
      }
      // `width` and `height` here are this view's pixel size, so only points on screen can claim a
      // slot.
      val visible = pt.x in 0..width && pt.y in 0..height
      val textVisible = if (field) point.optInt("labelTier") >= 2 else true
      // 右上角区域内的字牌不展开。
      val rightColumnBlocked = field &&
        box.right > width - 70 * density &&
        pt.y < 174 * density
      // A label with no text never expands, even when selected. Otherwise the selected point
      // always expands, ignoring overlap and the cap.
      val show = when {
        !textVisible -> false
        active -> true
        visible && !rightColumnBlocked && otherLabelsShown < 6 -> !placed.any { RectF.intersects(it, box) }
        else -> false
      }
      // 选中但无字牌的编号锚点仍占位，其他字牌不得与之重叠。
      if (field && active && !textVisible) {
        val focusAnchorX = 18 * density
        val focusAnchorY = 22 * density
        placed += RectF(
          pt.x - focusAnchorX,
          pt.y - focusAnchorY,
          pt.x + focusAnchorX,
          pt.y + focusAnchorY
        )
      }
      if (show) {
        placed += box
        if (!active) otherLabelsShown += 1
      }
      // The signature joins the point text with both flags, so panning redraws only markers whose
      // expansion actually changed.
      val signature = "$point$active$show"
      if (markerStyles[id] != signature) {
        val icon = markerIcon(point, active, show)
        marker.setIcon(icon)
        // Selected draws above expanded, and expanded above compact.
        marker.zIndex = if (active) 100f else if (show) 30f else 5f
        // put returns the replaced icon, which is recycled so the old bitmap is released.
        markerIcons.put(id, icon)?.recycle()
        markerStyles[id] = signature
      }
    }
  }

  /**
   * Any exception, such as a missing camera or lat, is caught and reported as a fixed onMapError
   * message.
   */
  fun update() {
    if (disposed || pending.isBlank()) return
    try {
      val data = JSONObject(pending)
      if (!data.optBoolean("consent") || !configured(context)) return
      val view = mapView ?: run {
        // Privacy state is reported to the SDK before the map view is constructed.
        MapsInitializer.updatePrivacyShow(context, true, true)
        MapsInitializer.updatePrivacyAgree(context, true)
        val created = TextureMapView(context)
        mapView = created
        addView(created, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        // The view is created outside the activity callbacks, so it is created and resumed here;
        // resume and pause forward later lifecycle changes.
        created.onCreate(null)
        created.onResume()
        created.map.uiSettings.apply {
          isZoomControlsEnabled = false
          isMyLocationButtonEnabled = false
          isScaleControlsEnabled = true
          isRotateGesturesEnabled = false
          isTiltGesturesEnabled = false
        }
        // Labels are laid out again once the map has loaded, because screen positions are only
        // meaningful then.
        created.map.setOnMapLoadedListener {
          if (!disposed) {
            refreshMarkerIcons()
            onReady(emptyMap())
          }
        }
        // The marker's object holds the point id; returning true marks the click as handled.
        created.map.setOnMarkerClickListener { marker ->
          (marker.`object` as? String)?.let { onSelectSpot(mapOf("id" to it)) }
          true
        }
        // 记录手势拖动，相机停止后据此通知 JS 侧。
        created.map.setOnMapTouchListener { event ->
          if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            gestureMoving = true
          }
        }
        created.map.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
          override fun onCameraChange(position: CameraPosition) = Unit

          // Camera moves made by update's moveCamera have no preceding drag, so they are not
          // echoed back through onCameraIdle; labels are re-laid out after every stop.
          override fun onCameraChangeFinish(position: CameraPosition) {
            if (!disposed && gestureMoving) {
              onCameraIdle(mapOf("lat" to position.target.latitude, "lng" to position.target.longitude))
            }
            if (!disposed) refreshMarkerIcons()
            gestureMoving = false
          }
        })
        // Tapping empty map space sends an empty id.
        created.map.setOnMapClickListener { onSelectSpot(mapOf("id" to "")) }
        created
      }
      val aMap = view.map
      val wantedType = if (data.optBoolean("satellite")) AMap.MAP_TYPE_SATELLITE else AMap.MAP_TYPE_NORMAL
      if (aMap.mapType != wantedType) aMap.mapType = wantedType
      val points = data.optJSONArray("points") ?: JSONArray()
      val nextSignature = points.toString()
      // A rebuild clears styles as well, so every new marker gets its icon drawn in the following
      // refresh.
      if (nextSignature != markerSignature) {
        markers.values.forEach { it.remove() }
        markers.clear()
        markerIcons.values.forEach { it.recycle() }
        markerIcons.clear()
        markerStyles.clear()
        for (index in 0 until points.length()) {
          val item = points.getJSONObject(index)
          val lat = item.getDouble("lat")
          val lng = item.getDouble("lng")
          // Non-finite or out-of-range coordinates are skipped rather than failing the whole
          // update.
          if (!lat.isFinite() || !lng.isFinite() || lat !in -90.0..90.0 || lng !in -180.0..180.0) continue
          val id = item.getString("id")
          aMap.addMarker(
            MarkerOptions()
              .position(coordinate(lat, lng))
              .anchor(0.5f, 1f)
              .title(item.getString("name"))
          )?.apply {
            if (item.optBoolean("fieldStyle")) {
              val pillWidth = if (item.optInt("labelTier") >= 2) {
                item.optDouble("labelWidth", 0.0).toFloat()
              } else {
                0f
              }
              // Places the anchor at the badge centre; the bitmap is pillWidth + 38dp wide with
              // the centre at 18dp. For example, pillWidth 80 gives 18 / 118 ≈ 0.153.
              setAnchor(18f / (pillWidth + 38f), 0.5f)
            }
            `object` = id
            markers[id] = this
          }
        }
        markerSignature = nextSignature
      }
      // Selection is updated before the refresh below so the new active marker restyles in this
      // same call.
      selected = data.optString("selected")
      // A missing camera throws here, after the markers are already applied, and ends in
      // onMapError.
      val camera = data.getJSONObject("camera")
      val nextCamera = camera.toString()
      if (nextCamera != cameraSignature) {
        aMap.moveCamera(
          CameraUpdateFactory.newLatLngZoom(
            coordinate(camera.getDouble("lat"), camera.getDouble("lng")),
            camera.getDouble("zoom").toFloat()
          )
        )
        cameraSignature = nextCamera
      }
      refreshMarkerIcons()
    } catch (e: Exception) {
      onMapError(mapOf("message" to "地图暂未加载，请重试或使用列表。"))
    }
  }

  fun resume() {
    if (!disposed) mapView?.onResume()
  }

  fun pause() {
    if (!disposed) mapView?.onPause()
  }

  /**
   * Calling this more than once is harmless. The map view is paused and destroyed before the
   * caches are cleared, and the cached icons are recycled.
   */
  fun dispose() {
    if (disposed) return
    disposed = true
    mapView?.onPause()
    mapView?.onDestroy()
    removeAllViews()
    mapView = null
    markers.clear()
    markerIcons.values.forEach { it.recycle() }
    markerIcons.clear()
    markerStyles.clear()
  }
}
