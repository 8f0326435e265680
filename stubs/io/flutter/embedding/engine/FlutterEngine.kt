// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.FlutterEngine): the Flutter
// engine is a host program that can't run here. This one runs no Dart: its messenger is played by
// a test or the start (see BinaryMessenger), it records the entrypoint and route it was given, and
// it drives plugins and lifecycle listeners as the real engine does.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.embedding.engine.systemchannels.NavigationChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.util.concurrent.CopyOnWriteArraySet

class FlutterEngine(
    context: Context,
    flutterLoader: FlutterLoader?,
    private val flutterJNI: FlutterJNI,
    dartVmArgs: Array<String>?,
    automaticallyRegisterPlugins: Boolean,
) {
    constructor(context: Context) : this(context, null, FlutterJNI(), null, true)

    interface EngineLifecycleListener {
        fun onPreEngineRestart()

        fun onEngineWillDestroy()
    }

    private val engineLifecycleListeners = CopyOnWriteArraySet<EngineLifecycleListener>()

    val dartExecutor = DartExecutor(flutterJNI)

    val navigationChannel = NavigationChannel()

    private val pluginRegistry: PluginRegistry

    @get:JvmName("plugins")
    val plugins: PluginRegistry
        get() = pluginRegistry

    fun getPlugins(): PluginRegistry = pluginRegistry

    private val engineLifecycleListener =
        object : EngineLifecycleListener {
            // Only forwards to the listeners here; the real engine also resets its platform views
            // and clears its restoration data on a restart.
            override fun onPreEngineRestart() {
                for (listener in engineLifecycleListeners) listener.onPreEngineRestart()
            }

            override fun onEngineWillDestroy() = Unit
        }

    init {
        val loader = flutterLoader ?: FlutterInjector.instance().flutterLoader()
        if (!loader.initialized()) {
            loader.startInitialization(context.applicationContext)
            loader.ensureInitializationComplete(context, dartVmArgs)
        }
        flutterJNI.addEngineLifecycleListener(engineLifecycleListener)
        if (!flutterJNI.isAttached) flutterJNI.attachToNative()
        dartExecutor.binaryMessenger.restartHook = flutterJNI::onPreEngineRestart
        pluginRegistry =
            PluginRegistry(
                FlutterPlugin.FlutterPluginBinding(
                    context.applicationContext,
                    dartExecutor.binaryMessenger,
                    this,
                ),
            )
        if (automaticallyRegisterPlugins) GeneratedPluginRegistrant.registerWith(this)
    }

    fun addEngineLifecycleListener(listener: EngineLifecycleListener) {
        engineLifecycleListeners.add(listener)
    }

    fun removeEngineLifecycleListener(listener: EngineLifecycleListener) {
        engineLifecycleListeners.remove(listener)
    }

    /** Listeners first, then plugins are detached and removed, then the JNI is released. */
    fun destroy() {
        for (listener in engineLifecycleListeners) listener.onEngineWillDestroy()
        pluginRegistry.destroy()
        dartExecutor.onDetachedFromJNI()
        flutterJNI.removeEngineLifecycleListener(engineLifecycleListener)
        flutterJNI.detachFromNativeAndReleaseResources()
    }
}
