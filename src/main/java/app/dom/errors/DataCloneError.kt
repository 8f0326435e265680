/*
 * Declares the data clone error kind with its fixed type string.
 */
package app.dom.errors

internal class DataCloneError : ErrorType("androidx.credentials.TYPE_DATA_CLONE_ERROR") {
    companion object
}
