/*
 * Holds only the nested PipeConfig, which accepts a lambda because it is a fun interface.
 */
package camera.config

object PipeConfigHolder {
    /**
     * A camera pipe configuration; load is called when a component is built with it.
     */
    fun interface PipeConfig {
        fun load()
    }
}
