/*
 * Stand-in for Alibaba Cloud's push SDK (see README): registration gives this installation a
 * random device id of 32 letters and digits, kept in the app's private preferences.
 */
package com.alibaba.sdk.android.push

import android.content.Context
import android.util.Log
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import java.security.SecureRandom

interface CommonCallback {
  fun onSuccess(response: String?)

  fun onFailed(code: String?, message: String?)
}

class CloudPushService internal constructor() {
  private var logLevel = 0
  var deviceId: String? = null
    private set

  /** A negative level turns the stand-in's log off. */
  fun setLogLevel(level: Int) {
    logLevel = level
  }

  fun register(context: Context, callback: CommonCallback) {
    if (PushServiceFactory.config == null) return callback.onFailed("NOT_INITIALIZED", "PushServiceFactory.init was not called")
    val preferences = context.getSharedPreferences("alibaba_push_device", Context.MODE_PRIVATE)
    val id = preferences.getString("deviceId", null)
      ?: (1..32).map { LETTERS[random.nextInt(LETTERS.length)] }.joinToString("")
        .also { preferences.edit().putString("deviceId", it).commit() }
    deviceId = id
    if (logLevel >= 0) Log.d("CloudPushService", "registered device $id")
    callback.onSuccess(id)
  }

  private companion object {
    const val LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    val random = SecureRandom()
  }
}
