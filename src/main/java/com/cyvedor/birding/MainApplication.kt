/*
 * Sets up the application process. It initializes a push runtime, chooses the React Native release
 * level, loads React Native, and tells Expo's lifecycle dispatcher about creation and about later
 * configuration changes. The React host is built lazily from the autolinked package list on first
 * access, not in onCreate.
 */
package com.cyvedor.birding

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import expo.modules.xunyupush.CyvedorPushRuntime

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = PackageList(this).packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    CyvedorPushRuntime.initialize(
        application = this,
        key = "YOUR_APP_KEY",
        secret = "YOUR_APP_SECRET")
    
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          // The uppercased text must match a ReleaseLevel constant name; if it matches none,
          // valueOf throws and STABLE is used instead.
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
