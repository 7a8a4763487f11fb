/*
 * Stand-in for Expo's module runtime (see README). It creates the modules, builds their
 * definitions and runs their lifecycle blocks, and it is also the JS side's place: what the JS app
 * would do with the modules (constants, function calls, events, views) goes through it.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CopyOnWriteArrayList

class AppContext internal constructor(context: Context, moduleClasses: List<String>) {
  val reactContext: Context? = context
  private val jsListeners = CopyOnWriteArrayList<(String, Map<String, Any?>) -> Unit>()
  private val definitions: Map<String, ModuleDefinitionData> =
    moduleClasses.map { name ->
      val module = Class.forName(name).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      module.definition()
    }.associateBy { it.definedName }

  init {
    dispatch("OnCreate")
  }

  internal fun dispatch(event: String) = definitions.values.forEach { it.lifecycle[event]?.invoke() }

  internal fun emit(event: String, payload: Map<String, Any?>) = jsListeners.forEach { it(event, payload) }

  val moduleNames: Set<String>
    get() = definitions.keys

  private fun module(name: String) = definitions[name] ?: error("No module $name")

  /** Lets the JS side receive the modules' and views' events, by name. */
  fun addJsListener(listener: (event: String, payload: Map<String, Any?>) -> Unit) {
    jsListeners.add(listener)
  }

  fun constants(module: String): Map<String, Any?> = module(module).definedConstants

  fun call(module: String, function: String, vararg args: Any?): Any? =
    (module(module).syncFunctions[function] ?: error("No function $function"))(args.toList())

  fun callAsync(module: String, function: String, vararg args: Any?): JsPromise {
    val body = module(module).asyncFunctions[function] ?: error("No function $function")
    return JsPromise().also {
      try {
        body(args.toList(), it)
      } catch (e: Exception) {
        it.reject("ERR_UNEXPECTED", e.message, e)
      }
    }
  }

  /** Creates the module's view with the activity and places it in the activity's root view. */
  fun createView(module: String, activity: Activity): View {
    val definition = module(module).viewDefinition ?: error("$module has no view")
    val view = definition.type.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(activity, this)
    activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    return view
  }

  private fun viewDefinition(view: View) =
    definitions.values.mapNotNull { it.viewDefinition }.first { it.type.isInstance(view) }

  fun setProps(view: View, props: Map<String, Any?>) {
    val definition = viewDefinition(view)
    props.forEach { (name, value) -> definition.props[name]?.invoke(view, value) }
    definition.onUpdated?.invoke(view)
  }

  fun dropView(view: View) {
    viewDefinition(view).onDestroyed?.invoke(view)
    (view.parent as? ViewGroup)?.removeView(view)
  }
}
