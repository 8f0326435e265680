// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.FlutterJNI): the Flutter
// engine is a host program that can't run here; this only tracks whether an engine holds it
// attached and relays the engine's restart notice.
package io.flutter.embedding.engine

import java.util.concurrent.CopyOnWriteArrayList

class FlutterJNI {
    @Volatile var isAttached: Boolean = false
        private set

    private val engineLifecycleListeners = CopyOnWriteArrayList<FlutterEngine.EngineLifecycleListener>()

    fun attachToNative() {
        isAttached = true
    }

    fun detachFromNativeAndReleaseResources() {
        isAttached = false
    }

    fun addEngineLifecycleListener(engineLifecycleListener: FlutterEngine.EngineLifecycleListener) {
        engineLifecycleListeners.add(engineLifecycleListener)
    }

    fun removeEngineLifecycleListener(engineLifecycleListener: FlutterEngine.EngineLifecycleListener) {
        engineLifecycleListeners.remove(engineLifecycleListener)
    }

    /** Called by the engine when the Dart isolate is about to restart (hot restart). */
    fun onPreEngineRestart() {
        for (listener in engineLifecycleListeners) listener.onPreEngineRestart()
    }
}
