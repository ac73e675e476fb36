package com.google.firebase.appcheck;

/**
 * Stand-in for Firebase App Check, the device attestation service, which no registry here serves:
 * it takes the provider factory and the listeners, and attests nothing, so no token ever changes.
 */
public class FirebaseAppCheck {
    private static final FirebaseAppCheck INSTANCE = new FirebaseAppCheck();

    public static FirebaseAppCheck getInstance() {
        return INSTANCE;
    }

    public void addAppCheckListener(AppCheckListener listener) {
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
    }

    /** Told of each new App Check token. */
    public interface AppCheckListener {
        void onAppCheckTokenChanged(String token);
    }
}
