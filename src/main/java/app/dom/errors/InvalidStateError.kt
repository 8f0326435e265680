/*
 * Declares the invalid state error kind with its fixed type string.
 */
package app.dom.errors

internal class InvalidStateError :
    ErrorType("androidx.credentials.TYPE_INVALID_STATE_ERROR") {
    companion object
}
