/*
 * Declares the hierarchy request error kind with its fixed type string.
 */
package app.dom.errors

internal class HierarchyRequestError :
    ErrorType("androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR") {
    companion object
}
