/*
 * Declares the opt-out error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class OptOutError : ErrorType("androidx.credentials.TYPE_OPT_OUT_ERROR") {
    companion object
}
