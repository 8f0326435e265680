// Stand-in for the (obfuscated) WebView script-injection and message bridge a3.v_2:
//   j(webView, name)                                 an execution world of the WebView
//   c(webView, name, origins, world, listener)       installs a web message listener (JS object name)
//   b(webView, script, flags, origins, world)        installs a document-start script, returns h_2
//   t(webView, world, name)                          removes a web message listener
// WebView's renderer can't run here, so nothing is executed: what is installed is kept per WebView
// ([page]) and a test plays the page by delivering a message ([postMessage]) to an installed
// listener and reading the scripts sent back through the reply proxy (d_2.calls).
package a3

import android.net.Uri
import android.webkit.WebView
import java.util.WeakHashMap

object v_2 {
  class World internal constructor(val name: String)

  fun interface Listener {
    fun onPostMessage(view: WebView, message: n_2, sourceOrigin: Uri, isMainFrame: Boolean, reply: d_2)
  }

  class MessageListener internal constructor(
    val name: String,
    val allowedOrigins: Set<String>,
    val world: World,
    val listener: Listener,
  )

  class Script internal constructor(val source: String, val flags: Int, val allowedOrigins: Set<String>, val world: World)

  /** What is installed on one WebView. */
  class Page internal constructor() {
    val worlds: MutableList<World> = mutableListOf()
    val listeners: MutableList<MessageListener> = mutableListOf()
    val scripts: MutableList<Script> = mutableListOf()
  }

  private val pages = WeakHashMap<WebView, Page>()

  /** What the code has installed on [webView]. */
  @JvmStatic fun page(webView: WebView): Page = synchronized(pages) { pages.getOrPut(webView) { Page() } }

  @JvmStatic fun j(webView: WebView, name: String): World {
    val page = page(webView)
    return page.worlds.firstOrNull { it.name == name } ?: World(name).also { page.worlds += it }
  }

  @JvmStatic fun c(webView: WebView, name: String, allowedOrigins: Set<String>, world: World, listener: Listener) {
    val page = page(webView)
    require(page.listeners.none { it.world === world && it.name == name }) { "$name is already added" }
    page.listeners += MessageListener(name, allowedOrigins.toSet(), world, listener)
  }

  @JvmStatic fun b(webView: WebView, script: String, flags: Int, allowedOrigins: Set<String>, world: World): h_2 {
    val page = page(webView)
    val installed = Script(script, flags, allowedOrigins.toSet(), world)
    page.scripts += installed
    return h_2 { page.scripts.remove(installed) }
  }

  @JvmStatic fun t(webView: WebView, world: World, name: String) {
    page(webView).listeners.removeAll { it.world === world && it.name == name }
  }

  /**
   * Test hook: the page posts [data] through the JS object [name] (the only installed one when
   * null) from [origin]; the listener is called when its allowed origins admit the origin. Returns
   * the reply proxy handed to the listener.
   */
  @JvmStatic @JvmOverloads
  fun postMessage(
    webView: WebView,
    data: String?,
    name: String? = null,
    isMainFrame: Boolean = true,
    origin: String = "https://example.com",
    reply: d_2 = d_2(),
  ): d_2 {
    val page = page(webView)
    val installed = if (name == null) page.listeners.single() else page.listeners.single { it.name == name }
    if ("*" in installed.allowedOrigins || origin in installed.allowedOrigins) {
      installed.listener.onPostMessage(webView, n_2(data), Uri.parse(origin), isMainFrame, reply)
    }
    return reply
  }
}
