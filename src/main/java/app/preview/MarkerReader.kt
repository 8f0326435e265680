package app.preview

import java.io.File

internal object MarkerReader {
  // The marker file holds a state line followed by a phase line.
  fun isMarkerOn(marker: File, requireEnabled: Boolean): Boolean = try {
    val text = marker.readText(Charsets.UTF_8)
    // The whole file must match exactly, so a missing final newline gives false, as do read
    // errors.
    if (requireEnabled) text in setOf("on\nterminal\n", "off\nterminal\n", "enablePending\nterminal\n")
    else text == "on\nnone\n"
  } catch (_: Exception) {
    false
  }
}
