/*
 * Declares the not-supported error kind with its fixed type string.
 */
package app.dom.errors

internal class NotSupportedError : ErrorType("androidx.credentials.TYPE_NOT_SUPPORTED_ERROR") {
    companion object
}
