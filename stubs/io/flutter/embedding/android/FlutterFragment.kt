// Stand-in for Flutter's Android embedding (io.flutter.embedding.android.FlutterFragment): the
// Flutter engine is a host program that can't run here; the fragment shows an empty view and keeps
// the render mode its host chose.
package io.flutter.embedding.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class FlutterFragment : Fragment() {
    val renderMode: RenderMode
        get() = RenderMode.valueOf(arguments?.getString(ARG_FLUTTERVIEW_RENDER_MODE) ?: RenderMode.surface.name)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    internal companion object {
        const val ARG_FLUTTERVIEW_RENDER_MODE = "flutterview_render_mode"

        fun withRenderMode(renderMode: RenderMode): FlutterFragment =
            FlutterFragment().apply {
                arguments = Bundle().apply { putString(ARG_FLUTTERVIEW_RENDER_MODE, renderMode.name) }
            }
    }
}
