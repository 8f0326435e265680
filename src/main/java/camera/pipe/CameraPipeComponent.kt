/*
 * Exposes the given threads and loads the pipe configuration once, during construction.
 */
package camera.pipe

import camera.config.PipeConfigHolder
import camera.threading.Threads

class CameraPipeComponent internal constructor(override val threads: Threads, cameraPipeConfig: PipeConfigHolder.PipeConfig):
    ThreadsProvider {
    init {
        cameraPipeConfig.load()
    }
}
