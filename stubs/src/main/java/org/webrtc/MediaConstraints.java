// Stand-in for org.webrtc.MediaConstraints of the WebRTC Android library: mandatory and optional
// key/value constraints. The stand-in's PeerConnection reads OfferToReceiveAudio and IceRestart.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    public static class KeyValuePair {
        private final String _key;
        private final String _value;

        public KeyValuePair(String key, String value) {
            _key = key;
            _value = value;
        }

        public String getKey() {
            return _key;
        }

        public String getValue() {
            return _value;
        }

        @Override
        public String toString() {
            return _key + ": " + _value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    @Override
    public String toString() {
        return "mandatory: " + mandatory + ", optional: " + optional;
    }

    /**
     * The value of the key, mandatory entries first; null when the key is absent.
     */
    String find(String key) {
        List<KeyValuePair> pairs = new ArrayList<>(mandatory);
        pairs.addAll(optional);
        for (KeyValuePair pair : pairs) {
            if (pair.getKey().equals(key)) {
                return pair.getValue();
            }
        }
        return null;
    }
}
