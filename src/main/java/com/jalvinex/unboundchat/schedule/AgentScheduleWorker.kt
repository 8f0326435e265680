/*
 * Runs a headless Flutter engine inside a WorkManager worker that first promotes itself to a
 * foreground service, then waits for Dart to report that the run is done. doWork shows an ongoing
 * notification and blocks on setForegroundAsync. It then asks the ScheduleSession to boot and
 * waits up to ten minutes, and in every path schedules destroy and waits for it. The session gets
 * postMain, the newEngine factory and logFailure. AgentScheduleWorkerEngine wires a MethodChannel
 * on which a "complete" call ends the run and every other call goes to a cron handler fed with
 * start and due timestamps. Dependencies and Observer let the engine factory, main-thread handoff,
 * entrypoint and lifecycle hooks be replaced.
 */
package com.jalvinex.unboundchat.schedule

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import com.jalvinex.unboundchat.schedule.ScheduleSession.ScheduleEngine
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.util.concurrent.TimeUnit
import app.sandbox.InAppWebViewPlugin

internal class AgentScheduleWorker(
    context: Context,
    params: WorkerParameters,
    private val dependencies: Dependencies,
) : Worker(context, params) {
    /**
     * Lifecycle hooks, all no-ops by default, called from doWork, onStopped and the engine at the
     * points their names give; onForegroundWait receives the same future doWork blocks on.
     */
    open class Observer {
        open fun onWorkBegin(worker: AgentScheduleWorker, thread: Thread) = Unit

        open fun onForegroundWait(future: ListenableFuture<Void>) = Unit

        open fun onEngineCreated(
            owner: ScheduleEngine,
            engine: FlutterEngine,
            jni: FlutterJNI,
        ) = Unit

        open fun onEngineDispatching() = Unit

        open fun onEngineDestroying() = Unit

        open fun onEngineDestroyed(jni: FlutterJNI) = Unit

        open fun onWorkCancelled() = Unit

        open fun onWorkEnd(result: ListenableWorker.Result, worker_thread_interrupted: Boolean) = Unit
    }

    /**
     * The defaults give normal behaviour; a null handoff makes postMain fall back to the
     * main-looper Handler.
     */
    internal class Dependencies(
        val admission: ScheduleSession.Admission = ScheduleSession.defaultAdmission,
        val handoff: ((() -> Unit) -> Boolean)? = null,
        val entrypoint: String = "agentScheduleHeadlessMain",
        val observe: Observer = Observer(),
        val createEngine: (Context, FlutterJNI) -> FlutterEngine = ::createFlutterEngine,
    ) {
        companion object {
            /**
             * The caller's FlutterJNI is passed in so the engine holder can later check
             * jni.isAttached on that same instance after destroying the engine.
             */
            fun createFlutterEngine(context: Context, jni: FlutterJNI): FlutterEngine =
                FlutterEngine(
                    context,
                    null,
                    jni,
                    null,
                    false,
                )
        }
    }

    /**
     * Written on the worker thread in doWork and read inside the cron handler's wake-context
     * lambda, which may run on another thread.
     */
    @Volatile
    private var startedAtMs: Long = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val session = ScheduleSession(
        postMain = { action -> postMain(action) },
        createEngine = { newEngine() },
        reportFailure = ::logFailure,
        admission = dependencies.admission,
    )

    constructor(context: Context, params: WorkerParameters) : this(context, params, Dependencies())

    override fun doWork(): Result {
        startedAtMs = System.currentTimeMillis()
        dependencies.observe.onWorkBegin(this, Thread.currentThread())
        // onStopped can run before this thread starts, so a stop already present abandons the
        // session up front as well.
        if (isStopped) session.abandon()
        var pendingForeground: ListenableFuture<Void>? = null
        var interrupted = false
        var succeeded = false
        try {
            // When already stopped, nothing is posted and succeeded stays false; otherwise
            // succeeded is whatever awaitBooted returns.
            succeeded = if (isStopped) false else {
                val manager =
                    applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Android O and later need the channel to exist before a notification can use it;
                // recreating an existing channel is harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    manager.createNotificationChannel(
                        NotificationChannel(
                            CHANNEL_ID,
                            applicationContext.applicationInfo.loadLabel(applicationContext.packageManager),
                            NotificationManager.IMPORTANCE_LOW,
                        ),
                    )
                }
                val appName =
                    applicationContext.applicationInfo.loadLabel(applicationContext.packageManager)
                val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                    .setSmallIcon(applicationContext.applicationInfo.icon)
                    .setContentTitle(appName)
                    .setContentText(appName)
                    .setOngoing(true)
                    .build()
                // From Android Q a foreground service type must be given; the two-argument
                // ForegroundInfo is used below that.
                val foreground = setForegroundAsync(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ForegroundInfo(
                            NOTIFICATION_ID,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                        )
                    } else {
                        ForegroundInfo(NOTIFICATION_ID, notification)
                    },
                )
                pendingForeground = foreground
                dependencies.observe.onForegroundWait(foreground)
                // Blocks until WorkManager has applied the foreground request; a failure here
                // lands in the generic catch, which abandons the session.
                foreground.get()
                // The foreground wait can take time, so stop is checked again before booting.
                if (isStopped) session.abandon()
                session.scheduleBoot()
                session.awaitBooted(10, TimeUnit.MINUTES)
            }
        } catch (error: InterruptedException) {
            interrupted = true
            session.abandon()
            Log.w("AgentScheduleWorker", "worker_wait_interrupted")
        } catch (error: Exception) {
            session.abandon()
            Log.e("AgentScheduleWorker", "worker_failed")
        } finally {
            // Destroy is scheduled on every path, including when boot was never scheduled, so the
            // engine's teardown is always requested.
            session.scheduleDestroy()
            val pending = pendingForeground
            if (pending != null) {
                // Wait out the foreground request even when interrupted; the flag is restored below.
                var settled = false
                while (!settled) {
                    try {
                        pending.get()
                    } catch (error: InterruptedException) {
                        interrupted = true
                        continue
                    } catch (error: Exception) {
                        Log.e("AgentScheduleWorker", "worker_foreground_failed")
                        succeeded = false
                    }
                    settled = true
                }
            }
            try {
                // Cleanup failure turns an otherwise good run into failure.
                session.awaitDestroyed()
            } catch (error: Exception) {
                Log.e("AgentScheduleWorker", "worker_cleanup_failed")
                succeeded = false
            } finally {
                // The flag is restored only after every blocking wait, so those waits are not cut
                // short yet the thread still reports its interruption.
                if (interrupted) Thread.currentThread().interrupt()
            }
        }
        // All three must hold: for example, boot finishing with true while a stop has arrived
        // still gives failure.
        val result = if (succeeded && session.isReady() && !isStopped) {
            Result.success()
        } else {
            Result.failure()
        }
        dependencies.observe.onWorkEnd(result, Thread.currentThread().isInterrupted)
        return result
    }

    override fun onStopped() {
        session.abandon()
        dependencies.observe.onWorkCancelled()
        super.onStopped()
    }

    private fun newEngine(): ScheduleEngine = AgentScheduleWorkerEngine(this)

    /**
     * Returns whether the action was queued; a handoff, when given, replaces the Handler entirely,
     * and Handler.post returns false once the main looper is quitting.
     */
    private fun postMain(action: () -> Unit): Boolean = dependencies.handoff?.invoke(action)
        ?: handler.post(action)

    /**
     * Owns one FlutterJNI for its whole life; isRetired is true only after destroy has completed
     * and that JNI is detached.
     */
    private class AgentScheduleWorkerEngine(
        private val worker: AgentScheduleWorker,
    ) : ScheduleEngine {
        private val jni = FlutterJNI()
        private var flutterEngine: FlutterEngine? = null
        private var channel: MethodChannel? = null
        private var destroyed = false
        // Adds the worker start time to every wake state; with a positive dueAtMs it also adds
        // lateness, e.g. due 1000 and started 1250 gives nativeLateByMs 250, while started 900
        // gives 0.
        private val cronHandler = Scheduler.createHandler(worker.applicationContext) {
            val dueAtMs =
                worker.inputData.getLong("dueAtMs", 0L)
            buildMap {
                put("nativeStartedAtMs", worker.startedAtMs)
                if (dueAtMs > 0L) {
                    put("wakeDueAtMs", dueAtMs)
                    put("nativeLateByMs", maxOf(0L, worker.startedAtMs - dueAtMs))
                }
            }
        }

        override fun isRetired(): Boolean =
            destroyed && !jni.isAttached

        // The engine is created on the calling thread, but plugin registration and channel setup
        // go through dispatch; if the first dispatch is refused, nothing else is wired.
        override fun start(
            dispatch: ((() -> Unit) -> Boolean),
            complete: (Boolean) -> Unit,
        ) {
            val engine = worker.dependencies.createEngine(worker.applicationContext, jni)
            flutterEngine = engine
            worker.dependencies.observe.onEngineCreated(this, engine, jni)
            val registered = dispatch { registerPlugins(engine) }
            if (!registered) return
            worker.dependencies.observe.onEngineDispatching()
            // The call handler is installed before the entrypoint runs, so Dart's first channel
            // calls already find it.
            dispatch {
                val control = MethodChannel(
                    engine.dartExecutor.binaryMessenger,
                    "com.example.unboundchat/agent_schedule",
                )
                channel = control
                control.setMethodCallHandler { call, result ->
                    val queued = dispatch {
                        if (call.method == "complete") {
                            result.success(null)
                            // The reply is sent before complete runs; only a Boolean true counts
                            // as success, so a missing or non-Boolean argument reports false.
                            complete(call.argument<Any?>("success") == true)
                        } else {
                            cronHandler.dispatchCall(call, result)
                        }
                    }
                    if (!queued) result.error("schedule_stopped", null, null)
                }
                val loader = FlutterInjector.instance().flutterLoader()
                engine.dartExecutor.executeDartEntrypoint(
                    DartEntrypoint(
                        loader.findAppBundlePath(),
                        worker.dependencies.entrypoint,
                    ),
                )
            }
        }

        // The handler is cleared before the engine is destroyed so no channel call lands
        // mid-teardown. With no engine, start never got as far as creating one and the JNI must
        // still be detached. destroyed is set only after the checks pass, so a failed check leaves
        // isRetired false.
        override fun destroy() {
            // Teardown must run on the main thread.
            check(
                android.os.Looper.myLooper() == android.os.Looper.getMainLooper(),
            )
            worker.dependencies.observe.onEngineDestroying()
            channel?.setMethodCallHandler(null)
            channel = null
            val engine = flutterEngine
            if (engine == null) {
                check(!jni.isAttached) { "schedule_constructor_cleanup_unproved" }
            } else {
                engine.destroy()
                check(!jni.isAttached) { "schedule_native_retirement_unproved" }
            }
            destroyed = true
            worker.dependencies.observe.onEngineDestroyed(jni)
        }

        private fun registerPlugins(engine: FlutterEngine) {
            GeneratedPluginRegistrant.registerWith(engine)
            InAppWebViewPlugin.install(engine)
        }
    }

    private companion object {
        private const val CHANNEL_ID = "agent_schedule_background"
        private const val NOTIFICATION_ID = 339969

        fun logFailure(message: String) {
            Log.e("AgentScheduleWorker", message)
        }
    }
}
