// Stand-in for androidx.credentials' CredentialManager (no credential provider is reached here):
// it answers with the device's first "com.google" account as a Google ID token credential, or
// fails when the device has none.
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public class CredentialManager {
    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        executor.execute(() -> {
            if (accounts.length == 0) {
                callback.onError(new GetCredentialException("no Google account on this device"));
            } else {
                callback.onResult(new GetCredentialResponse(GoogleIdTokenCredential.forAccount(accounts[0].name)));
            }
        });
    }

    /** No credential state is kept between requests, so there is nothing to clear but to answer. */
    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                          Executor executor,
                                          CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
