/* Stand-in for Android Credential Manager (androidx.credentials, not on Maven Central): only what PhoneSignIn calls. */
package androidx.credentials;

public final class PublicKeyCredential extends Credential {
    private final String authenticationResponseJson;

    /**
     * Unlike the library, this accepts an empty or non-JSON response.
     */
    public PublicKeyCredential(String authenticationResponseJson) {
        this.authenticationResponseJson = authenticationResponseJson;
    }

    public String getAuthenticationResponseJson() { return authenticationResponseJson; }
}
