/*
 * Writes through a ParcelFileDescriptor and makes every flush also fsync the descriptor. EINVAL
 * and ESPIPE, raised by descriptors that cannot be synced, are ignored so flushing still succeeds;
 * any other errno propagates.
 */
package com.jalvinex.unboundchat.hermes

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants

internal class FsyncOutputStream(descriptor: ParcelFileDescriptor) :
    ParcelFileDescriptor.AutoCloseOutputStream(descriptor) {
    override fun flush() {
        super.flush()
        try {
            Os.fsync(fd)
        } catch (error: ErrnoException) {
            if (error.errno != OsConstants.EINVAL && error.errno != OsConstants.ESPIPE) {
                throw error
            }
        }
    }
}
