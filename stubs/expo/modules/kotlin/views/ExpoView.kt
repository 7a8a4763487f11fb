/*
 * Stand-in for Expo's native view base (see README). The host places each view in the activity's
 * own hierarchy, so Android lays it out whatever shouldUseAndroidLayout says.
 */
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  open val shouldUseAndroidLayout = false
}
