package com.google.firebase.appcheck;

/** Stand-in for App Check's provider factory type: what attests the device. */
public interface AppCheckProviderFactory {
}
