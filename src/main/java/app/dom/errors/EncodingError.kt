/*
 * Declares the encoding error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class EncodingError : ErrorType("androidx.credentials.TYPE_ENCODING_ERROR") {
    companion object
}
