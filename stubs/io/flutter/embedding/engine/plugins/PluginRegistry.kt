// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.plugins.PluginRegistry and
// the engine's FlutterEngineConnectionRegistry): the Flutter engine is a host program that can't run
// here. Plugins are attached to the engine when added and detached when removed; ActivityAware
// plugins follow the host activity the engine is attached to, and a host that attaches evicts the
// one that held the engine.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.util.Log
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry internal constructor(private val pluginBinding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
    private var activityPluginBinding: ActivityPluginBinding? = null
    private var waitingForActivityReattachment = false
    private var evictHost: (() -> Unit)? = null

    /**
     * Only ActivityAware is followed; unlike Flutter's registry, ServiceAware,
     * BroadcastReceiverAware and ContentProviderAware plugins get no component callbacks here.
     */
    fun add(plugin: FlutterPlugin) {
        if (has(plugin.javaClass)) {
            Log.w(TAG, "Attempted to register plugin ($plugin) but it was already registered with this FlutterEngine.")
            return
        }
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(pluginBinding)
        val binding = activityPluginBinding
        if (plugin is ActivityAware && binding != null) plugin.onAttachedToActivity(binding)
    }

    fun has(pluginClass: Class<out FlutterPlugin>): Boolean = plugins.containsKey(pluginClass)

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]

    fun remove(pluginClass: Class<out FlutterPlugin>) {
        val plugin = plugins[pluginClass] ?: return
        if (plugin is ActivityAware && activityPluginBinding != null) plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(pluginBinding)
        plugins.remove(pluginClass)
    }

    fun removeAll() {
        for (pluginClass in plugins.keys.toList()) remove(pluginClass)
    }

    /** The activity the engine is attached to, or null. */
    val attachedActivity: Activity?
        get() = activityPluginBinding?.activity

    /**
     * Flutter's registry takes an ExclusiveAppComponent and a Lifecycle; this one takes the
     * activity and an eviction callback, and gives the binding no lifecycle.
     */
    internal fun attachToActivity(activity: Activity, evict: () -> Unit) {
        activityPluginBinding?.let {
            if (it.activity !== activity) {
                evictHost?.invoke()
                detachFromActivity()
            }
        }
        evictHost = evict
        val binding = ActivityPluginBinding(activity)
        activityPluginBinding = binding
        val reattaching = waitingForActivityReattachment
        waitingForActivityReattachment = false
        for (plugin in plugins.values.toList()) {
            if (plugin !is ActivityAware) continue
            if (reattaching) plugin.onReattachedToActivityForConfigChanges(binding) else plugin.onAttachedToActivity(binding)
        }
    }

    internal fun detachFromActivityForConfigChanges() {
        if (activityPluginBinding == null) return
        waitingForActivityReattachment = true
        for (plugin in plugins.values.toList()) (plugin as? ActivityAware)?.onDetachedFromActivityForConfigChanges()
        activityPluginBinding = null
        evictHost = null
    }

    internal fun detachFromActivity() {
        if (activityPluginBinding == null) return
        for (plugin in plugins.values.toList()) (plugin as? ActivityAware)?.onDetachedFromActivity()
        activityPluginBinding = null
        evictHost = null
    }

    internal fun destroy() {
        detachFromActivity()
        removeAll()
    }

    private companion object {
        const val TAG = "FlutterEngineCxnRegstry"
    }
}
