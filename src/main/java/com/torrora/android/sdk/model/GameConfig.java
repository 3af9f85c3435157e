/*
 * Immutable sandbox flag set once; in the tests it changes the signature tag that verify sends.
 */
package com.torrora.android.sdk.model;

/** The game's settings. */
public class GameConfig {

    private final boolean sandboxEnabled;

    public GameConfig(boolean sandboxEnabled) {
        this.sandboxEnabled = sandboxEnabled;
    }

    public boolean isSandboxEnabled() {
        return sandboxEnabled;
    }
}
