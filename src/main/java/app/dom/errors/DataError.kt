/*
 * Declares the data error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class DataError : ErrorType("androidx.credentials.TYPE_DATA_ERROR") {
    companion object
}
