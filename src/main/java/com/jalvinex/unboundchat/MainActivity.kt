/*
 * Hosts the Flutter UI on a cached engine whose holder comes from StreamingEngine.obtain, and the
 * activity's own super.onCreate runs inside that call's callback. It also wires platform method
 * channels for camera-permission queries, keep-screen-awake and an optional update channel.
 * configureFlutterEngine registers these handlers and attaches the holder, and
 * cleanUpFlutterEngine unregisters them, runs the update channel's Runnable and detaches, so the
 * two must stay paired. Lifecycle hooks hide content from the recents screen, forward incoming
 * intents to HermesFcmDispatcher and give RecreateGuard a chance to recreate the activity on
 * resume. Back presses go through one helper that tolerates a dead system server.
 */
package com.jalvinex.unboundchat

import androidx.core.view.WindowCompat

import app.platform.DatabaseKeyDurabilityHandler
import app.platform.RecreateGuard
import app.platform.RenderModeReader
import app.preview.HeadlessSessionManager

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.jalvinex.unboundchat.hermes.HermesFcmDispatcher

import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterFragmentActivity() {

    /**
     * Kept so onDestroy can unregister the exact instance that onCreate registered.
     */
    private var backInvokedCallback: OnBackInvokedCallback? = null
    /**
     * Set after the first swallowed dead-system exception, so only that one is logged and later
     * ones pass silently.
     */
    private var ignoringSystemDeath = false
    private var engineHolder: StreamingEngine? = null
    /**
     * Runnable returned by createPlayUpdateChannel, or null when that class is absent;
     * cleanUpFlutterEngine runs it once and clears it.
     */
    private var engineCleanup: Runnable? = null
    /**
     * configureFlutterEngine calls onPause on this guard, cleanUpFlutterEngine calls onResume, and
     * the activity's onResume calls tryRecreate.
     */
    private val engineRecovery = RecreateGuard()
    /**
     * Lazy, so RenderModeReader is consulted only on first use and at most once per activity
     * instance.
     */
    private val renderModeLazy = lazy { RenderModeReader.readMode(this) }

    override fun getCachedEngineId(): String = "com.example.unboundchat/ui_engine"

    /**
     * Returning false keeps the cached engine alive when this activity is destroyed, so it can be
     * reused by the next instance.
     */
    override fun shouldDestroyEngineWithHost(): Boolean = false

    override fun getRenderMode(): RenderMode = defaultRenderMode()

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Lets the Flutter content draw behind the system bars; it is set before super.onCreate
        // creates the Flutter view.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // The holder decides whether a new launch configuration is needed.
        StreamingEngine.obtain(application, ::newEngineLaunch) { holder ->
            engineHolder = holder
            // engineHolder is assigned first, so engine configuration started from super.onCreate
            // finds the holder for onAttach.
            super.onCreate(savedInstanceState)
        }

        // Handles the launching intent; intents arriving while the activity exists go through
        // onNewIntent instead.
        HermesFcmDispatcher.handleIntent(this, intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later this hides the recents thumbnail; older versions get the same
            // effect from FLAG_SECURE in onPause.
            setRecentsScreenshotEnabled(false)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Predictive back on API 33 and later reaches the same helper as the legacy
            // onBackPressed.
            val callback = OnBackInvokedCallback { dispatchOnBackPressed() }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback,
            )
            backInvokedCallback = callback
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent, such as the deep link in
        // newEngineLaunch, see the newest one.
        setIntent(intent)
        HermesFcmDispatcher.handleIntent(this, intent)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        dispatchOnBackPressed()
    }

    private fun dispatchOnBackPressed() {
        try {
            onBackPressedDispatcher.onBackPressed()
        } catch (exception: RuntimeException) {
            // Only exceptions whose cause chain contains a dead-system exception are swallowed;
            // anything else propagates unchanged.
            if (!exception.isDeadSystemException()) {
                throw exception
            }
            if (!ignoringSystemDeath) {
                Log.w(TAG, "Ignoring Android system death during Back dispatch", exception)
                ignoringSystemDeath = true
            }
        }
    }

    /**
     * Uses the first attached FlutterFragment's mode, falling back to the lazily read default when
     * no such fragment exists.
     */
    fun getRenderModeFromFragments(): RenderMode =
        supportFragmentManager.fragments
            .filterIsInstance<FlutterFragment>()
            .firstOrNull()
            ?.renderMode
            ?: defaultRenderMode()

    private fun defaultRenderMode(): RenderMode = renderModeLazy.value

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        DatabaseKeyDurabilityHandler(
            applicationContext,
            flutterEngine.dartExecutor.binaryMessenger,
        ).startListening()

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            PERMISSION_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "permanentlyDenied" -> result.success(
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.CAMERA,
                        ),
                )
                "openSettings" -> {
                    // Opens this app's details page in system settings; the result is sent at
                    // once, not when the user returns.
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName"),
                        ),
                    )
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // The window flag belongs to this window, so a saved keep-awake request is re-applied
        // whenever an engine is configured here.
        if (screenAwakeEnabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            SCREEN_AWAKE_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "setEnabled" -> {
                    // A null or non-Boolean argument answers invalid_shape and leaves both the
                    // flag and the stored state unchanged.
                    val enabled = call.arguments as? Boolean ?: run {
                        result.error("invalid_shape", null, null)
                        return@setMethodCallHandler
                    }
                    // Stored in the companion object, so the choice outlives this activity
                    // instance until newEngineLaunch resets it.
                    screenAwakeEnabled = enabled
                    if (enabled) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        engineCleanup = createPlayUpdateChannel(flutterEngine)
        engineHolder?.onAttach(this)
        engineRecovery.onPause()
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            PERMISSION_CHANNEL,
        ).setMethodCallHandler(null)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            SCREEN_AWAKE_CHANNEL,
        ).setMethodCallHandler(null)
        // Cleared after running so a repeated cleanup does not run it twice.
        engineCleanup?.run()
        engineCleanup = null
        // Only the window flag is cleared here; screenAwakeEnabled is kept so the next
        // configureFlutterEngine restores it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        engineHolder?.onDetach(this)
        engineRecovery.onResume()
        // super runs last, after this activity's own handlers are removed.
        super.cleanUpFlutterEngine(flutterEngine)
    }

    @Suppress("DEPRECATION")
    override fun onPause() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 the window is marked secure while paused so the recents snapshot shows
            // no content; onResume removes it again.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        super.onPause()
    }

    @Suppress("DEPRECATION")
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Called on every resume and on window focus gain.
        engineHolder?.scheduleChannel?.dismissPresence()
        // canRecreate is false while finishing, destroyed or changing configuration, so the guard
        // is told recreation is not allowed then.
        engineRecovery.tryRecreate(
            canRecreate = !isFinishing && !isDestroyed && !isChangingConfigurations,
            recreate = {
                Log.i(TAG, "engine_host_recovery_started")
                recreate()
            },
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) engineHolder?.scheduleChannel?.dismissPresence()
    }

    override fun onStart() {
        super.onStart()
        // The headless session is active only between onStart and onStop.
        HeadlessSessionManager.activate()
    }

    override fun onStop() {
        HeadlessSessionManager.deactivate()
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The channelBinder sees the result first. The first handler returning true consumes it, and
        // super is only reached when neither does.
        if (engineHolder?.channelBinder?.handleActivityResult(requestCode, resultCode, data) == true) {
            return
        }
        if (engineHolder?.mediaExportHandler?.handleActivityResult(requestCode, resultCode, data) == true) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Unregisters the same callback instance stored in onCreate, then drops the reference.
     */
    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backInvokedCallback?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
            backInvokedCallback = null
        }
        super.onDestroy()
    }

    private fun newEngineLaunch(): StreamingEngine.Launch {
        // Each new engine launch starts with keep-awake off.
        screenAwakeEnabled = false
        return StreamingEngine.Launch(
            appBundlePath = appBundlePath,
            initialRoute = initialRoute
                ?: (
                    intent.data
                        ?.takeIf { shouldHandleDeeplinking() }
                        ?.toString()
                        ?: "/"
                    ),
            entrypoint = dartEntrypointFunctionName,
            libraryUri = dartEntrypointLibraryUri,
            args = dartEntrypointArgs,
        )
    }

    // Looked up reflectively so builds without the update channel still run.
    private fun createPlayUpdateChannel(flutterEngine: FlutterEngine): Runnable? {
        val channelClass = try {
            Class.forName("com.jalvinex.unboundchat.update.PlayUpdateChannel")
        } catch (notFound: ClassNotFoundException) {
            return null
        }
        // The class must expose a (MainActivity, BinaryMessenger) constructor and implement
        // Runnable, otherwise reflection or the cast throws.
        return channelClass
            .getConstructor(MainActivity::class.java, BinaryMessenger::class.java)
            .newInstance(this, flutterEngine.dartExecutor.binaryMessenger) as Runnable
    }

    // Walks the cause chain looking for the exceptions thrown when the
    // system server has died.
    private fun Throwable.isDeadSystemException(): Boolean {
        var throwable: Throwable? = this
        while (throwable != null) {
            // Matches exact class names through the whole cause chain; for example, a
            // RuntimeException caused by DeadSystemException returns true.
            when (throwable::class.java.name) {
                "android.os.DeadSystemException",
                "android.os.DeadSystemRuntimeException",
                -> return true
            }
            throwable = throwable.cause
        }
        return false
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * These channel names must match the names the Dart side uses.
         */
        private const val PERMISSION_CHANNEL = "com.example.unboundchat/device_scanner"
        private const val SCREEN_AWAKE_CHANNEL = "com.example.unboundchat/screen_awake"

        /**
         * Keep-screen-awake state requested from Dart; re-applied when an
         * engine is configured and reset for each new engine launch.
         */
        var screenAwakeEnabled: Boolean = false

    }
}
