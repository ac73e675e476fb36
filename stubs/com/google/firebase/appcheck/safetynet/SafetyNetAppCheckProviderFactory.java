package com.google.firebase.appcheck.safetynet;

import com.google.firebase.appcheck.AppCheckProviderFactory;

/** Stand-in for the SafetyNet attestation provider of App Check: there is no device to attest. */
public class SafetyNetAppCheckProviderFactory implements AppCheckProviderFactory {
    private static final SafetyNetAppCheckProviderFactory INSTANCE = new SafetyNetAppCheckProviderFactory();

    public static SafetyNetAppCheckProviderFactory getInstance() {
        return INSTANCE;
    }
}
