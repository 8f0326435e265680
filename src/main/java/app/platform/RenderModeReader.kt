package app.platform

import android.content.Context
import io.flutter.embedding.android.RenderMode

/**
 * Reads the saved "mode" from render_mode_prefs and parses it; a missing or non-string value
 * yields texture.
 */
object RenderModeReader {
    fun readMode(context: Context): RenderMode {
        val saved =
            context
                .getSharedPreferences(
                    "render_mode_prefs",
                    Context.MODE_PRIVATE,
                ).all["mode"] as? String
        return RenderModeParser.parse(saved)
    }
}
