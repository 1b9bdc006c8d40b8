/* Stand-in for Android Credential Manager (androidx.credentials, not on Maven Central): only what PhoneSignIn calls. */
package androidx.credentials;

/**
 * Holds no type or request data, unlike the androidx class.
 */
public abstract class CreateCredentialRequest {}
