// Stand-in for React Native's ReactHost: the host that loads the native modules and runs the
// JavaScript. It creates each package's modules once, with one ReactApplicationContext whose
// currentActivity is the running ReactActivity, calls initialize() on each and invalidate() on
// teardown, hands every emitted event to its listeners, and calls a module's @ReactMethod by name
// with JSON arguments converted as the bridge converts them.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  private val eventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()
  private val modules = LinkedHashMap<String, NativeModule>()

  var currentReactContext: ReactApplicationContext? = null
    private set

  /** The JavaScript component that the running activity asked for. */
  var mainComponentName: String? = null
    private set

  val moduleNames: List<String>
    get() = synchronized(this) { modules.keys.toList() }

  fun addEventListener(listener: (String, Any?) -> Unit) {
    eventListeners.add(listener)
  }

  @Synchronized
  fun start(): ReactApplicationContext = currentReactContext ?: ReactApplicationContext(context.applicationContext) { name, data ->
    eventListeners.forEach { it(name, data) }
  }.also { reactContext ->
    currentReactContext = reactContext
    packages.flatMap { it.createNativeModules(reactContext) }.forEach { modules[it.getName()] = it }
    modules.values.forEach { it.initialize() }
  }

  fun loadApp(activity: Activity, componentName: String?) {
    mainComponentName = componentName
    onHostResume(activity)
  }

  fun onHostResume(activity: Activity) {
    start().currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    val reactContext = currentReactContext ?: return
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }

  @Synchronized
  fun invalidate() {
    val reactContext = currentReactContext ?: return
    reactContext.active = false
    modules.values.forEach { it.invalidate() }
    modules.clear()
    currentReactContext = null
  }

  fun getConstants(moduleName: String): Map<String, Any?>? = (module(moduleName) as? ReactContextBaseJavaModule)?.getConstants()

  /** Calls [methodName] of [moduleName] with [args]; the returned call settles as its promise does. */
  fun call(moduleName: String, methodName: String, args: JSONArray): Call {
    val module = module(moduleName)
    val method = module.javaClass.methods.firstOrNull { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: throw IllegalArgumentException("$moduleName has no method $methodName")
    val result = Call()
    val values = method.parameterTypes.mapIndexed { index, type ->
      if (type == Promise::class.java) result else convert(Arguments.fromJson(if (index < args.length()) args.get(index) else null), type)
    }
    try {
      method.invoke(module, *values.toTypedArray())
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    if (Promise::class.java !in method.parameterTypes) result.resolve(null)
    return result
  }

  private fun module(name: String): NativeModule =
    synchronized(this) { modules[name] } ?: throw IllegalArgumentException("No native module $name")

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null -> null
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Double).toInt()
    type.isInstance(value) -> value
    type == Boolean::class.javaPrimitiveType || type == Double::class.javaPrimitiveType -> value
    else -> throw IllegalArgumentException("cannot pass $value as ${type.simpleName}")
  }

  /** A promise as JavaScript sees it: settled once, with a value or a code and message. */
  class Call : Promise {
    @Volatile
    var settled = false
      private set
    var value: Any? = null
      private set
    var errorCode: String? = null
      private set
    var errorMessage: String? = null
      private set

    @Synchronized
    private fun settle(value: Any?, code: String?, message: String?) {
      if (settled) return
      this.value = value
      errorCode = code
      errorMessage = message
      settled = true
    }

    override fun resolve(value: Any?) = settle(value, null, null)

    override fun reject(code: String, message: String?) = settle(null, code, message)

    override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.message)

    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)
  }
}
