/*
 * Checks that a CreatePublicKeyCredentialDomException's type joins its own prefix and the DOM
 * error's type with a slash and that its message is kept.
 */
package credentials.exceptions

import app.dom.errors.NotAllowedError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CreatePublicKeyCredentialDomExceptionTest {
    @Test
    fun typeIsThePrefixThenTheDomErrorsTypeAndMustNotBeEmpty() {
        val error = CreatePublicKeyCredentialDomException(NotAllowedError(), "denied")
        assertEquals(
            "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_ALLOWED_ERROR",
            error.type,
        )
        assertEquals("denied", error.message)
        // An anonymous subclass is enough to reach the base constructor's refusal of an empty
        // type.
        assertThrows(IllegalArgumentException::class.java) { object : CredentialException("", null) {} }
    }
}
