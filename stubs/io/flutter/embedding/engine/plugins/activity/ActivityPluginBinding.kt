// Stand-in for Flutter's Android embedding
// (io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding): the Flutter engine is a
// host program that can't run here.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

/**
 * Holds only the activity: no lifecycle or result listeners, unlike Flutter's binding.
 */
class ActivityPluginBinding(val activity: Activity)
