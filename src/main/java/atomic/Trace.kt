/*
 * Event sink for the traced atomics; the default record discards every event.
 */
package atomic

abstract class Trace {
    open fun record(event: Any) {}

    object NoOpTrace : Trace()
}
