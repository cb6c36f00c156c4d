// Stand-in for the Google ID credential option.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public class GetGoogleIdOption extends CredentialOption {
    /**
     * These setters ignore their arguments, unlike the library's, whose built option carries them.
     */
    public static class Builder {
        public Builder setFilterByAuthorizedAccounts(boolean filter) {
            return this;
        }

        public Builder setAutoSelectEnabled(boolean enabled) {
            return this;
        }

        public Builder setServerClientId(String serverClientId) {
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption();
        }
    }
}
