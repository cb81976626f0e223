// Stand-in for Play services' GoogleCloudMessaging (GCM): registration answers a local token (one
// per sender, for the life of the process); a message intent is passed on with its type. Nothing
// leaves the machine.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final Map<String, String> tokens = new HashMap<>();
    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** The registration token of these senders. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String key = String.join(",", senderIds);
        synchronized (tokens) {
            String token = tokens.get(key);
            if (token == null) {
                token = "local-gcm-" + UUID.randomUUID();
                tokens.put(key, token);
            }
            return token;
        }
    }

    /**
     * The type a message intent carries in its "message_type" extra ("send_error",
     * "deleted_messages"); a plain message is "gcm".
     */
    public String getMessageType(Intent intent) {
        String type = intent == null ? null : intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
