/*
 * Stand-in for React Native's autolinking output (see README): the Expo modules that each
 * expo-module.config.json on the class path lists under android.modules, by class name.
 */
package com.facebook.react

import android.app.Application
import org.json.JSONObject

class PackageList(application: Application) {
  val packages: List<String> =
    application.classLoader.getResources("expo-module.config.json").toList().flatMap { url ->
      val modules = JSONObject(url.readText()).optJSONObject("android")?.optJSONArray("modules")
      (0 until (modules?.length() ?: 0)).map { modules!!.getString(it) }
    }
}
