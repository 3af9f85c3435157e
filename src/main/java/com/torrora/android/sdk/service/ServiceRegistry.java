/*
 * Shared holder, created on the first getInstance call, of a single UserManager that every caller
 * gets. A login set through it anywhere is therefore seen everywhere.
 */
package com.torrora.android.sdk.service;

/** Holds the SDK's services. */
public class ServiceRegistry {

    private final UserManager userManager = new UserManager();

    private static class Holder {
        private static final ServiceRegistry instance = new ServiceRegistry();
    }

    public static ServiceRegistry getInstance() {
        return Holder.instance;
    }

    public UserManager getUserManager() {
        return userManager;
    }
}
