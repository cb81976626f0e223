// Stand-in for the rockyou analytics SDK's ErrorMessage: a "error" message and its builder.
package com.rockyou.analytics.logging.message;

public class ErrorMessage extends Message {
    private ErrorMessage(Builder builder) {
        super("error", builder);
    }

    public static class Builder extends Message.Builder {
        public Builder context(String context) {
            set("context", context);
            return this;
        }

        public Builder reason(String reason) {
            set("reason", reason);
            return this;
        }

        public Builder message(String message) {
            set("message", message);
            return this;
        }

        public Builder type(String type) {
            set("type", type);
            return this;
        }

        @Override
        public ErrorMessage build() {
            return new ErrorMessage(this);
        }
    }
}
