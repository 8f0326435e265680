/*
 * Declares the version error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class VersionError : ErrorType("androidx.credentials.TYPE_VERSION_ERROR") {
    companion object
}
