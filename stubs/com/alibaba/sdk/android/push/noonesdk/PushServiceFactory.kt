/* Stand-in for Alibaba Cloud's push SDK (see README): its set-up with the app's key and secret. */
package com.alibaba.sdk.android.push.noonesdk

import android.app.Application
import com.alibaba.sdk.android.push.CloudPushService

class PushInitConfig private constructor(val application: Application, val appKey: String, val appSecret: String) {
  class Builder {
    private var application: Application? = null
    private var appKey: String? = null
    private var appSecret: String? = null

    fun application(application: Application) = apply { this.application = application }

    fun appKey(appKey: String) = apply { this.appKey = appKey }

    fun appSecret(appSecret: String) = apply { this.appSecret = appSecret }

    fun build() = PushInitConfig(
      checkNotNull(application) { "no application" },
      checkNotNull(appKey) { "no app key" },
      checkNotNull(appSecret) { "no app secret" },
    )
  }
}

object PushServiceFactory {
  internal var config: PushInitConfig? = null
  private val service = CloudPushService()

  fun init(config: PushInitConfig) {
    this.config = config
  }

  fun getCloudPushService() = service
}
