/*
 * Stand-in for React Native's JS runtime (it can't run on a JVM). It does what the runtime does for the app's
 * native side: takes the packages from the app's ReactNativeHost, creates their modules and view managers on a
 * ReactApplicationContext, and records every call the native side makes into JS (RCTDeviceEventEmitter,
 * RCTEventEmitter) as a line in `events`, printed as it arrives when `echo` is on. View events reach JS through
 * UIManagerModule's event dispatcher, which hands each event to the recording RCTEventEmitter; `mount` creates a
 * view as the JS renderer does, with its props.
 */
package stubs.rn

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.lang.reflect.Proxy
import java.util.Collections

class JsRuntime(val app: Application, private val echo: Boolean = false) {
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val context = ReactApplicationContext(app)
    val packages: List<ReactPackage>
    val modules: Map<String, NativeModule>
    val viewManagers: Map<String, ViewManager<*, *>>
    private val nativeModules = mutableListOf<NativeModule>()

    init {
        val host = (app as ReactApplication).reactNativeHost
        val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        packages = getPackages.invoke(host) as List<ReactPackage>
        context.initializeWithInstance(catalystInstance())
        packages.forEach { nativeModules += it.createNativeModules(context) }
        modules = nativeModules.associateBy { it.name }
        nativeModules += object : UIManagerModule(context, emptyList<ViewManager<*, *>>(), 0) {
            init { // no frame loop here: events go straight to JS
                context.removeLifecycleEventListener(this)
                context.removeLifecycleEventListener(super.getEventDispatcher() as LifecycleEventListener)
            }
            override fun getEventDispatcher(): EventDispatcher = viewEvents
        }
        viewManagers = packages.flatMap { it.createViewManagers(context) }.associateBy { it.name }
    }

    /**
     * Only dispatchEvent acts, at once on the caller's thread; listeners added through the
     * dispatcher's other methods are never told of an event, unlike React Native's dispatcher.
     */
    private val viewEvents = Proxy.newProxyInstance(EventDispatcher::class.java.classLoader, arrayOf(EventDispatcher::class.java)) { _, method, args ->
        if (method.name == "dispatchEvent") @Suppress("DEPRECATION") (args[0] as Event<*>).dispatch(jsModule(RCTEventEmitter::class.java))
        null
    } as EventDispatcher
    private var nextTag = 1

    /** Creates the view of the named view manager with a new tag and the given props, as the renderer does. */
    fun mount(name: String, props: ReadableMap): android.view.View {
        val manager = viewManagers.getValue(name)
        return manager.createView(nextTag++, ThemedReactContext(context, context), ReactStylesDiffMap(props), null, null)
    }

    fun record(line: String) {
        events += line
        if (echo) println("event  $line")
    }

    /** Waits up to [millis] for an event that [pattern] finds, for work that a module runs on its own thread. */
    fun waitFor(pattern: Regex, millis: Long = 600_000): String? {
        val until = System.currentTimeMillis() + millis
        while (true) {
            synchronized(events) { events.firstOrNull { pattern.containsMatchIn(it) } }?.let { return it }
            if (System.currentTimeMillis() > until) return null
            Thread.sleep(20)
        }
    }

    /** A promise that records how it settles, as JS would see it. */
    fun promise(call: String): Promise = PromiseImpl(
        { args -> record("$call resolved ${args.firstOrNull()}") },
        { args -> (args[0] as ReadableMap).let { record("$call rejected ${it.getString("code")}: ${it.getString("message")}") } })

    @Suppress("UNCHECKED_CAST")
    private fun <T> jsModule(type: Class<T>): T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *(args ?: emptyArray()))
        // No JavaScript runs: a JS module call only leaves this line and returns null, where React
        // Native would queue it for the bundle to run.
        record("${type.simpleName}.${method.name} ${args?.joinToString(" ")}")
        null
    } as T

    private fun catalystInstance(): CatalystInstance {
        val queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it }
        // Methods not named below return null and do nothing, which throws for a primitive return
        // type; isDestroyed and hasRunJSBundle always answer false.
        return Proxy.newProxyInstance(CatalystInstance::class.java.classLoader, arrayOf(CatalystInstance::class.java)) { _, method, args ->
            when (method.name) {
                "getReactQueueConfiguration" -> queues
                "getJSModule" -> jsModule(args[0] as Class<out JavaScriptModule>)
                "getNativeModule" -> nativeModules.firstOrNull {
                    if (args[0] is String) it.name == args[0] else (args[0] as Class<*>).isInstance(it)
                }
                "hasNativeModule" -> nativeModules.any { (args[0] as Class<*>).isInstance(it) }
                "getNativeModules" -> nativeModules
                "isDestroyed", "hasRunJSBundle" -> false
                "toString" -> "JsRuntime"
                else -> null
            }
        } as CatalystInstance
    }
}
