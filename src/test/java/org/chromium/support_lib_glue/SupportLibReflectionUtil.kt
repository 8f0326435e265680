// Stand-in for the WebView provider's support-library glue (Chromium's
// org.chromium.support_lib_glue.SupportLibReflectionUtil in the device's WebView APK), which the
// real androidx.webkit loads through WebView.getWebViewClassLoader() and drives through the
// org.chromium.support_lib_boundary interfaces. [WebViewProviderShadow] (registered in
// robolectric.properties) hands out the class loader this glue is on; Robolectric has no WebView
// provider of its own. Only the members androidx.webkit calls for app.sandbox.BrowserActionsChannel
// are answered (any other throws). No renderer runs: what is installed is kept per WebView
// ([page]), and a test plays the page by posting a message to an installed listener
// ([postMessage]) and answering the scripts sent back through the reply proxy ([Reply.calls]).
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.ExecuteJavaScriptCallbackBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil.castToSuppLibClass
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Every answer is an InvocationHandler built by handler, and what these handlers are told lands in
 * the Page of the WebView concerned.
 */
object SupportLibReflectionUtil {
  /** The provider features this stand-in implements (androidx.webkit reads them once). */
  private val features = arrayOf("JS_INJECTION_IN_FRAME_AND_WORLD")

  /**
   * Records one addWebMessageListener call; within a page, the pair of world and name is unique.
   */
  class MessageListener internal constructor(
    val name: String,
    val allowedOrigins: Set<String>,
    val world: String,
    val listener: WebMessageListenerBoundaryInterface,
  )

  /**
   * Records one addJavaScriptOnEvent call, kept until the handler that call returned is told to
   * remove it.
   */
  class Script internal constructor(val source: String, val event: Int, val allowedOrigins: Set<String>, val world: String)

  /** What is installed on one WebView; worlds are named, their index is the provider's world id. */
  class Page internal constructor() {
    // Worlds are only ever added, so an id once handed out stays valid for the life of the page.
    val worlds: MutableList<String> = mutableListOf()
    val listeners: MutableList<MessageListener> = mutableListOf()
    val scripts: MutableList<Script> = mutableListOf()
  }

  /** A script run through a reply proxy; the test answers [callback] (onSuccess or onFailure). */
  class Call internal constructor(val script: String, val callback: ExecuteJavaScriptCallbackBoundaryInterface)

  /** The reply proxy of one posted message (the frame and world it came from). */
  class Reply {
    /** Scripts sent to the page through this proxy, oldest first. */
    val calls: MutableList<Call> = mutableListOf()
    /**
     * Created by the first getOrCreatePeer's Callable and handed back on later calls, so one Reply
     * keeps a single peer.
     */
    private var peer: Any? = null

    /**
     * executeJavaScript only records the script: nothing runs or answers it unless a test
     * completes the Call's callback. Any other member throws UnsupportedOperationException.
     */
    internal val handler: InvocationHandler = handler(
      "getOrCreatePeer" to { args -> peer ?: (args[0] as Callable<*>).call().also { peer = it } },
      "executeJavaScript" to { args ->
        calls += Call(args[0] as String, castToSuppLibClass(ExecuteJavaScriptCallbackBoundaryInterface::class.java, args[1] as InvocationHandler)!!)
      },
    )
  }

  /**
   * Weak keys let a collected WebView drop its Page; page locks the map because WeakHashMap is not
   * thread-safe.
   */
  private val pages = WeakHashMap<WebView, Page>()

  /** What the code has installed on [webView]. */
  @JvmStatic fun page(webView: WebView): Page = synchronized(pages) { pages.getOrPut(webView) { Page() } }

  /** The glue's entry point: the WebViewProviderFactoryBoundaryInterface. */
  @JvmStatic fun createWebViewProviderFactory(): InvocationHandler = handler(
    "getSupportedFeatures" to { features.clone() },
    "createWebView" to { args -> provider(args[0] as WebView) },
  )

  /** The WebViewProviderBoundaryInterface of [webView]. */
  private fun provider(webView: WebView): InvocationHandler {
    val page = page(webView)
    @Suppress("UNCHECKED_CAST") fun origins(value: Any?) = (value as Array<String>).toSet()
    return handler(
      "getJavaScriptWorld" to { args ->
        val name = args[0] as String
        // Looks up the world or appends it: on a fresh page "a" gives 0, "b" gives 1, and "a"
        // again gives 0.
        page.worlds.indexOf(name).takeIf { it >= 0 } ?: page.worlds.size.also { page.worlds += name }
      },
      // addWebMessageListener(jsObjectName, allowedOriginRules, listener, worldName)
      "addWebMessageListener" to { args ->
        val (name, world) = args[0] as String to args[3] as String
        // The same name in another world is allowed; a repeat within one world throws
        // IllegalArgumentException.
        require(page.listeners.none { it.world == world && it.name == name }) { "$name is already added" }
        // The listener arrives as a bare InvocationHandler; the cast gives the typed interface
        // that postMessage calls.
        val listener = castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, args[2] as InvocationHandler)!!
        page.listeners += MessageListener(name, origins(args[1]), world, listener)
      },
      // removeWebMessageListener(jsObjectName, worldName)
      "removeWebMessageListener" to { args -> page.listeners.removeAll { it.name == args[0] && it.world == args[1] } },
      // addJavaScriptOnEvent(script, allowedOriginRules, event, worldName): a ScriptHandlerBoundaryInterface
      "addJavaScriptOnEvent" to { args ->
        val installed = Script(args[0] as String, args[2] as Int, origins(args[1]), args[3] as String)
        page.scripts += installed
        // Script is not a data class, so remove drops this very instance even if an equal one was
        // also added.
        handler("remove" to { page.scripts.remove(installed) })
      },
    )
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
    reply: Reply = Reply(),
  ): Reply {
    val page = page(webView)
    // single throws when there is no match or more than one, for example when the same name was
    // added in two worlds.
    val installed = if (name == null) page.listeners.single() else page.listeners.single { it.name == name }
    // Origins match only as exact strings or "*", with no pattern rules; when neither matches, the
    // listener is not called and the Reply comes back with no calls.
    if ("*" in installed.allowedOrigins || origin in installed.allowedOrigins) {
      // A WebMessageBoundaryInterface carrying a string and no ports.
      val message = handler("getData" to { data }, "getPorts" to { arrayOf<InvocationHandler>() })
      installed.listener.onPostMessage(webView, message, Uri.parse(origin), isMainFrame, reply.handler)
    }
    return reply
  }

  /** An InvocationHandler answering the named members only. */
  private fun handler(vararg members: Pair<String, (Array<Any?>) -> Any?>): InvocationHandler {
    val byName = members.toMap()
    return InvocationHandler { _, method, args ->
      val member = byName[method.name] ?: throw UnsupportedOperationException("${method.declaringClass.simpleName}.${method.name}")
      // A Java proxy passes null args for a member without parameters; an empty array lets every
      // member index args the same way.
      member(args ?: arrayOf())
    }
  }
}

/**
 * Stand-in for the installed WebView APK's class loader: WebView.getWebViewClassLoader() hands out
 * the class loader [SupportLibReflectionUtil] is on (Robolectric's own ShadowWebView answers null).
 */
@Implements(WebView::class)
class WebViewProviderShadow : ShadowWebView() {
  companion object {
    @JvmStatic @Implementation
    fun getWebViewClassLoader(): ClassLoader = SupportLibReflectionUtil::class.java.classLoader!!
  }
}
