// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.dart.DartExecutor): the
// Flutter engine is a host program that can't run here. No Dart runs: executeDartEntrypoint
// records what would have been run (lastEntrypoint, entrypointArgs) and runs the Dart program that a
// test or the start registered for that function in dartEntrypoints, played through binaryMessenger.
package io.flutter.embedding.engine.dart

import android.util.Log
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.common.BinaryMessenger

class DartExecutor(private val flutterJNI: FlutterJNI) {
    class DartEntrypoint(
        val pathToBundle: String,
        val dartEntrypointLibrary: String?,
        val dartEntrypointFunctionName: String,
    ) {
        constructor(pathToBundle: String, dartEntrypointFunctionName: String) :
            this(pathToBundle, null, dartEntrypointFunctionName)

        override fun toString(): String =
            "DartEntrypoint( bundle path: $pathToBundle, library path: $dartEntrypointLibrary, " +
                "function: $dartEntrypointFunctionName )"
    }

    val binaryMessenger = BinaryMessenger()

    @Volatile var lastEntrypoint: DartEntrypoint? = null
        private set

    @Volatile var entrypointArgs: List<String>? = null
        private set

    fun isExecutingDart(): Boolean = lastEntrypoint != null

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {
        executeDartEntrypoint(dartEntrypoint, null)
    }

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint, dartEntrypointArgs: List<String>?) {
        if (lastEntrypoint != null) {
            Log.w("DartExecutor", "Attempted to run a DartExecutor that is already running.")
            return
        }
        entrypointArgs = dartEntrypointArgs?.toList()
        lastEntrypoint = dartEntrypoint
        // Unlike Flutter's executor, which hands the bundle path and entrypoint to the engine
        // through flutterJNI, this one never uses flutterJNI, and an entrypoint with no registered
        // program runs nothing.
        dartEntrypoints[dartEntrypoint.dartEntrypointFunctionName]?.invoke(this)
    }

    companion object {
        /** The Dart program a test or the start plays: run, on the calling thread, when its entrypoint is executed. */
        val dartEntrypoints: MutableMap<String, (DartExecutor) -> Unit> = java.util.concurrent.ConcurrentHashMap()
    }

    fun onDetachedFromJNI() {
        binaryMessenger.attached = false
    }
}
