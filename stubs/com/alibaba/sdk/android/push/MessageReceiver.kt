/*
 * Stand-in for Alibaba Cloud's push SDK (see README). On a device the SDK turns what its servers
 * push into broadcasts; this receiver turns those broadcasts (the actions and extras below) into
 * the callbacks that an app's receiver overrides. The extras travel as a JSON object's text.
 */
package com.alibaba.sdk.android.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alibaba.sdk.android.push.notification.CPushMessage
import org.json.JSONObject

abstract class MessageReceiver : BroadcastReceiver() {
  abstract fun onNotification(context: Context?, title: String?, summary: String?, extras: MutableMap<String, String>?)

  abstract fun onNotificationOpened(context: Context?, title: String?, summary: String?, extras: String?)

  abstract fun onNotificationClickedWithNoAction(context: Context?, title: String?, summary: String?, extras: String?)

  abstract fun onNotificationReceivedInApp(
    context: Context?, title: String?, summary: String?, extras: MutableMap<String, String>?,
    openType: Int, activity: String?, url: String?,
  )

  abstract fun onMessage(context: Context?, message: CPushMessage?)

  abstract fun onNotificationRemoved(context: Context?, messageId: String?)

  override fun onReceive(context: Context, intent: Intent) {
    val title = intent.getStringExtra(EXTRA_TITLE)
    val summary = intent.getStringExtra(EXTRA_SUMMARY)
    val extras = intent.getStringExtra(EXTRA_EXTRAS)
    val extrasMap = extras?.let { text ->
      runCatching { JSONObject(text) }.getOrNull()
        ?.let { json -> json.keys().asSequence().associateWith { json.get(it).toString() }.toMutableMap() }
    }
    val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)
    when (intent.action) {
      ACTION_NOTIFICATION -> onNotification(context, title, summary, extrasMap)
      ACTION_NOTIFICATION_OPENED -> onNotificationOpened(context, title, summary, extras)
      ACTION_NOTIFICATION_CLICKED -> onNotificationClickedWithNoAction(context, title, summary, extras)
      ACTION_NOTIFICATION_IN_APP -> onNotificationReceivedInApp(
        context, title, summary, extrasMap,
        intent.getIntExtra(EXTRA_OPEN_TYPE, 1), intent.getStringExtra(EXTRA_ACTIVITY), intent.getStringExtra(EXTRA_URL),
      )
      ACTION_MESSAGE -> onMessage(context, CPushMessage(messageId, title, intent.getStringExtra(EXTRA_CONTENT)))
      ACTION_NOTIFICATION_REMOVED -> onNotificationRemoved(context, messageId)
    }
  }

  companion object {
    const val ACTION_NOTIFICATION = "com.alibaba.sdk.android.push.NOTIFICATION"
    const val ACTION_NOTIFICATION_OPENED = "com.alibaba.sdk.android.push.NOTIFICATION_OPENED"
    const val ACTION_NOTIFICATION_CLICKED = "com.alibaba.sdk.android.push.NOTIFICATION_CLICKED"
    const val ACTION_NOTIFICATION_IN_APP = "com.alibaba.sdk.android.push.NOTIFICATION_IN_APP"
    const val ACTION_MESSAGE = "com.alibaba.sdk.android.push.MESSAGE"
    const val ACTION_NOTIFICATION_REMOVED = "com.alibaba.sdk.android.push.NOTIFICATION_REMOVED"
    const val EXTRA_TITLE = "title"
    const val EXTRA_SUMMARY = "summary"
    const val EXTRA_EXTRAS = "extras"
    const val EXTRA_MESSAGE_ID = "messageId"
    const val EXTRA_CONTENT = "content"
    const val EXTRA_OPEN_TYPE = "openType"
    const val EXTRA_ACTIVITY = "activity"
    const val EXTRA_URL = "url"
  }
}
