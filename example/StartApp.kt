import com.cyvedor.birding.MainActivity
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app as Android would (MainApplication from the manifest, then MainActivity) and prints what the host shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as ReactApplication).reactHost as ExpoReactHost
    val js = host.appContext!!
    println("main component: ${host.mainComponentName}")
    js.moduleNames.forEach { println("module $it: ${js.constants(it)}") }
  }
}
