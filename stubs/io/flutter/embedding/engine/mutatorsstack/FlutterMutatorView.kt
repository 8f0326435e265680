// Stand-in for Flutter's Android embedding
// (io.flutter.embedding.engine.mutatorsstack.FlutterMutatorView): the Flutter engine is a host
// program that can't run here; a plain container view.
package io.flutter.embedding.engine.mutatorsstack

import android.content.Context
import android.widget.FrameLayout

open class FlutterMutatorView(context: Context) : FrameLayout(context)
