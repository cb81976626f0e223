// Stand-in for the rockyou analytics SDK's message base: the common fields and extra fields of an
// analytics message, kept in memory.
package com.rockyou.analytics.logging.message;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Message {
    private final String type;
    private final Map<String, Object> fields;
    private final Map<String, String> extraFields;

    protected Message(String type, Builder builder) {
        this.type = type;
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(builder.fields));
        this.extraFields = Collections.unmodifiableMap(new LinkedHashMap<>(builder.extraFields));
    }

    protected Object field(String name) {
        return fields.get(name);
    }

    @Override
    public String toString() {
        return type + fields + (extraFields.isEmpty() ? "" : " extra" + extraFields);
    }

    /** The builder of the common fields; each message's own builder adds its fields. */
    public abstract static class Builder {
        private final Map<String, Object> fields = new LinkedHashMap<>();
        private final Map<String, String> extraFields = new LinkedHashMap<>();

        protected Builder() {
        }

        public Builder app(String app) {
            return set("app", app);
        }

        public Builder userId(String userId) {
            return set("user_id", userId);
        }

        public Builder idAuthority(String idAuthority) {
            return set("id_authority", idAuthority);
        }

        public Builder viewNetwork(String viewNetwork) {
            return set("view_network", viewNetwork);
        }

        public Builder appLocale(String appLocale) {
            return set("app_locale", appLocale);
        }

        public Builder addExtraField(String name, String value) {
            extraFields.put(name, value);
            return this;
        }

        protected Builder set(String name, Object value) {
            fields.put(name, value);
            return this;
        }

        public abstract Message build();
    }
}
