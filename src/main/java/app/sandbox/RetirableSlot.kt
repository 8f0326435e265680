/*
 * Holds one render target and retires it at most once. retire tears the target down and caches a
 * result map. onRetired answers from that map or from a stored error, or queues a listener until
 * one exists. dispose runs the owner's teardown and then queues a non-forced retire on the target,
 * and a failure there is stored and passed to the waiting listeners.
 */
package app.sandbox

internal class RetirableSlot {
    private var view: RenderTarget? = null
    private var result: Map<String, Any>? = null
    private val listeners = mutableListOf<Listener>()
    private var rendererName: String? = null
    private var rendererErrorType: String? = null
    private var error: Exception? = null
    internal var destroyed = false
        private set
    internal var detached = false
        private set
    private var disposed = false
    /**
     * Once a result map is set it never changes, and attach and dispose refuse to act.
     */
    val isRetired: Boolean get() = result != null

    internal interface RenderTarget {
        fun detach()
        fun destroy()
        fun pause()
        fun postOnIdle(task: () -> Unit)
        fun terminateRenderer(): String?
    }

    private class Listener(val ok: (Map<String, Any>) -> Unit, val error: (Exception) -> Unit)

    fun attach(view: RenderTarget) {
        check(!isRetired && this.view == null)
        this.view = view
    }

    fun dispose(destroy: () -> Unit) {
        if (disposed || isRetired) {
            return
        }
        // The flag is set before destroy runs, so a repeat or nested call does nothing. The retire
        // is queued even if destroy throws.
        disposed = true
        try {
            destroy()
        } catch (error: Throwable) {
            view?.postOnIdle { fail() }
            throw error
        }
        view?.postOnIdle { fail() }
    }

    fun onRetired(onError: (Exception) -> Unit, onRetired: (Map<String, Any>) -> Unit) {
        result?.let {
            onRetired(it)
            return
        }
        error?.let {
            onError(it)
            return
        }
        listeners.add(Listener(onRetired, onError))
    }

    /**
     * Each step's flag is set only after the step returns, so a call after a throw redoes only the
     * unfinished steps, and a failed terminate records "error". With no target and no force, the
     * map holds forced=false, renderer=not_requested and rendererErrorType=none.
     */
    fun retire(force: Boolean): Map<String, Any> {
        result?.let { return it }
        view?.let { target ->
            if (force && rendererName == null) {
                rendererName =
                    try {
                        target.terminateRenderer()
                    } catch (error: Exception) {
                        rendererErrorType = error.javaClass.simpleName
                        "error"
                    }
            }
            if (!detached) {
                target.pause()
                detached = true
            }
            if (!destroyed) {
                target.destroy()
                destroyed = true
            }
            target.detach()
            view = null
        }
        val completed =
            mapOf<String, Any>(
                "retired" to true,
                "forced" to force,
                "renderer" to (rendererName ?: "not_requested"),
                "rendererErrorType" to (rendererErrorType ?: "none")
            )
        result = completed
        // Listeners are copied and cleared before the callbacks run, so each one is notified only
        // once.
        listeners.toList().also { listeners.clear() }.forEach { it.ok(completed) }
        return completed
    }

    private fun fail() {
        try {
            retire(force = false)
        } catch (error: Exception) {
            this.error = error
            listeners.toList().also { listeners.clear() }.forEach { it.error(error) }
        }
    }
}
