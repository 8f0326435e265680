// Stand-in for Flutter's generated io.flutter.plugins.GeneratedPluginRegistrant: the Flutter
// toolchain writes this class from the app's pub plugins, which can't be built here. It registers
// the plugin stand-ins under stubs/ in the way the generated one does (a failing plugin is logged
// and skipped).
package io.flutter.plugins

import android.util.Log
import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    private const val TAG = "GeneratedPluginRegistrant"

    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        try {
            flutterEngine.plugins.add(com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin())
        } catch (e: Exception) {
            Log.e(TAG, "Error registering plugin flutter_inappwebview_android, com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin", e)
        }
    }
}
