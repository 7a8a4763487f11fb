/*
 * Tests the CyvedorPush module with the Alibaba push stubs in two parts. The first is
 * registration, which goes through CyvedorPushRuntime and the stub CloudPushService. The second is
 * the stored list of alert events that the app's receiver builds from push broadcasts and that JS
 * reads with pendingEvents. push() broadcasts JSON extras to this app's own package and idles the
 * looper so the receiver runs first. reset() clears the runtime's configured flag and app key,
 * because that state outlives each test's activity.
 */
package expo.modules.xunyupush

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.cyvedor.birding.Launched
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val app = Launched()
  private val context = app.activity.applicationContext

  @After
  fun reset() {
    CyvedorPushRuntime.configured = false
    CyvedorPushRuntime.appKey = ""
    app.controller.pause().stop().destroy()
  }

  private fun alert(eventId: String, type: String = "bird-alert", version: String = "1", sightingId: String = "s-1") =
    JSONObject().put("type", type).put("version", version).put("eventId", eventId).put("sightingId", sightingId).toString()

  private fun push(action: String, extras: String) {
    // setPackage keeps the broadcast to this app's receivers, as the receiver would get it from
    // the push SDK.
    context.sendBroadcast(Intent(action).setPackage(context.packageName).putExtra(MessageReceiver.EXTRA_EXTRAS, extras))
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Suppress("UNCHECKED_CAST")
  private fun pending() = app.js.call("CyvedorPush", "pendingEvents") as List<Map<String, Any?>>

  private fun register(pushCapable: Boolean = true) = app.js.callAsync("CyvedorPush", "register", pushCapable)

  private fun configure() {
    shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    CyvedorPushRuntime.initialize(app.activity.application, "12345678", "0123456789abcdef")
  }

  @Test
  fun registersOnceConfiguredAndPermitted() {
    // Before initialize, register refuses with PUSH_NOT_READY.
    assertEquals("PUSH_NOT_READY", register().code)
    configure()
    val promise = register()
    // The stub keeps its random 32-character id in preferences, so a second register must return
    // the same id. Registering also creates the "bird-alerts" notification channel.
    assertTrue((promise.value as String).matches(Regex("[A-Za-z0-9]{32}")))
    assertEquals(promise.value, register().value)
    val manager = context.getSystemService(NotificationManager::class.java)
    assertNotNull(manager!!.getNotificationChannel("bird-alerts"))
  }

  @Test
  fun registerRefusals() {
    // With initialize done but notification permission not granted, register still refuses.
    CyvedorPushRuntime.initialize(app.activity.application, "12345678", "0123456789abcdef")
    assertEquals("PUSH_NOT_READY", register().code)
    configure()
    assertEquals("PUSH_NOT_READY", register(pushCapable = false).code)
    // The stub hands back any stored device id as it is, so "short" reaches the module, which
    // rejects it as unusable.
    context.getSharedPreferences("alibaba_push_device", Context.MODE_PRIVATE).edit().putString("deviceId", "short").commit()
    assertEquals("PUSH_DEVICE_UNAVAILABLE", register().code)
    // With no config, the stub's register calls onFailed, and the module reports that as
    // PUSH_REGISTRATION_FAILED.
    PushServiceFactory.config = null
    assertEquals("PUSH_REGISTRATION_FAILED", register().code)
  }

  @Test
  fun recordsShownAndOpenedAlerts() {
    push(MessageReceiver.ACTION_NOTIFICATION, alert("e1"))
    push(MessageReceiver.ACTION_NOTIFICATION_IN_APP, alert("e2"))
    push(MessageReceiver.ACTION_NOTIFICATION_OPENED, alert("e3"))
    push(MessageReceiver.ACTION_NOTIFICATION_CLICKED, alert("e4"))
    push(MessageReceiver.ACTION_MESSAGE, alert("e5"))
    val events = pending()
    // Shown and in-app notifications record device_received, and opened and clicked ones record
    // notification_clicked. A plain message records nothing, so four records produce four
    // onPushEventsChanged events.
    assertEquals(listOf("device_received", "device_received", "notification_clicked", "notification_clicked"), events.map { it["kind"] })
    // The key is eventId and kind joined by a colon, and the other fields come from the extras.
    assertEquals(mapOf("key" to "e1:device_received", "eventId" to "e1", "sightingId" to "s-1", "test" to false,
      "kind" to "device_received", "occurredAt" to events[0]["occurredAt"], "navigated" to false), events[0])
    assertEquals(List(4) { "onPushEventsChanged" }, app.events.map { it.first })
  }

  @Test
  fun acknowledgesAndRecordsDetail() {
    push(MessageReceiver.ACTION_NOTIFICATION, alert("e1"))
    push(MessageReceiver.ACTION_NOTIFICATION, alert("e2"))
    app.js.call("CyvedorPush", "acknowledgeEvent", "e1:device_received")
    // e1 was acknowledged, so a repeat of the same alert is not recorded again.
    push(MessageReceiver.ACTION_NOTIFICATION, alert("e1"))
    app.js.call("CyvedorPush", "acknowledgeNavigation", "e2:device_received")
    app.js.call("CyvedorPush", "recordDetailOpened", "e3", "s-3")
    val events = pending()
    assertEquals(listOf("e2:device_received", "e3:detail_opened"), events.map { it["key"] })
    // acknowledgeNavigation keeps e2 in the list but marks it navigated, while recordDetailOpened
    // adds a new detail_opened entry.
    assertEquals(listOf(true, false), events.map { it["navigated"] })
    assertEquals(4, app.events.size)
  }

  @Test
  fun refusesBadPayloads() {
    // Each payload differs from a valid alert in one way: type, version, an id or sighting id with
    // a space, a test id that is too short, text that isn't JSON, or extras padded past 8192
    // characters.
    val extras = listOf(
      alert("e1", type = "other"), alert("e2", version = "2"), alert("bad id"), alert("e3", sightingId = "bad id"),
      alert("remote-test-123", type = "bird-alert-test"), "{not json",
      JSONObject(alert("e4")).put("pad", "x".repeat(8192)).toString(),
    )
    extras.forEach { push(MessageReceiver.ACTION_NOTIFICATION_OPENED, it) }
    assertEquals(emptyList<Any>(), pending())
    val testId = "remote-test-" + "0123456789abcdef0123456789abcdef-abc"
    // A test alert with a long enough id is accepted even with an empty sightingId, and it is
    // flagged test = true.
    push(MessageReceiver.ACTION_NOTIFICATION, alert(testId, type = "bird-alert-test", sightingId = ""))
    assertEquals(listOf(true), pending().map { it["test"] })
  }

  @Test
  fun keepsOneOfEachKeyAtMost64AndSevenDays() {
    val store = context.getSharedPreferences("cyvedor_push_events_v1", Context.MODE_PRIVATE)
    // The seeded event and seen entry are both eight days old, past the seven-day limit. Both drop
    // out, so e0 counts as new once, and its second push is a duplicate.
    val old = System.currentTimeMillis() - 8 * 86_400_000L
    store.edit()
      .putString("events", JSONArray().put(JSONObject().put("key", "old:device_received").put("occurredAt", old)).toString())
      .putString("seen", JSONArray().put(JSONObject().put("key", "e0:device_received").put("at", old)).toString())
      .commit()
    push(MessageReceiver.ACTION_NOTIFICATION, alert("e0"))
    push(MessageReceiver.ACTION_NOTIFICATION, alert("e0"))
    assertEquals(listOf("e0:device_received"), pending().map { it["key"] })
    (1..70).forEach { push(MessageReceiver.ACTION_NOTIFICATION, alert("e$it")) }
    val keys = pending().map { it["eventId"] }
    // e0 to e70 make 71 records; keeping the newest 64 drops seven, e0 to e6.
    assertEquals((7..70).map { "e$it" }, keys)
  }
}
