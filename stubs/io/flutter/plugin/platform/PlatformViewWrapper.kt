// Stand-in for Flutter's Android embedding (io.flutter.plugin.platform.PlatformViewWrapper): the
// Flutter engine is a host program that can't run here; a plain container view.
package io.flutter.plugin.platform

import android.content.Context
import android.widget.FrameLayout

open class PlatformViewWrapper(context: Context) : FrameLayout(context)
