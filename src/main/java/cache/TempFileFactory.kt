/*
 * Names a new File in the cache directory with a random UUID; nothing is created on disk.
 */
package cache

import android.content.Context
import java.io.File
import java.util.UUID

internal object TempFileFactory {
    fun createTempFile(context: Context): File {
        return File(context.cacheDir, UUID.randomUUID().toString())
    }
}
