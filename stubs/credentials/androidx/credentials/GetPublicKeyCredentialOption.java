/* Stand-in for Android Credential Manager (androidx.credentials, not on Maven Central): only what PhoneSignIn calls. */
package androidx.credentials;

public final class GetPublicKeyCredentialOption extends CredentialOption {
    private final String requestJson;

    /**
     * Unlike the library, this accepts an empty or non-JSON requestJson.
     */
    public GetPublicKeyCredentialOption(String requestJson) { this.requestJson = requestJson; }

    public String getRequestJson() { return requestJson; }
}
