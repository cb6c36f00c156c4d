// Stand-in for Firebase Auth (no Firebase project is reached here): a credential signs in its
// Google account, whose Firebase uid is derived from the credential's ID token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.idToken == null || credential.idToken.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("the credential has no ID token"));
        }
        String uid = UUID.nameUUIDFromBytes(credential.idToken.getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").substring(0, 28);
        currentUser = new FirebaseUser(uid);
        return Tasks.forResult(new AuthResult() {
        });
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }
}
