// Stand-in for com.google.firebase.messaging.RemoteMessage of Firebase Cloud Messaging (a push
// service): a push's sender and its data map. The stand-in server builds one and hands it to
// FirebaseMessagingService.deliver.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String _from;
    private final Map<String, String> _data;

    public RemoteMessage(String from, Map<String, String> data) {
        _from = from;
        _data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getFrom() {
        return _from;
    }

    public Map<String, String> getData() {
        return _data;
    }
}
