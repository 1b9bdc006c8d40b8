/* Stand-in for Android Credential Manager (androidx.credentials, not on Maven Central): only what PhoneSignIn calls. */
package androidx.credentials.exceptions;

/** The user closed the passkey sheet. */
public final class CreateCredentialCancellationException extends CreateCredentialException {
    public CreateCredentialCancellationException(String message) { super(message); }
}
