/*
 * Exercises CyvedorAMapView, created through the JS bridge with the AMap stub under it. The view
 * takes one JSON "model" prop holding consent, satellite, the selected id, the camera and the
 * points. show() sets that prop and then idles the main looper. The view's first child is the
 * TextureMapView whose AMap the tests inspect. touch, tap and drag send MotionEvents into that map
 * view, and whatever the view emits to JS is collected in app.events. The tests cover rendering,
 * events, lifecycle, label choice, range checks, and when markers and the camera are rebuilt.
 */
package expo.modules.xunyuamap

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.amap.api.maps.AMap
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.cyvedor.birding.Launched
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapTest {
  private val app = Launched()
  private val view = app.js.createView("CyvedorAMap", app.activity) as CyvedorAMapView
  /**
   * These are getters, not stored values, because the view adds and drops its map child as
   * consent, key and lifecycle change; rendersModel expects no child at all before consent.
   */
  private val mapView get() = view.getChildAt(0) as TextureMapView
  private val map get() = mapView.map

  @After
  fun close() {
    if (!app.activity.isDestroyed) app.controller.pause().stop().destroy()
  }

  /**
   * Extra pairs are added last, so a key such as "count" given in more replaces the default.
   */
  private fun point(id: String, lat: Any, lng: Any, vararg more: Pair<String, Any>) =
    JSONObject(mapOf("id" to id, "name" to "Spot $id", "lat" to lat, "lng" to lng, "count" to 2) + more)

  /**
   * Every model starts with the camera at 30, 120 and zoom 12; tests that need another camera or
   * none replace or remove that key.
   */
  private fun model(vararg points: JSONObject, selected: String = "", consent: Boolean = true, satellite: Boolean = false) =
    JSONObject().put("consent", consent).put("satellite", satellite).put("selected", selected)
      .put("camera", JSONObject().put("lat", 30.0).put("lng", 120.0).put("zoom", 12))
      .put("points", JSONArray(points.toList()))

  private fun show(model: JSONObject) {
    app.js.setProps(view, mapOf("model" to model.toString()))
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun touch(action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
  }

  private fun tap(x: Float, y: Float) {
    touch(MotionEvent.ACTION_DOWN, x, y)
    touch(MotionEvent.ACTION_UP, x, y)
  }

  private fun drag() {
    // The finger moves 100 px right and 50 px down; sendsMapEvents expects the camera target to
    // end north and west of where it was.
    touch(MotionEvent.ACTION_DOWN, 100f, 300f)
    touch(MotionEvent.ACTION_MOVE, 200f, 350f)
    touch(MotionEvent.ACTION_UP, 200f, 350f)
  }

  private fun marker(id: String) = map.markers.single { it.`object` == id }

  /** Which markers show their label: the selected one lies above the rest. */
  private fun labelled() = map.markers.filter { it.zIndex >= 30f }.map { it.`object` }.toSet()

  @Test
  fun rendersModel() {
    show(model(point("a", 30.0, 120.0), consent = false))
    assertEquals(0, view.childCount)
    // The API key is read from the application's meta-data, so the test patches the package info
    // in place. A key of one space must still leave the view with no map child.
    val metaData = shadowOf(app.activity.packageManager).getInternalMutablePackageInfo(app.activity.packageName).applicationInfo!!.metaData
    metaData.putString("com.amap.api.v2.apikey", " ")
    show(model(point("a", 30.0, 120.0)))
    assertEquals(0, view.childCount)
    metaData.putString("com.amap.api.v2.apikey", "key")
    val wgs = LatLng(30.0, 120.0)
    // The expected positions come from WGS-84 converted to GCJ-02, so the model's lat and lng are
    // taken as GPS coordinates and converted before the camera and markers use them.
    val gcj = CoordinateConverter(app.activity).from(CoordinateConverter.CoordType.GPS).coord(wgs).convert()
    show(model(point("a", 30.0, 120.0), point("f", 30.02, 119.98, "fieldStyle" to true), selected = "a", satellite = true))
    assertEquals(AMap.MAP_TYPE_SATELLITE, map.mapType)
    assertEquals(listOf(gcj.latitude, gcj.longitude, 12.0), listOf(map.camera.target.latitude, map.camera.target.longitude, map.camera.zoom.toDouble()))
    assertEquals(listOf(gcj.latitude, gcj.longitude), marker("a").position.let { listOf(it.latitude, it.longitude) })
    // The selected marker sits at zIndex 100 and the field-style one at 5. labelled() counts
    // anything at 30 or above as showing its label.
    assertEquals(listOf(100f, 5f), listOf(marker("a").zIndex, marker("f").zIndex))
    assertEquals(listOf(18f / 38f, 0.5f), listOf(marker("f").anchorU, marker("f").anchorV))
  }

  @Test
  fun sendsMapEvents() {
    show(model(point("a", 30.0, 120.0)))
    assertEquals(listOf("onReady" to emptyMap<String, Any>()), app.events)
    // The first tap lands on marker a and the second on open map, which is expected to report an
    // empty id.
    tap(160f, 220f)
    tap(20f, 20f)
    assertEquals(listOf(mapOf("id" to "a"), mapOf("id" to "")), app.events.drop(1).map { it.second })
    app.events.clear()
    val before = map.camera.target
    drag()
    val after = map.camera.target
    // A drag produces just one event, onCameraIdle, carrying the target where the pan finished.
    assertEquals(listOf("onCameraIdle" to mapOf("lat" to after.latitude, "lng" to after.longitude)), app.events)
    assertEquals(true, after.latitude > before.latitude && after.longitude < before.longitude)
    // A new camera in the model moves the map and reports onCameraIdle. A model without a camera
    // and a point without lat each give onMapError instead of a crash.
    show(model(point("a", 30.0, 120.0)).put("camera", JSONObject().put("lat", 31.0).put("lng", 121.0).put("zoom", 10)))
    show(model(point("a", 30.0, 120.0)).apply { remove("camera") })
    show(model(JSONObject().put("id", "x").put("name", "X").put("lng", 120.0)))
    assertEquals(listOf("onCameraIdle", "onMapError", "onMapError"), app.events.map { it.first })
  }

  @Test
  fun pausesResumesAndDisposes() {
    show(model(point("a", 30.0, 120.0)))
    // A tap while paused sends nothing; only the tap after resume sends onSelectSpot.
    app.controller.pause()
    tap(160f, 220f)
    app.controller.resume()
    tap(160f, 220f)
    assertEquals(listOf("onReady", "onSelectSpot"), app.events.map { it.first })
    val dropped = app.js.createView("CyvedorAMap", app.activity) as CyvedorAMapView
    app.js.setProps(dropped, mapOf("model" to model(point("a", 30.0, 120.0)).toString()))
    app.js.dropView(dropped)
    // After destroy, neither the live view nor the dropped one mounts a map for new props, and no
    // event beyond the first two is sent.
    app.controller.pause().stop().destroy()
    show(model(point("a", 30.0, 120.0)))
    app.js.setProps(dropped, mapOf("model" to model(point("a", 30.0, 120.0)).toString()))
    assertEquals(listOf(0, 0), listOf(view.childCount, dropped.childCount))
    assertEquals(2, app.events.size)
  }

  @Test
  fun labelRules() {
    // Eight plain points 80 px apart in two rows, and the selected one far off screen: it and six others show.
    val spread = (0 until 8).map { point("p$it", 30.0 + (it / 4 - 0.5) * 0.06, 119.96 + (it % 4) * 0.0275, "labelTier" to it) }
    show(model(*spread.toTypedArray(), point("far", 31.0, 121.0), selected = "far"))
    assertEquals(setOf("far", "p2", "p3", "p4", "p5", "p6", "p7"), labelled())
    // Two points on the same spot: the one with labelTier 1 keeps its label over the one with no
    // tier.
    show(model(point("low", 30.0, 120.0), point("high", 30.0, 120.0, "labelTier" to 1)))
    assertEquals(setOf("high"), labelled())
    val field = arrayOf("fieldStyle" to true, "labelWidth" to 60)
    show(model(
      point("tier1", 30.0, 119.97, *field, "labelTier" to 1),
      point("tier2", 29.97, 119.97, *field, "labelTier" to 2),
      point("corner", 30.02, 120.02, *field, "labelTier" to 2),
    ))
    // Of the three wide field labels, only tier2's is expected to show.
    assertEquals(setOf("tier2"), labelled())
    // A field marker's icon widens by its labelWidth, and the anchor stays 18 px from the left: 38
    // + 60 = 98 for tier2, whose label shows, against 38 for tier1, whose label is hidden.
    assertEquals(listOf(18f / 98f, 18f / 38f), listOf(marker("tier2").anchorU, marker("tier1").anchorU))
  }

  @Test
  fun refusesPointsOutsideRange() {
    // Latitude 91, longitude -181 and the string "NaN" are each out of range; those points are
    // dropped with no onMapError, and only a is drawn.
    show(model(point("a", 30.0, 120.0), point("b", 91.0, 120.0), point("c", 30.0, -181.0), point("d", "NaN", 120.0)))
    assertEquals(listOf("a"), map.markers.map { it.`object` })
    assertEquals(listOf("onReady"), app.events.map { it.first })
  }

  @Test
  fun rebuildsMarkersAndMovesCameraOnlyOnChange() {
    show(model(point("a", 30.0, 120.0)))
    val first = marker("a")
    show(model(point("a", 30.0, 120.0), selected = "a"))
    // Changing only the selection keeps the same Marker object and raises its zIndex.
    assertEquals(true, first === marker("a"))
    assertEquals(100f, first.zIndex)
    drag()
    val panned = map.camera.target
    // The model's camera is unchanged, so the camera stays where the user panned instead of
    // snapping back.
    show(model(point("a", 30.0, 120.0)))
    assertEquals(panned, map.camera.target)
    // Moving a point by 0.01° of longitude replaces its marker.
    show(model(point("a", 30.0, 120.01)))
    assertEquals(false, first === marker("a"))
  }
}
