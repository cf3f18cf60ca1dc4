// Stand-in for the push messaging library: a received message, built from intent extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final Map<String, String> data = new HashMap<>();
    private String from;
    private Notification notification;

    /** "from" is the sender, "notification_body" the notification part, other strings data. */
    @SuppressWarnings("deprecation")
    RemoteMessage(Bundle extras) {
        if (extras == null) return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (key.equals("from")) {
                from = extras.getString(key);
            } else if (key.equals("notification_body")) {
                // The body comes from a plain "notification_body" extra here, whereas Firebase
                // reads notification fields from gcm.notification keys.
                notification = new Notification(extras.getString(key));
            } else if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
