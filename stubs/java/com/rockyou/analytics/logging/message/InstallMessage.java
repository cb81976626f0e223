// Stand-in for the rockyou analytics SDK's InstallMessage: a "install" message and its builder.
package com.rockyou.analytics.logging.message;

public class InstallMessage extends Message {
    private InstallMessage(Builder builder) {
        super("install", builder);
    }

    public static class Builder extends Message.Builder {
        public Builder track(String track) {
            set("track", track);
            return this;
        }

        @Override
        public InstallMessage build() {
            return new InstallMessage(this);
        }
    }
}
