// Stand-in for the (obfuscated) Flutter plugin class U5.d_2 that StreamingEngine adds to its engine
// while an activity is attached (by the event channel StreamingEngine clears on removing it, the
// file picker plugin): a FlutterPlugin and ActivityAware that keeps its engine binding and activity.
package U5

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class d_2 : FlutterPlugin, ActivityAware {
  private var binding: FlutterPlugin.FlutterPluginBinding? = null
  private var activity: Activity? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    this.binding = binding
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    this.binding = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    activity = null
  }
}
