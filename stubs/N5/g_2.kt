// Stand-in for the (obfuscated) plugin class N5.g_2 whose companion d.a(engine) StreamingEngine
// calls on each engine it creates: it keeps that engine (weakly) as the one the plugin reaches.
package N5

import io.flutter.embedding.engine.FlutterEngine
import java.lang.ref.WeakReference

class g_2 {
  companion object d {
    @Volatile private var engine = WeakReference<FlutterEngine>(null)

    @JvmStatic fun a(engine: FlutterEngine) {
      this.engine = WeakReference(engine)
    }
  }
}
