package app.engine

import android.app.Activity
import android.app.Application
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger

/**
 * Binds the engine to the activity that currently hosts it, and takes that activity's results
 * first. setActive(true) keeps the engine alive while work is in flight.
 */
class EngineChannelBinder(
    private val application: Application,
    private val messenger: BinaryMessenger,
    private val setActive: (Boolean) -> Unit,
) {
    private var activity: Activity? = null
    private var listening = false

    fun startListening() {
        listening = true
    }

    fun dispose() {
        listening = false
        activity = null
    }

    fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    fun detachActivity(activity: Activity) {
        // A stale detach from an older activity leaves the current one bound.
        if (this.activity === activity) this.activity = null
    }

    /**
     * Returns true only for a result of a request this binder started. It starts none, so every
     * result goes on to the next handler.
     */
    fun handleActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean = false
}
