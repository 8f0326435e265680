/*
 * Implementers supply one Threads instance through a read-only property.
 */
package camera.pipe

import camera.threading.Threads

interface ThreadsProvider {
    val threads: Threads
}
