package credentials.exceptions

import app.dom.errors.ErrorType

/**
 * An exception thrown as a response to a call to create a credential, carrying the [ErrorType]
 * that models the actual error. Its type is the prefix, then "/", then domError.type.
 */
class CreateCredentialDomException(
    val domError: ErrorType,
    errorMessage: CharSequence?,
) : CredentialException(
    type = "androidx.credentials.TYPE_CREATE_CREDENTIAL_DOM_EXCEPTION/" + domError.type,
    errorMessage = errorMessage,
)
