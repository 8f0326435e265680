// Stand-in for the (obfuscated) Flutter plugin class U5.d_2 that StreamingEngine adds to its engine
// while an activity is attached (by the event channel StreamingEngine clears on removing it, the
// file picker plugin): a FlutterPlugin and ActivityAware; nothing the app calls reads its state.
package U5

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class d_2 : FlutterPlugin, ActivityAware {
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) = Unit

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = Unit

  override fun onAttachedToActivity(binding: ActivityPluginBinding) = Unit

  override fun onDetachedFromActivityForConfigChanges() = Unit

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = Unit

  override fun onDetachedFromActivity() = Unit
}
