// Stand-in for the rockyou analytics SDK's PaymentMessage: a "payment" message and its builder.
package com.rockyou.analytics.logging.message;

import java.util.Map;

public class PaymentMessage extends Message {
    private PaymentMessage(Builder builder) {
        super("payment", builder);
    }

    public static class Builder extends Message.Builder {
        public Builder method(String method) {
            set("method", method);
            return this;
        }

        public Builder grossRev(float grossRev) {
            set("gross_rev", grossRev);
            return this;
        }

        public Builder netRev(float netRev) {
            set("net_rev", netRev);
            return this;
        }

        public Builder location(String location) {
            set("location", location);
            return this;
        }

        public Builder partner(String partner) {
            set("partner", partner);
            return this;
        }

        public Builder txId(String txId) {
            set("tx_id", txId);
            return this;
        }

        public Builder type(String type) {
            set("type", type);
            return this;
        }

        public Builder award(Map<String, Object> award) {
            set("award", award);
            return this;
        }

        @Override
        public PaymentMessage build() {
            return new PaymentMessage(this);
        }
    }
}
