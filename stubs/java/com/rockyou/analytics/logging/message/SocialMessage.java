// Stand-in for the rockyou analytics SDK's SocialMessage: a "social" message and its builder.
package com.rockyou.analytics.logging.message;

public class SocialMessage extends Message {
    private SocialMessage(Builder builder) {
        super("social", builder);
    }

    public static class Builder extends Message.Builder {
        public Builder context(String context) {
            set("context", context);
            return this;
        }

        public Builder type(String type) {
            set("type", type);
            return this;
        }

        public Builder targetUserId(String targetUserId) {
            set("target_user_id", targetUserId);
            return this;
        }

        public Builder numSent(int numSent) {
            set("num_sent", numSent);
            return this;
        }

        public Builder track(String track) {
            set("track", track);
            return this;
        }

        @Override
        public SocialMessage build() {
            return new SocialMessage(this);
        }
    }
}
