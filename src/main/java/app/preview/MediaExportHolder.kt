/*
 * storeFor builds the store on demand and builds a new one when a different application object
 * arrives; callbackHandler hands out one handler whose thread starts on first use.
 */
package app.preview

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.jalvinex.unboundchat.hermes.MediaExportStore

/**
 * Holds the media export store the channel handler and the provider share.
 */
internal object MediaExportHolder {
    private var owner: Context? = null
    private var store: MediaExportStore? = null
    // Proxy descriptor callbacks run on their own thread, not on a main thread that may be reading.
    private val callbacks: Handler by lazy {
        // lazy is synchronized by default, so concurrent first calls still start a single thread.
        Handler(HandlerThread("hermes-media-export").apply { start() }.looper)
    }

    // One store per process, that is per application instance.
    @Synchronized
    fun storeFor(context: Context): MediaExportStore {
        val application = context.applicationContext
        if (owner !== application) {
            store = MediaExportStore(application)
            owner = application
        }
        // store is set whenever owner is, so this check cannot fail once the branch above has run.
        return checkNotNull(store)
    }

    fun callbackHandler(): Handler = callbacks
}
