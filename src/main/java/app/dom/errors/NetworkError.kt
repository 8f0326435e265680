/*
 * Declares the network error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class NetworkError : ErrorType("androidx.credentials.TYPE_NETWORK_ERROR") {
    companion object
}
