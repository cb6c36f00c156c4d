// Stand-in for androidx.credentials' GetCredentialRequest; the stand-in's manager answers every
// request with a Google ID token credential, so the options are not kept.
package androidx.credentials;

public class GetCredentialRequest {
    private GetCredentialRequest() {
    }

    public static class Builder {
        public Builder addCredentialOption(CredentialOption option) {
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest();
        }
    }
}
