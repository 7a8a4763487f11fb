/*
 * Stand-in for Expo's Module and its definition DSL (see README): the blocks that a module
 * declares are kept by name for the AppContext to run.
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(name, body ?: emptyMap())
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  // A module that never calls Name keeps no usable name in this stub, whereas Expo falls back to
  // the module class's simple name.
  internal var definedName = ""
  internal var definedConstants = mapOf<String, Any?>()
  internal val definedEvents = mutableListOf<String>()
  internal val lifecycle = mutableMapOf<String, () -> Unit>()
  internal val syncFunctions = mutableMapOf<String, (List<Any?>) -> Any?>()
  internal val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  internal var viewDefinition: ViewDefinitionBuilder<*>? = null

  fun Name(name: String) {
    definedName = name
  }

  fun Constants(vararg pairs: Pair<String, Any?>) {
    definedConstants = mapOf(*pairs)
  }

  fun Events(vararg names: String) {
    definedEvents += names
  }

  fun OnCreate(body: () -> Unit) = lifecycle.put("OnCreate", body)

  fun OnDestroy(body: () -> Unit) = lifecycle.put("OnDestroy", body)

  fun OnActivityEntersForeground(body: () -> Unit) = lifecycle.put("OnActivityEntersForeground", body)

  fun OnActivityEntersBackground(body: () -> Unit) = lifecycle.put("OnActivityEntersBackground", body)

  fun OnActivityDestroys(body: () -> Unit) = lifecycle.put("OnActivityDestroys", body)

  /** Takes a body of no, one or two arguments. */
  fun <R> Function(name: String, body: kotlin.Function<R>) = syncFunctions.put(name) { args ->
    when (body) {
      is Function0<*> -> body()
      is Function1<*, *> -> (body as (Any?) -> R)(args[0])
      else -> (body as (Any?, Any?) -> R)(args[0], args[1])
    }
  }

  // This stub accepts only two shapes of asynchronous body, a promise alone or one argument with a
  // promise, while Expo's DSL also takes more arguments and bodies that return their result
  // without a promise.
  fun AsyncFunction(name: String, body: (Promise) -> Unit) =
    asyncFunctions.put(name) { _, promise -> body(promise) }

  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) =
    asyncFunctions.put(name) { args, promise -> body(args[0] as P0, promise) }

  fun <T : View> View(type: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    viewDefinition = ViewDefinitionBuilder(type).apply(block)
  }
}

class ViewDefinitionBuilder<T : View>(internal val type: KClass<T>) {
  internal val viewEvents = mutableListOf<String>()
  internal val props = mutableMapOf<String, (View, Any?) -> Unit>()
  internal var onUpdated: ((View) -> Unit)? = null
  internal var onDestroyed: ((View) -> Unit)? = null

  fun Events(vararg names: String) {
    viewEvents += names
  }

  fun <P> Prop(name: String, body: (T, P) -> Unit) = props.put(name) { view, value -> body(view as T, value as P) }

  fun OnViewDidUpdateProps(body: (T) -> Unit) {
    onUpdated = { body(it as T) }
  }

  fun OnViewDestroys(body: (T) -> Unit) {
    onDestroyed = { body(it as T) }
  }
}
