// Stand-in for the bridge's script handle (a3.h_2) that v_2.b returns: remove() takes the
// document-start script off its WebView.
package a3

class h_2 internal constructor(private val onRemove: () -> Unit) {
  fun remove() = onRemove()
}
