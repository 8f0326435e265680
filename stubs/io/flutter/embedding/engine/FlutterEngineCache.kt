// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.FlutterEngineCache): the
// Flutter engine is a host program that can't run here; this is the process-wide id -> engine map.
package io.flutter.embedding.engine

class FlutterEngineCache private constructor() {
    private val cachedEngines = HashMap<String, FlutterEngine>()

    @Synchronized
    fun put(engineId: String, engine: FlutterEngine?) {
        if (engine != null) cachedEngines[engineId] = engine else cachedEngines.remove(engineId)
    }

    @Synchronized
    fun get(engineId: String): FlutterEngine? = cachedEngines[engineId]

    @Synchronized
    fun remove(engineId: String) {
        put(engineId, null)
    }

    companion object {
        private val instance = FlutterEngineCache()

        @JvmStatic
        fun getInstance(): FlutterEngineCache = instance
    }
}
