// Stand-in for the rockyou analytics SDK's TutorialMessage: a "tutorial" message and its builder.
package com.rockyou.analytics.logging.message;

public class TutorialMessage extends Message {
    private TutorialMessage(Builder builder) {
        super("tutorial", builder);
    }

    public static class Builder extends Message.Builder {
        public Builder location(String location) {
            set("location", location);
            return this;
        }

        public Builder step(String step) {
            set("step", step);
            return this;
        }

        @Override
        public TutorialMessage build() {
            return new TutorialMessage(this);
        }
    }
}
