/*
 * Stand-in for React Native's activity delegate (see README): hands the activity's lifecycle to
 * the application's ReactHost, which runs the main component's modules.
 */
package com.facebook.react

import android.app.Activity

open class ReactActivityDelegate(protected val activity: Activity, val mainComponentName: String?) {
  private val host: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate() = host.start(activity, mainComponentName)

  open fun onResume() = host.onHostResume(activity)

  open fun onPause() = host.onHostPause(activity)

  open fun onDestroy() = host.onHostDestroy(activity)
}
