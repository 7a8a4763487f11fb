/*
 * Stand-in for Expo's React host (see README): each start creates one AppContext with the modules
 * that the package list names, and the activity's lifecycle reaches them through it.
 */
package expo.modules

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import expo.modules.kotlin.AppContext

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<String>): ReactHost =
    ExpoReactHost(context, packageList)
}

class ExpoReactHost(private val context: Context, private val moduleClasses: List<String>) : ReactHost {
  var mainComponentName: String? = null
    private set
  var appContext: AppContext? = null
    private set

  override fun start(activity: Activity, mainComponentName: String?) {
    checkNotNull(ReactNativeApplicationEntryPoint.loadedReleaseLevel) { "React Native is not loaded" }
    this.mainComponentName = mainComponentName
    appContext = AppContext(context, moduleClasses)
  }

  override fun onHostResume(activity: Activity) {
    appContext?.dispatch("OnActivityEntersForeground")
  }

  override fun onHostPause(activity: Activity) {
    appContext?.dispatch("OnActivityEntersBackground")
  }

  override fun onHostDestroy(activity: Activity) {
    appContext?.dispatch("OnActivityDestroys")
    appContext?.dispatch("OnDestroy")
    appContext = null
  }
}
