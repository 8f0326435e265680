/*
 * Holds the process's shared worker thread and returns the same store the provider uses.
 */
package runtime

import android.content.Context
import app.preview.MediaExportHolder
import com.jalvinex.unboundchat.hermes.MediaExportStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Process-wide parts the Hermes handlers share.
 */
internal object HermesRuntime {
    // A single thread, so store work that may block runs one task at a time, in order.
    private val worker: ExecutorService by lazy {
        // A daemon thread, so it alone keeps no process alive; lazy, so it starts only on the
        // first executor call.
        Executors.newSingleThreadExecutor { task -> Thread(task, "hermes-runtime").apply { isDaemon = true } }
    }

    fun executor(): ExecutorService = worker

    // The process's one store, the same the provider serves from.
    fun createStore(context: Context): MediaExportStore = MediaExportHolder.storeFor(context)
}
