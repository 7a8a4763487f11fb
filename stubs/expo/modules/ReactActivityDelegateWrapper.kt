/*
 * Stand-ins for Expo's activity and application hooks (see README). The wrapper hands each step to
 * the delegate that it wraps; no module of this project listens to the application's lifecycle, so
 * the dispatcher has nobody to tell.
 */
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: Activity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate() = delegate.onCreate()

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()
}

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit

  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
