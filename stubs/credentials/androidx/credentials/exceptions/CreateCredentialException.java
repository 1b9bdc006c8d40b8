/* Stand-in for Android Credential Manager (androidx.credentials, not on Maven Central): only what PhoneSignIn calls. */
package androidx.credentials.exceptions;

/**
 * Unlike the library's abstract class, this is concrete and has no type.
 */
public class CreateCredentialException extends Exception {
    public CreateCredentialException(String message) { super(message); }
}
