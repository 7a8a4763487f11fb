/*
 * Stand-in for AMap's map SDK (see README): the privacy consent that the SDK needs before a map
 * may be created.
 */
package com.amap.api.maps

import android.content.Context

object MapsInitializer {
  internal var privacyShown = false
  internal var privacyAgreed = false

  fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
    privacyShown = isContains && isShow
  }

  fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
    privacyAgreed = isAgree
  }
}
