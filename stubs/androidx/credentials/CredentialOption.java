// Stand-in for androidx.credentials' CredentialOption: one kind of credential a request accepts.
package androidx.credentials;

public abstract class CredentialOption {
}
