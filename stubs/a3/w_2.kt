// Stand-in for the WebView feature check of the (obfuscated) WebView script-injection and message
// bridge a3: a(feature) tells whether the bridge offers a feature.
package a3

object w_2 {
  /** The features this stand-in implements; a test may remove one to play a WebView without it. */
  @JvmField val supported: MutableSet<String> = mutableSetOf("JS_INJECTION_IN_FRAME_AND_WORLD")

  @JvmStatic fun a(feature: String): Boolean = feature in supported
}
