package com.torrora.android.sdk.model;

/** The SDK's settings: the base URL of the SDK server and the game's own config. */
public class SdkConfig {

    private final String serverUrl;
    private final GameConfig gameConfig;

    public SdkConfig(String serverUrl, GameConfig gameConfig) {
        this.serverUrl = serverUrl;
        this.gameConfig = gameConfig;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public GameConfig getGameConfig() {
        return gameConfig;
    }
}
