/*
 * Owns one FlutterEngine, shared process-wide through a static EngineCache, and wires many channel
 * handlers onto its messenger before running a Dart entrypoint. Activity attach and detach go
 * through HostAttacher, and plugin, Hermes and drain activity set its keep-alive flag. Whenever
 * work may have ended, scheduleCheck posts performCheck to the main looper. That check stops the
 * foreground service first, then asks Dart to "prepareDestroy" under a 5 s timeout, and destroys
 * the engine only if ownerState still reports the captured version as current. onEngineWillDestroy
 * tears down every handler and the cache entry, whatever triggered destruction.
 */
package com.jalvinex.unboundchat

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import app.dock.ScheduleChannel
import app.engine.EngineChannelBinder
import app.platform.DatabaseKeyDurabilityHandler
import app.platform.HostAttacher
import app.platform.ProcessExitReasonsHandler
import app.platform.RenderModeHandler
import app.sandbox.InAppWebViewPlugin
import app.preview.BackgroundSendChannel
import auth.GoogleAuthorizationHandler

import com.dexterous.flutterlocalnotifications.ActionBroadcastReceiver
import com.jalvinex.unboundchat.hermes.HermesFcmDispatcher
import com.jalvinex.unboundchat.hermes.HermesMediaExportHandler
import com.jalvinex.unboundchat.schedule.Scheduler
import com.mr.flutter.plugin.filepicker.FilePickerPlugin
import com.pravera.flutter_foreground_task.service.ForegroundServiceManager

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The constructor is private, so instances come only from createHeadless or createFrom, both
 * reached through engineCache.getOrCreate.
 */
class StreamingEngine private constructor(
  private val application: Application,
  launch: Launch,
) {
  /**
   * A null or empty appBundlePath falls back to the loader's bundle path, and a null libraryUri
   * selects the entrypoint form without a library.
   */
  data class Launch(
    val initialRoute: String,
    val appBundlePath: String?,
    val entrypoint: String,
    val libraryUri: String?,
    val args: List<String>?,
  )

  private val engine = FlutterEngine(application)
  private val handler = Handler(Looper.getMainLooper())
  /**
   * A single Runnable instance lets removeCallbacks(checkTask) cancel a pending delayed check
   * before a new one is posted, so at most one is queued.
   */
  private val checkTask = Runnable { runCheck() }
  private val messenger = engine.dartExecutor.binaryMessenger
  private val channel = MethodChannel(messenger, CHANNEL)
  /**
   * Reports activity through setPluginActive, which feeds the keep-alive flag and triggers a check
   * when it turns false.
   */
  val channelBinder = EngineChannelBinder(application, messenger, ::setPluginActive).also { it.startListening() }
  internal val mediaExportHandler = HermesMediaExportHandler(application, messenger, ::setHermesActive).also { it.start() }
  private val hermesFcmBridge = HermesFcmDispatcher.createBridge(application, messenger).also { it.register() }
  private val renderModeHandler = RenderModeHandler(application, messenger).also { it.startListening() }
  private val exitReasonsHandler = ProcessExitReasonsHandler(application, messenger).also { it.startListening() }
  private val scheduler = Scheduler(application, engine)
  private val backgroundSendChannel = BackgroundSendChannel(application, messenger)
  private val keyDurabilityHandler = DatabaseKeyDurabilityHandler(application, messenger).also { it.startListening() }
  private val authorizationHandler = GoogleAuthorizationHandler(application, messenger).also { it.attach() }
  val scheduleChannel = ScheduleChannel(messenger).also { it.startListening() }
  /**
   * The two lambdas cast the host to MainActivity before running attachPlugins or detachPlugins.
   */
  private val ownerState = HostAttacher({ attachPlugins(it as MainActivity) }, { detachPlugins(it as MainActivity) })
  /**
   * Counts drains in flight: runDrain adds one and finishDrain removes one, and any value above
   * zero keeps the engine alive.
   */
  private var busyCount = 0
  private var pluginActive = false
  private var hermesActive = false
  /**
   * Set while a prepareDestroy call is pending so performCheck cannot start a second one; the
   * reply or the timeout clears it.
   */
  private var destroying = false
  /**
   * Backoff for refused prepareDestroy replies, reset to 100 on attach and on a successful
   * prepare.
   */
  private var retryDelay = 100L

  init {
    InAppWebViewPlugin.install(engine)
    channel.setMethodCallHandler(::handleCall)
    engine.addEngineLifecycleListener(
      object : FlutterEngine.EngineLifecycleListener {
        // Logs the failure and rethrows it once everything below is released, so it is not
        // swallowed.
        override fun onEngineWillDestroy() {
          var stopFailure: RuntimeException? = null
          ForegroundServiceManager().let {
            try {
              if (it.isRunningService()) it.stop(application)
            } catch (e: RuntimeException) {
              Log.e("StreamingEngine", "foreground_stop_failed")
              stopFailure = e
            }
          }
          mediaExportHandler.dispose()
          channelBinder.dispose()
          hermesFcmBridge.dispose()
          exitReasonsHandler.stopListening()
          renderModeHandler.dispose()
          scheduler.detach()
          backgroundSendChannel.dispose()
          keyDurabilityHandler.stopListening()
          authorizationHandler.dispose()
          scheduleChannel.dispose()
          // Removing the method handler and the pending checkTask keeps later checks from running
          // against a destroyed engine.
          channel.setMethodCallHandler(null)
          handler.removeCallbacks(checkTask)
          // Releasing here covers destruction from any path; a second release after retireIfDue
          // does nothing, because the identity checks no longer match.
          engineCache.release(this@StreamingEngine)
          stopFailure?.let { throw it }
        }

        // On restart, the suspended flag and foreground service are reset, then idleness is
        // re-evaluated.
        override fun onPreEngineRestart() {
          ownerState.setSuspended(false)
          ForegroundServiceManager().let {
            if (it.isRunningService()) it.stop(application)
          }
          scheduleCheck()
        }
      },
    )
    engine.navigationChannel.setInitialRoute(launch.initialRoute)
    val appBundlePath =
      launch.appBundlePath
        ?.takeIf(String::isNotEmpty)
        ?: FlutterInjector.instance().flutterLoader().findAppBundlePath()
    val entrypoint =
      if (launch.libraryUri == null) {
        DartExecutor.DartEntrypoint(appBundlePath, launch.entrypoint)
      } else {
        DartExecutor.DartEntrypoint(appBundlePath, launch.libraryUri, launch.entrypoint)
      }
    engine.dartExecutor.executeDartEntrypoint(entrypoint, launch.args)
  }

  fun onAttach(activity: MainActivity) {
    // A fresh host resets the backoff so the next refusal retries after 100 ms.
    retryDelay = 100L
    ownerState.attach(activity)
  }

  fun onDetach(activity: MainActivity) {
    // A check is scheduled only when detach reports true.
    if (ownerState.detach(activity)) scheduleCheck()
  }

  fun runDrain(complete: (Boolean) -> Unit) {
    busyCount += 1
    // The keep-alive is raised before the Dart call, so the engine cannot be retired mid-drain.
    syncOwnerState()
    drainHermes(complete, SystemClock.elapsedRealtime())
  }

  private fun attachPlugins(activity: MainActivity) {
    // The plugin is added only when absent, since attach can repeat on the same engine.
    if (!engine.plugins.has(FilePickerPlugin::class.java)) engine.plugins.add(FilePickerPlugin())
    renderModeHandler.applyMode(activity.getRenderModeFromFragments())
    mediaExportHandler.attachHost(activity)
    channelBinder.attachActivity(activity)
    scheduleChannel.attachActivity(activity)
  }

  private fun detachPlugins(activity: MainActivity) {
    mediaExportHandler.detachHost(activity)
    channelBinder.detachActivity(activity)
    scheduleChannel.detachActivity(activity)
    engine.plugins.remove(FilePickerPlugin::class.java)
    // Also clears the stream handler on the file picker event channel after the plugin is removed.
    EventChannel(messenger, "miguelruivo.flutter.plugins.filepickerevent").setStreamHandler(null)
  }

  private fun setHermesActive(value: Boolean) {
    hermesActive = value
    syncOwnerState()
    // Only turning inactive can make the engine idle, so only then is a check scheduled.
    if (!value) scheduleCheck()
  }

  private fun setPluginActive(value: Boolean) {
    pluginActive = value
    syncOwnerState()
    if (!value) scheduleCheck()
  }

  // Retries while the Dart side has no handler yet, giving up after two minutes.
  private fun drainHermes(
    complete: (Boolean) -> Unit,
    start: Long,
  ) {
    MethodChannel(messenger, "com.example.unboundchat/hermes_background_send")
      .invokeMethod(
        "drain",
        null,
        object : MethodChannel.Result {
          override fun success(result: Any?) {
            // Only a literal true result counts as drained.
            finishDrain(complete, result == true)
          }

          override fun error(
            code: String,
            message: String?,
            details: Any?,
          ) {
            finishDrain(complete, false)
          }

          override fun notImplemented() {
            // Retries every 500 ms, so roughly 240 attempts fit before 120000 ms elapse and false
            // is reported.
            if (SystemClock.elapsedRealtime() - start >= 120000) finishDrain(complete, false)
            else handler.postDelayed({ drainHermes(complete, start) }, 500)
          }
        },
      )
  }

  private fun finishDrain(
    complete: (Boolean) -> Unit,
    drained: Boolean,
  ) {
    // The counter is lowered and the keep-alive synced before the caller is told, and the idle
    // check runs last.
    busyCount -= 1
    syncOwnerState()
    complete(drained)
    scheduleCheck()
  }

  private fun handleCall(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    if (call.method == "invalidateNotificationActions") {
      val id = call.argument<Int>("id")
      // A missing id or one outside this range returns false without touching any intent.
      if (id == null || id !in 1207959552..1342177279) {
        result.success(false)
        return
      }
      // Cancels the existing action intents derived from this notification id.
      result.success(
        try {
          val intent =
            Intent(
              application,
              ActionBroadcastReceiver::class.java,
            ).setAction("com.dexterous.flutterlocalnotifications.ActionBroadcastReceiver.ACTION_TAPPED")
          val flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
          // Each notification id owns request codes id*16 and id*16+1. FLAG_NO_CREATE makes
          // getBroadcast return null when no match exists, so nothing is created only to be
          // cancelled.
          repeat(2) { index ->
            PendingIntent.getBroadcast(application, id * 16 + index, intent, flags)?.cancel()
          }
          true
        } catch (_: RuntimeException) {
          false
        },
      )
      return
    }
    // Any other method gets notImplemented.
    if (call.method != "setOwner") return result.notImplemented()
    // A non-Boolean argument yields an invalid_owner error, and ownerState is left unchanged.
    val active = call.arguments as? Boolean ?: return result.error("invalid_owner", null, null)
    ownerState.setSuspended(active)
    result.success(null)
    scheduleCheck()
  }

  private fun scheduleCheck() {
    // Posting defers the check until the current main-thread work finishes, whoever calls it.
    handler.post(::performCheck)
  }

  private fun performCheck() {
    // Nothing happens while anything keeps the engine alive or a prepareDestroy is pending.
    if (!ownerState.isIdle() || destroying) return
    ForegroundServiceManager().let {
      // While the service runs, stop() is attempted and the check polls again every 100 ms instead
      // of retiring. If stop() fails, polling stops.
      if (it.isRunningService()) {
        try {
          it.stop(application)
        } catch (_: RuntimeException) {
          Log.e("StreamingEngine", "foreground_stop_failed")
          return
        }
        handler.removeCallbacks(checkTask)
        handler.postDelayed(checkTask, 100)
        return
      }
    }
    destroying = true
    // The version is captured so the reply can be checked against attachment changes made while
    // Dart was deciding.
    val version = ownerState.getVersion()
    val timeoutTask = Runnable { onPrepareTimeout() }
    // The timeout only clears destroying and logs, leaving the engine alive until the next check.
    handler.postDelayed(timeoutTask, 5000)
    channel.invokeMethod("prepareDestroy", null, PrepareDestroyResult(timeoutTask, version))
  }

  private fun onPrepareTimeout() {
    destroying = false
    Log.w("StreamingEngine", "engine_prepare_destroy_timed_out")
  }

  private fun runCheck() {
    // Routes delayed checks through the same main-thread post as every other trigger.
    scheduleCheck()
  }

  private fun retireIfDue(version: Long) {
    // When the version is still current, ownerState is disposed, the cache entry is released and
    // the engine destroyed, which fires onEngineWillDestroy. Otherwise an idle owner schedules a
    // new check.
    if (ownerState.isCurrent(version)) {
      ownerState.dispose()
      engineCache.release(this)
      Log.i("StreamingEngine", "engine_retired")
      engine.destroy()
      return
    }
    if (ownerState.isIdle()) scheduleCheck()
  }

  private fun syncOwnerState() {
    // Keep-alive holds while a plugin or Hermes reports activity or any drain is pending.
    ownerState.setKeepAlive(pluginActive || hermesActive || busyCount > 0)
  }

  companion object {
    private const val CHANNEL = "com.example.unboundchat/streaming_engine"
    /**
     * Being in the companion, the cache is shared by the whole process, so at most one
     * StreamingEngine is held. Its FlutterEngine is published in FlutterEngineCache under the
     * fixed id.
     */
    private val engineCache =
      EngineCache(
        id = "com.example.unboundchat/ui_engine",
        cache =
          object : EngineCache.EngineRegistry {
            override fun put(
              id: String,
              engine: Any,
            ) {
              FlutterEngineCache.getInstance().put(id, engine as FlutterEngine)
            }

            override fun get(id: String): Any? {
              return FlutterEngineCache.getInstance().get(id)
            }

            override fun remove(id: String) {
              FlutterEngineCache.getInstance().remove(id)
            }
          },
        engineOf = { (it as StreamingEngine).engine },
      )

    fun initialize(
      app: Application,
      ready: (StreamingEngine) -> Unit,
    ) {
      val loader = FlutterInjector.instance().flutterLoader()
      // Loader setup completes synchronously before any engine is built.
      loader.startInitialization(app)
      loader.ensureInitializationComplete(app, null)
      // Builds a headless engine only when none is held; ready receives whichever engine is
      // active.
      engineCache.getOrCreate({ createHeadless(app) }) { ready(it as StreamingEngine) }
    }

    fun obtain(
      app: Application,
      launch: () -> Launch,
      hostCreate: (StreamingEngine) -> Unit,
    ): StreamingEngine {
      // The launch lambda is evaluated only when a new engine has to be built.
      return engineCache.getOrCreate({ createFrom(app, launch) }) { hostCreate(it as StreamingEngine) } as StreamingEngine
    }

    private fun createHeadless(app: Application): StreamingEngine {
      // The headless launch uses the root route, the default bundle and library, and no arguments.
      return StreamingEngine(app, Launch("/", null, "hermesBackgroundSendMain", null, null))
    }

    private fun createFrom(
      app: Application,
      launch: () -> Launch,
    ): StreamingEngine {
      return StreamingEngine(app, launch())
    }
  }

  /**
   * Every reply path cancels the timeout and clears destroying before acting.
   */
  private inner class PrepareDestroyResult(
    private val timeout: Runnable,
    private val version: Long,
  ) : MethodChannel.Result {
    override fun success(result: Any?) {
      handler.removeCallbacks(timeout)
      destroying = false
      if (result == true) {
        retryDelay = 100
        retireIfDue(version)
      } else if (ownerState.isIdle()) {
        // Dart side refused: check again later with a doubling delay.
        handler.removeCallbacks(checkTask)
        handler.postDelayed(checkTask, retryDelay)
        // Delays run 100, 200, 400 and so on up to 3200 ms, then stay capped at 5000 ms.
        retryDelay = minOf(retryDelay * 2, 5000)
      }
    }

    override fun error(
      code: String,
      message: String?,
      details: Any?,
    ) {
      handler.removeCallbacks(timeout)
      destroying = false
      // No retry is queued here, so retirement waits for the next trigger that calls
      // scheduleCheck.
      Log.e("StreamingEngine", "engine_prepare_destroy_failed")
    }

    override fun notImplemented() {
      handler.removeCallbacks(timeout)
      destroying = false
      Log.i("StreamingEngine", "engine_prepare_destroy_unavailable")
      // A Dart side with no handler counts as consent, and retirement proceeds if the version
      // still matches.
      retireIfDue(version)
    }
  }
}
