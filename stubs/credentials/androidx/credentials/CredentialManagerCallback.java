/* Stand-in for Android Credential Manager (androidx.credentials, not on Maven Central): only what PhoneSignIn calls. */
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);
    void onError(E error);
}
