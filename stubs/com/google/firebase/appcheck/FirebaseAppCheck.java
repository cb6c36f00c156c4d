// Stand-in for Firebase App Check: keeps the provider factory it is given.
package com.google.firebase.appcheck;

import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;

public class FirebaseAppCheck {
    private static FirebaseAppCheck instance;

    private PlayIntegrityAppCheckProviderFactory providerFactory;

    public static synchronized FirebaseAppCheck getInstance() {
        if (instance == null) {
            instance = new FirebaseAppCheck();
        }
        return instance;
    }

    /**
     * This stub only stores the factory; the library gets App Check tokens through it.
     */
    public void installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory factory) {
        this.providerFactory = factory;
    }
}
