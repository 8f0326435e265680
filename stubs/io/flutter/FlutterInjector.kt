// Stand-in for Flutter's Android embedding (io.flutter.FlutterInjector): the Flutter engine is a
// host program that can't run here; this keeps the one process-wide loader the files ask for.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}
