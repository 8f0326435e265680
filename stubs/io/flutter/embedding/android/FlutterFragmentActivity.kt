// Stand-in for Flutter's Android embedding (io.flutter.embedding.android.FlutterFragmentActivity):
// the Flutter engine is a host program that can't run here. Only the cached-engine path is kept:
// onCreate takes the engine from FlutterEngineCache, shows a FlutterFragment, attaches the engine's
// plugins to this activity and lets the subclass configure the engine; onDestroy undoes that. A host
// that another one evicts from the engine cleans up at once and leaves the engine alone after.
package io.flutter.embedding.android

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugins.GeneratedPluginRegistrant

open class FlutterFragmentActivity : FragmentActivity() {
    private var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = FRAGMENT_CONTAINER_ID })
        val cachedEngineId = getCachedEngineId()
        val engine =
            cachedEngineId?.let { FlutterEngineCache.getInstance().get(it) }
                ?: throw IllegalStateException(
                    "The requested cached FlutterEngine did not exist in the FlutterEngineCache: '$cachedEngineId'",
                )
        flutterEngine = engine
        if (supportFragmentManager.findFragmentByTag(TAG_FLUTTER_FRAGMENT) == null) {
            supportFragmentManager
                .beginTransaction()
                .add(FRAGMENT_CONTAINER_ID, FlutterFragment.withRenderMode(getRenderMode()), TAG_FLUTTER_FRAGMENT)
                .commitNow()
        }
        engine.plugins.attachToActivity(this) {
            cleanUpFlutterEngine(engine)
            flutterEngine = null
        }
        configureFlutterEngine(engine)
    }

    override fun onDestroy() {
        flutterEngine?.let { engine ->
            cleanUpFlutterEngine(engine)
            if (engine.plugins.attachedActivity === this) {
                if (isChangingConfigurations) {
                    engine.plugins.detachFromActivityForConfigChanges()
                } else {
                    engine.plugins.detachFromActivity()
                }
            }
            if (shouldDestroyEngineWithHost()) {
                engine.destroy()
                getCachedEngineId()?.let { FlutterEngineCache.getInstance().remove(it) }
            }
        }
        flutterEngine = null
        super.onDestroy()
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
    }

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun getCachedEngineId(): String? = intent.getStringExtra(EXTRA_CACHED_ENGINE_ID)

    open fun shouldDestroyEngineWithHost(): Boolean =
        intent.getBooleanExtra(EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, getCachedEngineId() == null)

    /**
     * Always surface here; the real activity picks texture when its background mode is
     * transparent.
     */
    protected open fun getRenderMode(): RenderMode = RenderMode.surface

    protected open val appBundlePath: String?
        get() = null

    protected open val initialRoute: String?
        get() = intent.getStringExtra(EXTRA_INITIAL_ROUTE) ?: metaData()?.getString(INITIAL_ROUTE_META_DATA_KEY)

    open val dartEntrypointFunctionName: String
        get() = metaData()?.getString(DART_ENTRYPOINT_META_DATA_KEY) ?: "main"

    open val dartEntrypointLibraryUri: String?
        get() = metaData()?.getString(DART_ENTRYPOINT_URI_META_DATA_KEY)

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    open val dartEntrypointArgs: List<String>?
        get() = intent.getSerializableExtra(EXTRA_DART_ENTRYPOINT_ARGS) as List<String>?

    protected open fun shouldHandleDeeplinking(): Boolean =
        try {
            val metaData = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
            if (metaData != null && metaData.containsKey(HANDLE_DEEPLINKING_META_DATA_KEY)) {
                metaData.getBoolean(HANDLE_DEEPLINKING_META_DATA_KEY)
            } else {
                true
            }
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    private fun metaData(): Bundle? =
        try {
            packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    private companion object {
        val FRAGMENT_CONTAINER_ID = View.generateViewId()
        const val TAG_FLUTTER_FRAGMENT = "flutter_fragment"
        const val EXTRA_CACHED_ENGINE_ID = "cached_engine_id"
        const val EXTRA_DESTROY_ENGINE_WITH_ACTIVITY = "destroy_engine_with_activity"
        const val EXTRA_INITIAL_ROUTE = "route"
        const val EXTRA_DART_ENTRYPOINT_ARGS = "dart_entrypoint_args"
        const val INITIAL_ROUTE_META_DATA_KEY = "io.flutter.InitialRoute"
        const val DART_ENTRYPOINT_META_DATA_KEY = "io.flutter.Entrypoint"
        const val DART_ENTRYPOINT_URI_META_DATA_KEY = "io.flutter.EntrypointUri"
        const val HANDLE_DEEPLINKING_META_DATA_KEY = "flutter_deeplinking_enabled"
    }
}
