/*
 * Declares the quota exceeded error kind with its fixed type string.
 */
package app.dom.errors

internal class QuotaExceededError :
    ErrorType("androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR") {
    companion object
}
