// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.loader.FlutterLoader): the
// Flutter engine is a host program that can't run here, so there is no native library or asset
// extraction; initialization only records that it was started and completed.
package io.flutter.embedding.engine.loader

import android.content.Context

class FlutterLoader {
    @Volatile private var started = false

    @Volatile private var initialized = false

    /**
     * Unlike Flutter's loader, this one ignores the context and makes no main-thread check.
     */
    fun startInitialization(applicationContext: Context) {
        started = true
    }

    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        if (initialized) return
        check(started) { "ensureInitializationComplete must be called after startInitialization" }
        initialized = true
    }

    fun initialized(): Boolean = initialized

    fun findAppBundlePath(): String = "flutter_assets"
}
