// Stand-in for Flutter's Android embedding
// (io.flutter.embedding.engine.plugins.activity.ActivityAware): the Flutter engine is a host
// program that can't run here.
package io.flutter.embedding.engine.plugins.activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}
