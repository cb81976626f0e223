// Stand-in for ironSource's SupersonicConfig: holds the client-side callbacks setting.
package com.ironsource.adapters.supersonicads;

public final class SupersonicConfig {
    private static final SupersonicConfig config = new SupersonicConfig();

    private volatile boolean clientSideCallbacks;

    private SupersonicConfig() {
    }

    public static SupersonicConfig getConfigObj() {
        return config;
    }

    /**
     * The flag is only stored. Nothing in this stub reads it, so the stub's ad callbacks do not
     * change with it.
     */
    public void setClientSideCallbacks(boolean clientSideCallbacks) {
        this.clientSideCallbacks = clientSideCallbacks;
    }
}
