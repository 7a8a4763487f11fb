package com.cyvedor.birding

import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import org.robolectric.Robolectric

/** MainActivity started as Android starts it, and the host's JS side with the events it received. */
class Launched {
  val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  val activity: MainActivity = controller.get()
  val host = (activity.application as ReactApplication).reactHost as ExpoReactHost
  val js = host.appContext!!
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()

  init {
    js.addJsListener { name, payload -> events += name to payload }
  }
}
