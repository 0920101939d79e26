/*
 * Drives the app under Robolectric so the checks can call native modules the way JavaScript would
 * and then wait for the results. Every call and every wait goes through settle. Settle idles the
 * main looper and turns each service start that Robolectric recorded into a created controller
 * plus an onStartCommand. It then destroys the services recorded as stopped or stopped by
 * themselves, and idles again. Events the host emits are kept in arrival order, so they can be
 * filtered and ordered later.
 */
package com.lorridor

import android.app.Service
import android.os.Looper
import com.facebook.react.ReactHost
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays Android's part under Robolectric, for the start and the tests: launches MainActivity, runs
 * the main looper (its clock kept in step with real time while waiting), and starts and stops the
 * services the app asks for, which Robolectric only records.
 */
class AppDriver {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val host: ReactHost = app.reactHost
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  /**
   * Keyed by service class, so a second start of the same class reuses its controller and only
   * gets another onStartCommand.
   */
  val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
  /**
   * Incremented before each onStartCommand, so start ids begin at 1 and keep growing across all
   * services.
   */
  private var lastStartId = 0

  init {
    host.addEventListener { name, data -> events.add(name to data) }
  }

  fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

  fun call(module: String, method: String, vararg args: Any?): ReactHost.Call =
    call(module, method, JSONArray(args.map { JSONObject.wrap(it) }))

  fun call(module: String, method: String, args: JSONArray, timeoutMillis: Long = 60_000): ReactHost.Call {
    val call = host.call(module, method, args)
    waitFor(timeoutMillis) { call.settled }
    return call
  }

  fun events(name: String): List<Any?> = events.filter { it.first == name }.map { it.second }

  /**
   * The condition is checked after each settle. Between tries the loop sleeps 5 ms of real time
   * and advances the looper clock by 5 ms, so delayed posts fire at about the pace they would on a
   * device. Once the deadline passes it throws IllegalStateException "timed out".
   */
  fun waitFor(timeoutMillis: Long = 60_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
      settle()
      if (condition()) return
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(5)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun settle() {
    val looper = shadowOf(Looper.getMainLooper())
    val recorded = shadowOf(app)
    looper.idle()
    while (true) {
      val intent = recorded.nextStartedService ?: break
      val type = Class.forName(intent.component!!.className) as Class<Service>
      val controller = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
      controller.get().onStartCommand(intent, 0, ++lastStartId)
      looper.idle()
    }
    while (true) {
      val intent = recorded.nextStoppedService ?: break
      services.remove(Class.forName(intent.component!!.className))?.destroy()
    }
    // A service that called stopSelf is destroyed here and dropped from the map, so it no longer
    // counts as running.
    services.entries.removeIf { (_, controller) ->
      shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
    }
    looper.idle()
  }
}
