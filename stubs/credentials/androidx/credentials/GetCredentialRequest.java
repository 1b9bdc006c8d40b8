/* Stand-in for Android Credential Manager (androidx.credentials, not on Maven Central): only what PhoneSignIn calls. */
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
    private final List<CredentialOption> credentialOptions;

    private GetCredentialRequest(List<CredentialOption> credentialOptions) {
        this.credentialOptions = List.copyOf(credentialOptions);
    }

    public List<CredentialOption> getCredentialOptions() { return credentialOptions; }

    public static final class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            options.add(option);
            return this;
        }

        /**
         * An empty option list is accepted here, while the androidx class requires at least one
         * option.
         */
        public GetCredentialRequest build() { return new GetCredentialRequest(options); }
    }
}
