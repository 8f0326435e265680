// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.plugins.FlutterPlugin): the
// Flutter engine is a host program that can't run here.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Unlike Flutter's binding, this one gives no texture, platform view or asset access.
     */
    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val flutterEngine: FlutterEngine,
    )
}
