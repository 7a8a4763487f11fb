/*
 * Exposes a native module that registers the device with the Alibaba cloud push service and hands
 * JavaScript a stored queue of push events. On create the module adds its eventsChanged lambda to
 * the shared CyvedorPushRuntime listener set, and removes it on destroy, so any invocation of
 * those listeners reaches JavaScript as onPushEventsChanged with an empty payload. register checks
 * notification readiness, creates the channel, then resolves with the device id, while the other
 * functions read or update the event store kept by PushEvents.
 */
package expo.modules.xunyupush

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class CyvedorPushModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("CyvedorPush")
    Events("onPushEventsChanged")
    OnCreate {
      CyvedorPushRuntime.eventListeners.add(eventsChanged)
    }
    OnDestroy {
      CyvedorPushRuntime.eventListeners.remove(eventsChanged)
    }
    // The pairs are built when the definition is evaluated, so they hold the runtime values from
    // that moment.
    Constants(
      "configured" to CyvedorPushRuntime.configured,
      "appKey" to CyvedorPushRuntime.appKey,
    )
    AsyncFunction("register") { pushCapable: Boolean, promise: Promise ->
      val context = appContext.reactContext
      val manager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
      // The check needs a context and notifications enabled, and on API 33 and above also the
      // POST_NOTIFICATIONS permission.
      val granted =
        context != null &&
          manager?.areNotificationsEnabled() == true &&
          (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
              PackageManager.PERMISSION_GRANTED)
      // Every failed condition, including a false pushCapable from the caller, rejects with this
      // same code.
      if (!pushCapable || context == null || !CyvedorPushRuntime.configured || !granted) {
        promise.reject("PUSH_NOT_READY", "请确认通知授权后重试", null)
        return@AsyncFunction
      }
      // Channels exist only from API 26, and on each call Android reuses any existing channel with
      // this id.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationManager =
          context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
          NotificationChannel(
            "bird-alerts",
            "附近羽讯",
            NotificationManager.IMPORTANCE_DEFAULT,
          )
        )
      }
      PushServiceFactory.getCloudPushService()
        .register(
          context,
          object : CommonCallback {
            override fun onSuccess(response: String?) {
              val deviceId = PushServiceFactory.getCloudPushService().deviceId
              // An id passes only with 16 to 128 letters, digits, underscores or hyphens, so a
              // 15-character id is rejected.
              if (deviceId.isNullOrBlank() || !deviceId.matches(Regex("[A-Za-z0-9_-]{16,128}"))) {
                promise.reject("PUSH_DEVICE_UNAVAILABLE", "通知设备登记失败，请重试", null)
              } else {
                promise.resolve(deviceId)
              }
            }

            override fun onFailed(code: String?, message: String?) {
              // The SDK's code and message are dropped, and the caller always sees this fixed
              // code.
              promise.reject("PUSH_REGISTRATION_FAILED", "通知服务连接失败，请稍后重试", null)
            }
          },
        )
    }
    Function("pendingEvents") {
      // Without a React context, the result is an empty list.
      val context = appContext.reactContext ?: return@Function emptyList<Map<String, Any?>>()
      val events = PushEvents.read(context)
      (0 until events.length()).map { index ->
        val item = events.getJSONObject(index)
        // getString and getLong throw if key, eventId, sightingId, kind or occurredAt is missing,
        // while test and navigated default to false.
        mapOf(
          "key" to item.getString("key"),
          "eventId" to item.getString("eventId"),
          "sightingId" to item.getString("sightingId"),
          "test" to item.optBoolean("test"),
          "kind" to item.getString("kind"),
          "occurredAt" to item.getLong("occurredAt"),
          "navigated" to item.optBoolean("navigated"),
        )
      }
    }
    Function("acknowledgeEvent") { key: String ->
      appContext.reactContext?.let { PushEvents.acknowledge(it, key) }
    }
    Function("acknowledgeNavigation") { key: String ->
      appContext.reactContext?.let { PushEvents.acknowledgeNavigation(it, key) }
    }
    // Appends a detail_opened entry with a version 1 bird-alert payload, and does nothing when
    // there is no context.
    Function("recordDetailOpened") { eventId: String, sightingId: String ->
      appContext.reactContext?.let {
        PushEvents.add(
          it,
          "detail_opened",
          JSONObject()
            .put("type", "bird-alert")
            .put("version", "1")
            .put("eventId", eventId)
            .put("sightingId", sightingId),
        )
      }
    }
  }

  /**
   * One stored lambda, so the same reference is added to and removed from the listener set.
   */
  private val eventsChanged: () -> Unit = {
    sendEvent("onPushEventsChanged", emptyMap<String, Any?>())
  }
}
