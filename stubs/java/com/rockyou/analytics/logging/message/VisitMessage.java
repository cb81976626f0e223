// Stand-in for the rockyou analytics SDK's VisitMessage: a "visit" message and its builder.
package com.rockyou.analytics.logging.message;

public class VisitMessage extends Message {
    private VisitMessage(Builder builder) {
        super("visit", builder);
    }

    public static class Builder extends Message.Builder {
        @Override
        public VisitMessage build() {
            return new VisitMessage(this);
        }
    }
}
