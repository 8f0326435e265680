/*
 * Connects a Flutter messenger to a process-wide update state machine that drives Play in-app
 * updates for the hosting MainActivity. Constructing PlayUpdateChannel gets or creates the shared
 * UpdateStateMachine and builds a command channel with a main-looper timer factory. It also
 * registers a lifecycle observer that attaches the activity to the session on resume and detaches
 * it on pause, and run undoes both. PlayUpdateBridge wraps a lazily created AppUpdateManager and
 * turns each task result into a reply callback. It maps flow outcomes to UpdatePhase values and
 * forwards install status to the shared session through a listener registered on the first query.
 */
package com.jalvinex.unboundchat.update

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.Keep
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.jalvinex.unboundchat.MainActivity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import phase.UpdatePhase
import io.flutter.plugin.common.BinaryMessenger

/**
 * Activity-scoped bridge between the process-wide [UpdateStateMachine] and
 * [PlayUpdateCommandChannel]. As a [Runnable] it is the teardown hook that detaches
 * from the host lifecycle.
 */
@Keep
class PlayUpdateChannel(
    host: MainActivity,
    messenger: BinaryMessenger,
) : Runnable {
    /**
     * Shared across activity instances, so a recreated activity reuses the same state machine and
     * its state.
     */
    private val session = getOrCreateSession(host.applicationContext)
    /**
     * Bound to the main looper, so expire callbacks run on the main thread.
     */
    private val timer = Handler(Looper.getMainLooper())

    private val commands = PlayUpdateCommandChannel(
        host,
        session,
        messenger,
        { delay, expire ->
            val runnable = Runnable { expire() }
            // Schedules expire after delay milliseconds and returns a cancel function that removes
            // that same runnable; cancelling after it fired has no effect.
            timer.postDelayed(runnable, delay)
            return@PlayUpdateCommandChannel { timer.removeCallbacks(runnable) }
        },
    )

    private val observer = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            // The session sees this host only between onResume and onPause.
            session.attachHost(host)
        }

        override fun onPause(owner: LifecycleOwner) {
            session.detachHost(host)
        }
    }
    /**
     * The observer is added during construction and stays registered until run is called.
     */
    private val lifecycle = host.lifecycle.also { it.addObserver(observer) }

    /**
     * Detaches from the host lifecycle and disposes the command channel.
     */
    override fun run() {
        lifecycle.removeObserver(observer)
        commands.dispose()
    }

    private companion object {
        const val DEFAULT_FLAGS = 0

        /**
         * The single state machine for the process, set on the first getOrCreateSession call and
         * not cleared here; the install listener also reads it.
         */
        var processSession: UpdateStateMachine? = null

        fun getOrCreateSession(app: Context): UpdateStateMachine {
            processSession?.let { return it }
            // Lazy, so the AppUpdateManager is created only when the bridge first uses
            // client.value.
            val client = lazy { AppUpdateManagerFactory.create(app) }
            val bridge = PlayUpdateBridge(client)
            val created = UpdateStateMachine(
                bridge,
                { SystemClock.elapsedRealtime() },
                { getVersionCode(app) },
            )
            processSession = created
            return created
        }

        @Suppress("DEPRECATION")
        fun getVersionCode(context: Context): Long? {
            // Returns null when package info cannot be read, whether the cause is a missing
            // package or any other runtime exception.
            return try {
                PackageInfoCompat.getLongVersionCode(
                    context.packageManager.getPackageInfo(context.packageName, DEFAULT_FLAGS),
                )
            } catch (e: PackageManager.NameNotFoundException) {
                null
            } catch (e: RuntimeException) {
                null
            }
        }

        /**
         * Adapts the Play in-app update manager to [UpdateStateMachine.UpdateSdk].
         */
        class PlayUpdateBridge(val client: Lazy<AppUpdateManager>) : UpdateStateMachine.UpdateSdk {

            // Completes a downloaded update and replies whether that succeeded.
            override fun completeUpdate(reply: (success: Boolean) -> Unit) {
                try {
                    // A failed task replies false, the same as an exception thrown while starting
                    // the call.
                    client.value
                        .completeUpdate().addOnCompleteListener { t ->
                            reply(t.isSuccessful)
                        }
                } catch (e: RuntimeException) {
                    reply(false)
                }
            }

            /**
             * The interface types the activity as Any; it is cast to Activity before delegating to
             * launchFlow.
             */
            override fun startFlow(
                activity: Any,
                appUpdateInfo: AppUpdateInfo,
                options: AppUpdateOptions,
                reply: (UpdatePhase) -> Unit,
            ) = launchFlow(
                activity as Activity,
                appUpdateInfo,
                options,
                reply,
            )

            override fun queryInfo(reply: (AppUpdateInfo?) -> Unit) {
                try {
                    // Registered once per bridge, on the first query; the listener sends each
                    // install status to whatever state machine processSession holds at that
                    // moment.
                    if (!isRegistered) {
                        client.value.registerListener { state ->
                            processSession?.updateStatus(state.installStatus())
                        }
                        isRegistered = true
                    }
                    client.value
                        .appUpdateInfo.addOnCompleteListener { t ->
                            reply(if (t.isSuccessful) t.result else null)
                        }
                } catch (e: RuntimeException) {
                    reply(null)
                }
            }

            /**
             * Delegates to the update info's own check for the update type in these options.
             */
            override fun isAllowed(info: AppUpdateInfo, options: AppUpdateOptions): Boolean =
                info.isUpdateTypeAllowed(options)

            fun launchFlow(
                host: Activity,
                appUpdateInfo: AppUpdateInfo,
                options: AppUpdateOptions,
                reply: (UpdatePhase) -> Unit,
            ) {
                try {
                    client.value.startUpdateFlow(appUpdateInfo, host, options)
                        .addOnCompleteListener { t ->
                            reply(
                                when {
                                    !t.isSuccessful -> UpdatePhase.FAILED
                                    t.result == Activity.RESULT_OK ->
                                        if (options.appUpdateType() == AppUpdateType.IMMEDIATE) {
                                            UpdatePhase.IMMEDIATE
                                        } else {
                                            UpdatePhase.DOWNLOADING
                                        }
                                    t.result == Activity.RESULT_CANCELED -> UpdatePhase.DECLINED
                                    else -> UpdatePhase.FAILED
                                },
                            )
                        }
                } catch (e: RuntimeException) {
                    reply(UpdatePhase.FAILED)
                }
            }

            /**
             * Whether the install-state listener has been registered on this bridge's client.
             */
            private var isRegistered: Boolean = false
        }
    }
}
