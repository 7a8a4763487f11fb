/*
 * Stand-in for React Native's host (see README): the application that owns the ReactHost, and the
 * host that the activity starts for its main component.
 */
package com.facebook.react

import android.app.Activity

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactHost {
  fun start(activity: Activity, mainComponentName: String?)
  fun onHostResume(activity: Activity)
  fun onHostPause(activity: Activity)
  fun onHostDestroy(activity: Activity)
}
