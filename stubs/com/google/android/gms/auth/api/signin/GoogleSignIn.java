// Stand-in for Google sign-in (Google's service is not reached here): the sign-in screen is the
// platform's account chooser for "com.google" accounts, and the chosen account is the signed-in one.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Status code of a sign-in that the user left without choosing an account. */
    private static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String accountName = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "no account was chosen"));
        }
        return Tasks.forResult(new GoogleSignInAccount(accountName));
    }
}
