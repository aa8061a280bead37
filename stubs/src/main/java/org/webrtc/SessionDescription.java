// Stand-in for org.webrtc.SessionDescription of the WebRTC Android library (a media engine whose
// native libraries no JVM here loads): an offer or answer as SDP text.
package org.webrtc;

public class SessionDescription {

    /**
     * No PRANSWER, unlike the library.
     */
    public enum Type {
        OFFER,
        ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
