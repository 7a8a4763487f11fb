/*
 * Turns push SDK notification callbacks into PushEvents records. Arrivals, whether shown or
 * delivered in-app, become device_received, and opens or clicks without an action become
 * notification_clicked; plain messages and removals are ignored.
 */
package expo.modules.xunyupush

import android.content.Context
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import org.json.JSONObject

class CyvedorPushReceiver : MessageReceiver() {
    override fun onNotification(context: Context?, title: String?, summary: String?, extras: MutableMap<String, String>?) {
        // Nothing is recorded when context or extras is null; the string map becomes a JSONObject
        // so add can validate it.
        context?.let { current -> extras?.let { PushEvents.add(current, "device_received", JSONObject(it)) } }
    }

    override fun onNotificationOpened(context: Context?, title: String?, summary: String?, extras: String?) {
        opened(context, extras)
    }

    override fun onNotificationClickedWithNoAction(context: Context?, title: String?, summary: String?, extras: String?) {
        opened(context, extras)
    }

    private fun opened(context: Context?, extras: String?) {
        // String extras over 8192 characters are ignored, and malformed JSON or any exception from
        // add is swallowed.
        if (context != null && extras != null && extras.length <= 8192) {
            try {
                PushEvents.add(context, "notification_clicked", JSONObject(extras))
            } catch (e: Exception) {
            }
        }
    }

    override fun onNotificationReceivedInApp(context: Context?, title: String?, summary: String?, extras: MutableMap<String, String>?, openType: Int, activity: String?, url: String?) {
        context?.let { current -> extras?.let { PushEvents.add(current, "device_received", JSONObject(it)) } }
    }

    override fun onMessage(context: Context?, message: CPushMessage?) = Unit

    override fun onNotificationRemoved(context: Context?, messageId: String?) = Unit
}
