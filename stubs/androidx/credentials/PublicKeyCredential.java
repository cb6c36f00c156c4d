// Stand-in for androidx.credentials' PublicKeyCredential (a passkey).
package androidx.credentials;

import android.os.Bundle;

public class PublicKeyCredential extends Credential {
    private final String authenticationResponseJson;

    public PublicKeyCredential(String authenticationResponseJson) {
        // Bundle stays empty; AndroidX keeps the response JSON in it.
        super("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", new Bundle());
        this.authenticationResponseJson = authenticationResponseJson;
    }

    public String getAuthenticationResponseJson() {
        return authenticationResponseJson;
    }
}
