/*
 * Puts a sandbox headless WebView manager into the flutter_inappwebview plugin registered on the
 * same engine and creates the browser actions channel on attach. The channel is released on
 * detach. Activity attach and detach, including the configuration-change variants, are passed on
 * to that manager, which receives the activity on attach.
 */
package app.sandbox

import com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

// Replaces the flutter_inappwebview headless WebView manager with the sandbox
// manager and owns the browser actions channel for the engine.
class InAppWebViewPlugin private constructor(
    private val engine: FlutterEngine
) : FlutterPlugin, ActivityAware {
    private var headlessManager: CodeSandboxManager? = null
    private var actionsChannel: BrowserActionsChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // When the flutter_inappwebview plugin is not registered, no manager is installed, but the
        // actions channel is still created.
        val plugin = engine.getPlugins().get(InAppWebViewFlutterPlugin::class.java) as? InAppWebViewFlutterPlugin
        if (plugin != null) {
            val existing = plugin.headlessInAppWebViewManager
            if (existing != null) {
                // Replacing a manager that still holds WebViews fails with IllegalStateException,
                // and an empty one is disposed first.
                check(existing.webViews.isEmpty())
                existing.dispose()
            }
            val manager = CodeSandboxManager(plugin)
            plugin.headlessInAppWebViewManager = manager
            headlessManager = manager
        }
        actionsChannel = BrowserActionsChannel(engine)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        actionsChannel?.release()
        actionsChannel = null
        // The manager stays installed in the flutter_inappwebview plugin, and only this reference
        // is dropped.
        headlessManager = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        headlessManager?.scheduleDetach(binding.activity)
    }

    override fun onDetachedFromActivity() {
        headlessManager?.removeDetachedViews()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Reattach and detach for configuration changes reuse the normal handlers.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    companion object {
        // Adds the plugin at most once per engine.
        fun install(engine: FlutterEngine) {
            if (!engine.plugins.has(InAppWebViewPlugin::class.java)) {
                engine.plugins.add(InAppWebViewPlugin(engine))
            }
        }
    }
}
