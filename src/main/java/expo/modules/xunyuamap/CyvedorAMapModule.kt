/*
 * Exposes a native map view and a one-shot foreground location request to JavaScript as the
 * CyvedorAMap module. Each map view stores its model as a pending string, and after every props
 * pass it joins a weakly held set and is updated. The activity lifecycle hooks then pause, resume
 * or dispose every view in that set. One location helper is created on the first request and
 * shared until the activity is destroyed.
 */
package expo.modules.xunyuamap

import android.content.Context
import android.content.pm.PackageManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import java.util.Collections
import java.util.WeakHashMap

/**
 * True only when the manifest meta-data holds a non-blank value under the map API key; missing
 * meta-data or a missing key gives false.
 */
internal fun configured(context: Context): Boolean {
    val metaData = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData
    val apiKey = metaData?.getString("com.amap.api.v2.apikey")
    return !apiKey.isNullOrBlank()
}

class CyvedorAMapModule : Module() {
    private var foregroundLocation: CyvedorForegroundLocation? = null
    /**
     * Weak keys let a view drop out of the set once it is garbage collected, even if
     * OnViewDestroys never ran for it.
     */
    private val views = Collections.newSetFromMap(WeakHashMap<CyvedorAMapView, Boolean>())

    override fun definition() = ModuleDefinition {
        Name("CyvedorAMap")
        Constants(
            "configured" to (appContext.reactContext?.let { configured(it) } ?: false)
        )

        // 一次性前台定位，定位对象按需创建并复用。
        AsyncFunction("getForegroundPosition") { promise: Promise ->
            val reactContext = appContext.reactContext
            if (reactContext == null) {
                promise.reject("ERR_CYVEDOR_FOREGROUND_LOCATION", "定位组件尚未就绪，请重试", null)
                return@AsyncFunction
            }
            val location = foregroundLocation
                ?: CyvedorForegroundLocation(reactContext).also { foregroundLocation = it }
            location.current(promise)
        }

        // 进后台时取消定位并暂停各地图，回前台再恢复。
        OnActivityEntersForeground {
            // Iterating over a copy keeps the loop intact if the set changes while views resume.
            views.toList().forEach { it.resume() }
        }
        OnActivityEntersBackground {
            foregroundLocation?.cancelAll()
            views.toList().forEach { it.pause() }
        }
        OnActivityDestroys {
            foregroundLocation?.cancelAll()
            // Clearing it means the next request builds a fresh helper from the React context
            // current at that time.
            foregroundLocation = null
            views.toList().forEach { it.dispose() }
            views.clear()
        }

        View(CyvedorAMapView::class) {
            UseCSSProps()
            Events("onSelectSpot", "onReady", "onMapError", "onCameraIdle")

            Prop("model") { view: CyvedorAMapView, model: String ->
                view.pending = model
            }

            OnViewDidUpdateProps { view: CyvedorAMapView ->
                views.add(view)
                view.update()
            }

            OnViewDestroys { view: CyvedorAMapView ->
                views.remove(view)
                view.dispose()
            }
        }
    }
}
