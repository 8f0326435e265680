/*
 * Declares the transaction inactive error kind with its fixed type string.
 */
package app.dom.errors

internal class TransactionInactiveError :
    ErrorType("androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR") {
    companion object
}
