// Stand-in for org.webrtc.AudioTrack of the WebRTC Android library: a local audio track. A stream
// holding one makes the stand-in's PeerConnection offer to send audio.
package org.webrtc;

public class AudioTrack {
    AudioTrack() {
    }
}
