/* Stand-in for Android Credential Manager (androidx.credentials, not on Maven Central): only what PhoneSignIn calls. */
package androidx.credentials;

public final class CreatePublicKeyCredentialResponse extends CreateCredentialResponse {
    private final String registrationResponseJson;

    /**
     * Any string is taken here; the androidx class rejects empty response JSON.
     */
    public CreatePublicKeyCredentialResponse(String registrationResponseJson) {
        this.registrationResponseJson = registrationResponseJson;
    }

    public String getRegistrationResponseJson() { return registrationResponseJson; }
}
