/* Stand-in for Android Credential Manager (androidx.credentials, not on Maven Central): only what PhoneSignIn calls. */
package androidx.credentials;

/** A credential handed back by a sign-in request. */
public abstract class Credential {}
