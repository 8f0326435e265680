/*
 * Serves export entries read-only through a content provider. Each entry is addressed by a single
 * name segment under the "<package>.hermes.media.export" authority. validatedName guards every
 * read path, and query, getType and openFile all resolve entries through the store from
 * MediaExportHolder. openFile returns a proxy file descriptor: it reads on demand from a store
 * handle on the holder's callback handler and closes that handle exactly once. Failures show up to
 * callers only as FileNotFoundException("unavailable"), or as null from getType.
 */
package com.jalvinex.unboundchat.hermes

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import android.system.ErrnoException
import android.system.OsConstants
import app.preview.MediaExportHolder
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicBoolean

class HermesMediaExportProvider : ContentProvider() {
    private val store: MediaExportStore
        get() = MediaExportHolder.storeFor(context ?: throw FileNotFoundException("unavailable"))
    private fun validatedName(uri: Uri): String {
        val ctx = context ?: throw FileNotFoundException("unavailable")
        if (
            uri.scheme != "content" || uri.authority != "${ctx.packageName}.hermes.media.export" ||
            uri.query != null || uri.fragment != null ||
            uri.pathSegments.size != 1 || uri.encodedPath != "/${uri.lastPathSegment}"
        ) throw FileNotFoundException("unavailable")
        return uri.lastPathSegment ?: throw FileNotFoundException("unavailable")
    }
    override fun onCreate(): Boolean {
        val ctx = context ?: return false
        // A failed warm-up makes onCreate return false.
        return try { MediaExportHolder.storeFor(ctx).warmUp(); true } catch (_: Exception) { false }
    }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        try {
            // Filtering arguments are refused outright instead of being ignored.
            if (selection != null || selectionArgs != null || sortOrder != null) throw FileNotFoundException("unavailable")
            val allowed = arrayOf("_display_name", "_size")
            // Unknown names and duplicates are dropped, so ["_size","x","_size"] becomes
            // ["_size"]. A null projection gives both columns.
            val columns = (projection ?: allowed).filter { it == "_display_name" || it == "_size" }.distinct().toTypedArray()
            val entry = store.entry(validatedName(uri))
            return MatrixCursor(columns).apply {
                addRow(columns.map { when (it) { "_display_name" -> entry.displayName(); else -> entry.size() } })
            }
        } catch (_: Exception) { throw FileNotFoundException("unavailable") }
    }
    override fun getType(uri: Uri): String? = try { store.entry(validatedName(uri)).mimeType() } catch (_: Exception) { null }
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = try {
        if (mode != "r" || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) throw FileNotFoundException("unavailable")
        // Captured once, so every callback and the failure path use the same store instance as the
        // opened handle.
        val store = store
        val handle = store.open(validatedName(uri))
        // Shared by onRelease and the failure path below, so the handle is closed at most once.
        val released = AtomicBoolean(false)
        val callback = object : ProxyFileDescriptorCallback() {
            // Store failures reach the reader as an EIO errno.
            override fun onGetSize(): Long = try { store.size(handle) } catch (_: Exception) { throw ErrnoException("hermes_export", OsConstants.EIO) }
            override fun onRead(offset: Long, size: Int, data: ByteArray): Int =
                try { store.read(handle, offset, size, data) } catch (_: Exception) { throw ErrnoException("hermes_export", OsConstants.EIO) }
            override fun onRelease() { if (released.compareAndSet(false, true)) store.close(handle) }
        }
        try {
            checkNotNull(context).getSystemService(StorageManager::class.java)!!.openProxyFileDescriptor(
                ParcelFileDescriptor.MODE_READ_ONLY, callback, MediaExportHolder.callbackHandler())
        } catch (error: Exception) {
            // Closes the handle when creating the descriptor fails, unless onRelease has already
            // closed it.
            if (released.compareAndSet(false, true)) store.close(handle)
            throw error
        }
    } catch (_: Exception) { throw FileNotFoundException("unavailable") }
    /**
     * All write operations throw, which keeps the provider read-only.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read_only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("read_only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("read_only")
}
