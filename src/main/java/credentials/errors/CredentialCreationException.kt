package credentials.errors

/**
 * Thrown when no credential exception of the requested kind can be created.
 */
class CredentialCreationException : Exception()
