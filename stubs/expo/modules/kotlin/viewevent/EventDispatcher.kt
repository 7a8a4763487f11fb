/*
 * Stand-in for Expo's view events (see README): a view's event property sends its payload to the
 * JS side under the property's name.
 */
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

fun interface ViewEventCallback<T> {
  operator fun invoke(arg: T)
}

class EventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>) =
    ViewEventCallback<Map<String, Any>> { thisRef.appContext.emit(property.name, it) }
}
