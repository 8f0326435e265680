// Stand-in for Flutter's Android embedding
// (io.flutter.embedding.engine.systemchannels.NavigationChannel): the Flutter engine is a host
// program that can't run here; the initial route is recorded for a test or the start to read.
package io.flutter.embedding.engine.systemchannels

class NavigationChannel {
    @Volatile private var route: String? = null

    val initialRoute: String?
        get() = route

    /**
     * Unlike Flutter's channel, which sends setInitialRoute to Dart, this one sends nothing.
     */
    fun setInitialRoute(initialRoute: String) {
        route = initialRoute
    }
}
