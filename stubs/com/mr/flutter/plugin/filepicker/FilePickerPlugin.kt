// Stand-in for the file_picker Flutter plugin that StreamingEngine adds to its engine while an
// activity is attached: a FlutterPlugin and ActivityAware; nothing the app calls reads its state.
package com.mr.flutter.plugin.filepicker

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class FilePickerPlugin : FlutterPlugin, ActivityAware {
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) = Unit

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = Unit

  /**
   * Empty here; the real plugin uses this binding to set up its method channel and register its
   * activity-result listener.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) = Unit

  override fun onDetachedFromActivityForConfigChanges() = Unit

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = Unit

  override fun onDetachedFromActivity() = Unit
}
