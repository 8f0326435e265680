/*
 * Gives the engine's lifecycle hooks a binder whose calls all return at once and keep no state, so
 * start, attach, detach and dispose may come in any order or more than once.
 */
package app.engine

import android.app.Activity
import android.app.Application
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger

/**
 * Binds the engine to the activity that currently hosts it and takes that activity's results
 * first; setActive(true) would keep the engine alive while its work is in flight. Nothing in the
 * app starts such work, so it registers no channel and every result goes on to the next handler.
 */
class EngineChannelBinder(
    application: Application,
    messenger: BinaryMessenger,
    setActive: (Boolean) -> Unit,
) {
    fun startListening() = Unit

    fun dispose() = Unit

    fun attachActivity(activity: Activity) = Unit

    fun detachActivity(activity: Activity) = Unit

    /**
     * The answer is false for every request code, including codes this app issued itself.
     */
    fun handleActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean = false
}
