package com.lorridor

import android.view.WindowManager
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Android creates MainApplication and launches MainActivity, then the calls in the file
 * named by -Dcalls are played as the JavaScript side makes them, one "Module.method [arguments]" a
 * line. A string argument "$name" takes the field name of the latest result that had one.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val driver = AppDriver()
    driver.host.addEventListener { name, data -> println("event $name $data") }
    val activity = driver.launch()
    val secure = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    println("launched ${activity.javaClass.simpleName}: component ${driver.host.mainComponentName}, secure $secure, background ${activity.window.decorView.background?.javaClass?.simpleName}")
    println("modules: ${driver.host.moduleNames.joinToString()}")
    val fields = HashMap<String, Any?>()
    File(System.getProperty("calls") ?: return).forEachLine { line ->
      if (line.isBlank() || line.startsWith("#")) return@forEachLine
      val target = line.trim().substringBefore(' ')
      val args = substitute(JSONArray(line.trim().substringAfter(' ', "[]")), fields) as JSONArray
      val call = driver.call(target.substringBefore('.'), target.substringAfter('.'), args)
      println("$target ${if (call.errorCode == null) "-> ${call.value}" else "!! ${call.errorCode}: ${call.errorMessage}"}")
      (call.value as? ReadableMap)?.let { fields.putAll(it.toHashMap()) }
    }
    driver.settle()
    println("running services: ${driver.services.keys.joinToString { it.simpleName }}")
    driver.host.invalidate()
  }

  private fun substitute(value: Any?, fields: Map<String, Any?>): Any? = when {
    value is String && value.startsWith("$") -> JSONObject.wrap(fields[value.substring(1)])
    value is JSONArray -> JSONArray((0 until value.length()).map { substitute(value.get(it), fields) })
    value is JSONObject -> JSONObject().also { json ->
      value.keys().forEach { key -> json.put(substitute(key, fields) as String, substitute(value.get(key), fields)) }
    }
    else -> value
  }
}
