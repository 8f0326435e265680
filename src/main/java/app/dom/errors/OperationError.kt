/*
 * Declares the operation error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class OperationError : ErrorType("androidx.credentials.TYPE_OPERATION_ERROR") {
    companion object
}
