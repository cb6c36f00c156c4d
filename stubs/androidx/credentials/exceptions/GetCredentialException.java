// Stand-in for androidx.credentials' GetCredentialException.
package androidx.credentials.exceptions;

/**
 * Unlike the library's abstract class, this one is concrete and carries no error type.
 */
public class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
