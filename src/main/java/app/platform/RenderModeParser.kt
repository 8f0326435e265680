package app.platform

import io.flutter.embedding.android.RenderMode

/**
 * Maps a saved name to RenderMode: "surface" gives surface, and anything else, null included,
 * gives texture.
 */
object RenderModeParser {
    fun parse(modeName: String?): RenderMode =
        if (modeName == "surface") {
            RenderMode.surface
        } else {
            RenderMode.texture
        }
}
