// Stand-in for Flutter's Android embedding (io.flutter.embedding.android.RenderMode): the Flutter
// engine is a host program that can't run here.
package io.flutter.embedding.android

enum class RenderMode {
    surface,
    texture,
    image,
}
