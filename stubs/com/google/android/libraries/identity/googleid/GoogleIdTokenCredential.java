// Stand-in for Google's ID token credential (Google's service is not reached here): the id is the
// account's email and the ID token is derived from it.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;
import android.util.Base64;

import androidx.credentials.CustomCredential;

import java.nio.charset.StandardCharsets;

public class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private static final String BUNDLE_KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID";
    private static final String BUNDLE_KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    private GoogleIdTokenCredential(Bundle data) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
    }

    /** The credential of a device account. */
    public static GoogleIdTokenCredential forAccount(String email) {
        Bundle data = new Bundle();
        data.putString(BUNDLE_KEY_ID, email);
        data.putString(BUNDLE_KEY_ID_TOKEN,
                Base64.encodeToString(email.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE));
        return new GoogleIdTokenCredential(data);
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        return new GoogleIdTokenCredential(data);
    }

    public String getId() {
        return getData().getString(BUNDLE_KEY_ID);
    }

    public String getIdToken() {
        return getData().getString(BUNDLE_KEY_ID_TOKEN);
    }
}
