package credentials.exceptions

import app.dom.errors.ErrorType

/**
 * An exception thrown as a response to a call to create a public key credential.
 * It contains an associated [ErrorType] object which models the actual error.
 */
class CreatePublicKeyCredentialDomException constructor(
    val domError: ErrorType,
    errorMessage: CharSequence?,
) : CredentialException(
    type = TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION + "/" + domError.type,
    errorMessage = errorMessage,
) {
    public companion object{
        /**
         * This is only a prefix. The full type is this value, then "/", then domError.type.
         */
        const val TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION: String =
            "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION"
    }
}
