// Stand-in for the rockyou analytics SDK's GameActionMessage: a "game_action" message and its builder.
package com.rockyou.analytics.logging.message;

public class GameActionMessage extends Message {
    private GameActionMessage(Builder builder) {
        super("game_action", builder);
    }

    public String getAction() {
        return (String) field("action");
    }

    public String getContext() {
        return (String) field("context");
    }

    public static class Builder extends Message.Builder {
        public Builder action(String action) {
            set("action", action);
            return this;
        }

        public Builder context(String context) {
            set("context", context);
            return this;
        }

        @Override
        public GameActionMessage build() {
            return new GameActionMessage(this);
        }
    }
}
