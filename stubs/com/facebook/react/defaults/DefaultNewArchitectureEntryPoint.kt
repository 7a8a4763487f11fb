/*
 * Stand-in for React Native's new-architecture defaults (see README): the release level to load
 * with, and the delegate that renders the main component.
 */
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
}

open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
