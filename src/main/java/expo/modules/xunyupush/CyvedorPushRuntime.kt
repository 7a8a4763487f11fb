/*
 * Holds process-wide push state: the listeners PushEvents calls after changes, and the key and
 * configured flag set by initialize.
 */
package expo.modules.xunyupush

import android.app.Application
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import java.util.concurrent.CopyOnWriteArraySet

object CyvedorPushRuntime {
    val eventListeners = CopyOnWriteArraySet<() -> Unit>()
    @Volatile var appKey = ""
    @Volatile var configured = false

    fun initialize(application: Application, key: String, secret: String) {
        // Returns without touching any state unless the package matches, the key is 5 to 20 digits
        // and the secret has at least 16 characters.
        if (application.packageName != "com.cyvedor.birding" ||
            !Regex("[0-9]{5,20}").matches(key) ||
            secret.length < 16
        ) return
        try {
            PushServiceFactory.init(
                PushInitConfig.Builder()
                    .application(application)
                    .appKey(key)
                    .appSecret(secret)
                    .build(),
            )
            PushServiceFactory.getCloudPushService().setLogLevel(-1)
            appKey = key
            configured = true
        } catch (_: Exception) {
            // appKey keeps whatever value it had before.
            configured = false
        }
    }
}
