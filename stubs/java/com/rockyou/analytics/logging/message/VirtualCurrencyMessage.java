// Stand-in for the rockyou analytics SDK's VirtualCurrencyMessage: a "virtual_currency" message and its builder.
package com.rockyou.analytics.logging.message;

public class VirtualCurrencyMessage extends Message {
    private VirtualCurrencyMessage(Builder builder) {
        super("virtual_currency", builder);
    }

    public static class Builder extends Message.Builder {
        public Builder type(String type) {
            set("type", type);
            return this;
        }

        public Builder currency(String currency) {
            set("currency", currency);
            return this;
        }

        public Builder amount(String amount) {
            set("amount", amount);
            return this;
        }

        public Builder balance(String balance) {
            set("balance", balance);
            return this;
        }

        public Builder subtype(String subtype) {
            set("subtype", subtype);
            return this;
        }

        @Override
        public VirtualCurrencyMessage build() {
            return new VirtualCurrencyMessage(this);
        }
    }
}
