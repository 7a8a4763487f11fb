/*
 * Drives the CyvedorAMap module's getForegroundPosition call against Robolectric's shadow
 * LocationManager. ready() grants fine location, turns on the GPS and network providers and seeds
 * cached fixes. simulateLocation feeds live fixes, and idling the main looper lets each promise
 * settle. The tests pin which fix resolves, the text of each refusal, and that stale or coarse
 * fixes are passed over until a live, precise one arrives. close() tears the activity down unless
 * a test already destroyed it.
 */
package expo.modules.xunyuamap

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.cyvedor.birding.Launched
import expo.modules.kotlin.JsPromise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ForegroundPositionTest {
  private val app = Launched()
  private val manager = app.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  private val looper = shadowOf(Looper.getMainLooper())

  @After
  fun close() {
    if (!app.activity.isDestroyed) app.controller.pause().stop().destroy()
  }

  private fun fix(provider: String, accuracy: Float, ageMillis: Long = 0) = Location(provider).apply {
    latitude = 30.25
    longitude = 120.15
    this.accuracy = accuracy
    time = 1_700_000_000_000
    // The fix is aged on the realtime clock rather than by its wall time: for ageMillis = 301_000
    // the timestamp is set 301 s, just over five minutes, before now.
    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMillis * 1_000_000
  }

  private fun ready(vararg cached: Location) {
    shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { shadowOf(manager).setProviderEnabled(it, true) }
    cached.forEach { shadowOf(manager).simulateLocation(it) }
  }

  /**
   * callAsync returns the promise at once, and idle() runs the tasks already queued on the main
   * looper, so the result can be read right after.
   */
  private fun position(): JsPromise = app.js.callAsync("CyvedorAMap", "getForegroundPosition").also { looper.idle() }

  @Test
  fun resolvesMostAccurateFreshFix() {
    ready(fix(LocationManager.GPS_PROVIDER, 30f), fix(LocationManager.NETWORK_PROVIDER, 12f))
    assertEquals(
      mapOf("latitude" to 30.25, "longitude" to 120.15, "accuracy" to 12.0, "timestamp" to 1.7E12),
      position().value,
    )
  }

  @Test
  fun refusals() {
    // Each call changes one condition from the one before: no permission; permission with both
    // providers off; GPS on but no fix until 15 s of looper time pass; and a pending call when the
    // activity pauses.
    val noPermission = position()
    ready()
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    val noProvider = position()
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    val timedOut = position()
    looper.idleFor(Duration.ofSeconds(15))
    val backgrounded = position()
    app.controller.pause()
    looper.idle()
    assertEquals(
      listOf("请在系统设置中为寻羽开启精确位置", "请开启手机系统定位服务", "定位时间过长，请到开阔处重试", "定位已停止，请返回寻羽重试"),
      listOf(noPermission, noProvider, timedOut, backgrounded).map { it.message },
    )
    // Only the permission and timeout refusals are checked for the shared error code.
    assertEquals(setOf("ERR_CYVEDOR_FOREGROUND_LOCATION"), listOf(noPermission, timedOut).map { it.code }.toSet())
  }

  @Test
  fun skipsStaleAndCoarseFixesForLiveOne() {
    // The 10 m GPS fix is 301 s old and the network fix is fresh but 150 m wide, so neither may
    // settle the call. The live 500 m fix must not settle it either, and only the 8 m fix does.
    ready(fix(LocationManager.GPS_PROVIDER, 10f, ageMillis = 301_000), fix(LocationManager.NETWORK_PROVIDER, 150f))
    val promise = position()
    shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 500f))
    looper.idle()
    assertEquals(false, promise.settled)
    shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 8f))
    looper.idle()
    assertEquals(8.0, (promise.value as Map<*, *>)["accuracy"])
  }
}
