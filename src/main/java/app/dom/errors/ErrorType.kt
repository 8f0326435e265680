package app.dom.errors

/**
 * Base type for the credential DOM error types; [type] holds the type string.
 */
sealed class ErrorType(
    open val type: String
)
