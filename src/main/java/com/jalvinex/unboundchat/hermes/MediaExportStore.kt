/*
 * Tracks export tickets per session in memory under one lock and persists only the served ones. A
 * caller begins a session, binds keys with touch and creates a ticket. For a share or view,
 * register stages a verified copy and activate then commits it. For a save, activate comes first
 * and copyFrom writes and verifies the picked document. Cancelling only marks tickets and sets
 * dirty. flush, run directly or through poll, later drops them, deletes their copies and rewrites
 * the index. The provider reads committed copies through integer handles from open, read, size and
 * close.
 */
package com.jalvinex.unboundchat.hermes

import android.content.Context
import android.os.ParcelFileDescriptor
import cache.TempFileFactory
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID

/**
 * Tickets for media exports. A save writes the request's source into the document the user picked;
 * a share or view stages a checked copy that HermesMediaExportProvider serves under the ticket id.
 * Served tickets are flushed to an index in the app's files directory, so a provider started in a
 * later process still serves them until their session is cancelled, quiesced or closed.
 * The request's hash is the hex SHA-256 of its bytes.
 */
internal class MediaExportStore(private val context: Context) {
    /**
     * A data class, so equality covers all three fields: keys that differ only in epoch are
     * separate bindings, and cancelMatching on one never reaches the other's tickets.
     */
    data class SessionKey(val session: String, val epoch: Long, val namespace: String)

    /**
     * Every field round-trips through toJson and toRequest, and size and hash are what matches
     * compares staged or written bytes against.
     */
    data class Request(
        val id: String,
        val session: SessionKey,
        val route: String,
        val asset: String,
        val generation: Long,
        val source: String,
        val size: Long,
        val hash: String,
        val name: String,
        val mime: String,
        val mode: Mode,
    ) {
        // Share and view serve a staged copy; a save writes into the picked document instead.
        fun requiresCopy(): Boolean = mode != Mode.SAVE
    }

    enum class Mode { SAVE, SHARE, VIEW }

    /**
     * A share or view goes CREATED, STAGED, COMMITTED. A save goes CREATED, ACTIVE, COMMITTED.
     * cancelLocked can move any state to CANCELLED.
     */
    internal enum class State { CREATED, STAGED, ACTIVE, COMMITTED, CANCELLED }

    class Ticket(val request: Request, val ticketId: String) {
        /**
         * Volatile because copyFrom and openFile read it outside the lock; every write happens
         * under the lock.
         */
        @Volatile internal var state = State.CREATED
        /**
         * Set once register's copy matched, or when warmUp loads an entry; stays null for a save.
         */
        internal var staged: File? = null

        fun isCommitted(): Boolean = state == State.COMMITTED
    }

    class Entry(private val request: Request) {
        fun displayName(): String = request.name
        fun size(): Long = request.size
        fun mimeType(): String = request.mime
    }

    /**
     * status is the reply word: invalid for an unbound key, unavailable for an unusable source or
     * session, cancelled when the ticket left the state it needed.
     */
    class StoreException(val status: String) : Exception(status)

    /**
     * copyFrom answers unavailable when openOutput gives null and unconfirmed when openInput gives
     * null.
     */
    interface StreamOpener {
        fun openInput(): InputStream?
        fun openOutput(): OutputStream?
    }

    private class OpenFile(val ticket: Ticket, val file: RandomAccessFile)

    /**
     * Guards every map, set and flag below; file copies and index writes run outside it.
     */
    private val lock = Any()
    /**
     * Never written in place: flush writes a sibling .tmp file and renames it over this one.
     */
    private val index = File(context.filesDir, "hermes_media_export.json")
    private val tickets = LinkedHashMap<String, Ticket>()
    /**
     * Sessions between beginSession and close; touch refuses keys of any other session.
     */
    private val liveSessions = HashSet<String>()
    /**
     * Only these keys may create tickets; close, quiesce and a cancelMatching with no route and no
     * id remove them.
     */
    private val boundKeys = HashSet<SessionKey>()
    private val handles = HashMap<Int, OpenFile>()
    private var nextHandle = 1
    private var loaded = false
    /**
     * Set by every change that affects the index and cleared only by flush.
     */
    private var dirty = false

    /**
     * Loads the served tickets an earlier process flushed. Later calls do nothing.
     */
    fun warmUp() {
        // Loaded tickets start COMMITTED with no live session, so the next beginSession cancels
        // every one whose session has not begun again.
        synchronized(lock) {
            if (loaded) return
            if (index.exists()) {
                val array = JSONArray(index.readText())
                for (position in 0 until array.length()) {
                    val item = array.getJSONObject(position)
                    val ticket = Ticket(item.toRequest(), item.getString("ticket"))
                    val file = File(item.getString("file"))
                    // A staged copy the system cleared from the cache is not served again.
                    if (!file.exists()) {
                        dirty = true
                        continue
                    }
                    ticket.staged = file
                    ticket.state = State.COMMITTED
                    tickets[ticket.ticketId] = ticket
                }
            }
            loaded = true
        }
    }

    fun beginSession(session: String) {
        // Runs warmUp first, so tickets from the index are present before the sweep below can
        // cancel them.
        warmUp()
        synchronized(lock) {
            liveSessions.add(session)
            // Tickets of sessions no live handler holds were left by an earlier process.
            tickets.values.filter { it.request.session.session !in liveSessions }.forEach(::cancelLocked)
        }
    }

    fun close(session: String) {
        synchronized(lock) {
            liveSessions.remove(session)
            boundKeys.removeAll { it.session == session }
            tickets.values.filter { it.request.session.session == session }.forEach(::cancelLocked)
        }
    }

    /**
     * Binds an owner key of a live session. Exports are created only for bound keys.
     */
    fun touch(key: SessionKey) {
        synchronized(lock) {
            if (key.session !in liveSessions) throw StoreException("unavailable")
            boundKeys.add(key)
        }
    }

    fun create(request: Request): Ticket =
        synchronized(lock) {
            // The request's own key must have been bound by touch; a live session string alone is
            // not enough.
            if (request.session !in boundKeys) throw StoreException("invalid")
            // A random UUID becomes the ticket id, which served later looks up as the provider's
            // name.
            Ticket(request, UUID.randomUUID().toString()).also { tickets[it.ticketId] = it }
        }

    /**
     * Stages a copy of the source for a share or view, checked against the request's size and hash.
     */
    fun register(ticket: Ticket) {
        // Checked before copying, so a cancelled ticket costs no copy. It is checked again
        // afterwards because cancel can run during the copy.
        synchronized(lock) { if (ticket.state != State.CREATED) throw StoreException("cancelled") }
        val staged = TempFileFactory.createTempFile(context)
        try {
            // The copy and the hash come from one pass, so the staged file holds exactly the bytes
            // that were checked.
            val matched = File(ticket.request.source).inputStream().use { input ->
                durableOutput(staged).use { matches(input, it, ticket.request) }
            }
            if (!matched) throw StoreException("unavailable")
            synchronized(lock) {
                // A cancel during the copy wins, and the catch below deletes the file just
                // written.
                if (ticket.state != State.CREATED) throw StoreException("cancelled")
                ticket.staged = staged
                ticket.state = State.STAGED
            }
        } catch (error: Exception) {
            // Any failure, including a mismatch or a late cancel, leaves no staged file behind.
            staged.delete()
            throw error
        }
    }

    /**
     * A staged copy starts serving here. A save waits for its document; a cancelled ticket throws.
     */
    fun activate(ticket: Ticket) {
        synchronized(lock) {
            when (ticket.state) {
                State.CANCELLED -> throw StoreException("cancelled")
                State.STAGED -> {
                    ticket.state = State.COMMITTED
                    dirty = true
                }
                State.CREATED -> {
                    if (ticket.request.requiresCopy()) throw StoreException("unavailable")
                    ticket.state = State.ACTIVE
                }
                else -> {}
            }
        }
    }

    fun cancel(session: SessionKey, requestId: String) = cancelMatching(session, null, requestId)

    /**
     * A null route or id matches any. With neither, the owner closes and its key takes no exports.
     */
    fun cancelMatching(key: SessionKey, route: String?, requestId: String?) {
        synchronized(lock) {
            if (route == null && requestId == null) boundKeys.remove(key)
            tickets.values.filter {
                it.request.session == key && (route == null || route == it.request.route) &&
                    (requestId == null || requestId == it.request.id)
            }.forEach(::cancelLocked)
        }
    }

    fun quiesce(namespace: String) {
        synchronized(lock) {
            boundKeys.removeAll { it.namespace == namespace }
            tickets.values.filter { it.request.session.namespace == namespace }.forEach(::cancelLocked)
        }
    }

    /**
     * Writes the source into the picked document, then reads the document back and checks it
     * against the request's size and hash. Returns the status the handler replies with.
     */
    fun copyFrom(ticket: Ticket, opener: StreamOpener): String {
        val request = ticket.request
        return try {
            // Read without the lock; it is checked again under the lock before committing, since
            // cancel can run during the write.
            if (ticket.state != State.ACTIVE) return "cancelled"
            File(request.source).inputStream().use { input ->
                (opener.openOutput() ?: return "unavailable").use {
                    input.copyTo(it)
                    it.flush()
                }
            }
            // Written, but a document that can't be read back can't be confirmed.
            val written = opener.openInput() ?: return "unconfirmed"
            // Reading back into a NullOutputStream only hashes the document. A truncated write,
            // for example, fails the size check and answers unavailable.
            if (!written.use { matches(it, NullOutputStream(), request) }) return "unavailable"
            synchronized(lock) {
                if (ticket.state != State.ACTIVE) return "cancelled"
                ticket.state = State.COMMITTED
                dirty = true
            }
            "saved"
        } catch (_: Exception) {
            "unavailable"
        }
    }

    /**
     * Drops cancelled tickets and finished saves, deletes their staged copies and writes the
     * served tickets to the index.
     */
    fun flush() {
        val dropped: List<Ticket>
        val served: List<Ticket>
        synchronized(lock) {
            // Example: a cancelled share, a committed save and a committed view leave two dropped
            // tickets and one served ticket.
            dropped = tickets.values.filter {
                it.state == State.CANCELLED || (it.state == State.COMMITTED && !it.request.requiresCopy())
            }
            dropped.forEach { tickets.remove(it.ticketId) }
            served = tickets.values.filter { it.state == State.COMMITTED }
            // Cleared under the same lock as the snapshot, so a change made during the write below
            // sets dirty again.
            dirty = false
        }
        // The ?. skips saves, which never have a staged file.
        dropped.forEach { it.staged?.delete() }
        val array = JSONArray()
        served.forEach { array.put(it.toJson()) }
        val temp = File(index.path + ".tmp")
        durableOutput(temp).use {
            it.write(array.toString().toByteArray())
            it.flush()
        }
        // A failed rename throws and leaves the previous index where it was.
        if (!temp.renameTo(index)) throw IOException("index")
    }

    // Flushes only when something changed since the last flush.
    fun poll() {
        if (synchronized(lock) { dirty }) flush()
    }

    fun entry(name: String): Entry = Entry(served(name).request)

    fun open(name: String): Int {
        val ticket = served(name)
        val file = RandomAccessFile(checkNotNull(ticket.staged), "r")
        // Post-increment: the first open returns 1 and leaves nextHandle at 2.
        return synchronized(lock) { nextHandle++.also { handles[it] = OpenFile(ticket, file) } }
    }

    fun size(handle: Int): Long = openFile(handle).file.length()

    fun read(handle: Int, offset: Long, size: Int, data: ByteArray): Int {
        val file = openFile(handle).file
        // Locking on the file keeps each seek and its reads together when several calls share one
        // handle.
        synchronized(file) {
            file.seek(offset)
            var count = 0
            // Loops because RandomAccessFile.read may return fewer bytes than asked, and stops at
            // end of file. Example: with a length of 10, offset 8 and size 4, it returns 2.
            while (count < size) {
                val read = file.read(data, count, size - count)
                if (read < 0) break
                count += read
            }
            return count
        }
    }

    fun close(handle: Int) {
        // The handle is removed under the lock and its file is closed outside it; an unknown
        // handle does nothing.
        synchronized(lock) { handles.remove(handle) }?.file?.close()
    }

    private fun served(name: String): Ticket =
        synchronized(lock) {
            // Only committed shares and views are served; a committed save or a cancelled ticket
            // reads as not found.
            tickets[name]?.takeIf { it.state == State.COMMITTED && it.request.requiresCopy() }
        } ?: throw FileNotFoundException(name)

    // A ticket cancelled while open stops serving at the next call.
    private fun openFile(handle: Int): OpenFile {
        val open = synchronized(lock) { handles[handle] } ?: throw IOException("closed")
        if (open.ticket.state != State.COMMITTED) throw IOException("cancelled")
        return open
    }

    /**
     * Callers hold the lock; cancelling a ticket twice leaves dirty untouched.
     */
    private fun cancelLocked(ticket: Ticket) {
        if (ticket.state != State.CANCELLED) {
            ticket.state = State.CANCELLED
            dirty = true
        }
    }

    // Copies input to output and tells whether the bytes match the request's size and hash.
    private fun matches(input: InputStream, output: OutputStream, request: Request): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        val size = DigestInputStream(input, digest).copyTo(output)
        output.flush()
        // Two lowercase hex digits per byte, so a 32-byte digest gives 64 characters; the
        // comparison below ignores case.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        return size == request.size && hash.equals(request.hash, ignoreCase = true)
    }

    /**
     * MODE_TRUNCATE empties an existing file, so a rewritten .tmp or a reused temp file starts
     * from zero bytes.
     */
    private fun durableOutput(file: File): OutputStream =
        FsyncOutputStream(
            ParcelFileDescriptor.open(
                file,
                ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or
                    ParcelFileDescriptor.MODE_TRUNCATE,
            ),
        )

    /**
     * Called only for served tickets, whose staged is set by register or warmUp; the keys must
     * stay in step with toRequest.
     */
    private fun Ticket.toJson(): JSONObject =
        JSONObject()
            .put("ticket", ticketId)
            .put("file", checkNotNull(staged).path)
            .put("session", request.session.session)
            .put("epoch", request.session.epoch)
            .put("namespace", request.session.namespace)
            .put("id", request.id)
            .put("route", request.route)
            .put("asset", request.asset)
            .put("generation", request.generation)
            .put("source", request.source)
            .put("size", request.size)
            .put("hash", request.hash)
            .put("name", request.name)
            .put("mime", request.mime)
            .put("mode", request.mode.name)

    /**
     * A missing key or an unknown mode throws, and the exception propagates out of warmUp.
     */
    private fun JSONObject.toRequest(): Request =
        Request(
            id = getString("id"),
            session = SessionKey(getString("session"), getLong("epoch"), getString("namespace")),
            route = getString("route"),
            asset = getString("asset"),
            generation = getLong("generation"),
            source = getString("source"),
            size = getLong("size"),
            hash = getString("hash"),
            name = getString("name"),
            mime = getString("mime"),
            mode = Mode.valueOf(getString("mode")),
        )
}
