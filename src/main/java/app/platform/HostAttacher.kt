/*
 * Keeps at most one attached host and calls the detach callback on the old host before calling the
 * attach callback on a new one. It counts as idle when it is not disposed, has no host, and is
 * neither suspended nor kept alive. Changes of host, suspension or keep-alive bump a counter, so
 * callers can check that nothing has changed since they read it.
 */
package app.platform

class HostAttacher(
    private val attachChannels: (Any) -> Unit,
    private val detachChannels: (Any) -> Unit
) {

    private var host: Any? = null
    // Bumped on every change of host or idle state.
    private var version = 0L
    private var suspended = false
    private var keepAlive = false
    private var disposed = false

    fun attach(host: Any) {
        check(!disposed)
        if (this.host === host) {
            return
        }

        // The old host's channels are dropped before the new host's are added, so no two hosts
        // hold channels at once.
        this.host?.let { detachChannels(it) }
        version++
        this.host = host
        attachChannels(host)
    }

    fun detach(host: Any): Boolean {
        if (this.host !== host) {
            return false
        }

        detachChannels(host)
        this.host = null
        version++
        return true
    }

    fun dispose() {
        // A host that is still attached makes dispose fail, so detach it first.
        check(host == null)
        disposed = true
        suspended = false
        keepAlive = false
    }

    fun isIdle(): Boolean {
        return !disposed && host == null && !suspended && !keepAlive
    }

    fun getVersion() = version

    // True while idle and nothing has changed since [expectedVersion] was read.
    fun isCurrent(expectedVersion: Long): Boolean {
        return isIdle() && version == expectedVersion
    }

    fun setSuspended(suspended: Boolean) {
        check(!disposed)
        if (this.suspended != suspended) {
            version++
        }
        this.suspended = suspended
    }

    fun setKeepAlive(keepAlive: Boolean) {
        // Unlike setSuspended, this ignores calls after dispose instead of throwing.
        if (!disposed && this.keepAlive != keepAlive) {
            this.keepAlive = keepAlive
            version++
        }
    }
}
