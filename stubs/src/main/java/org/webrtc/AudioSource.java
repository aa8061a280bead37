// Stand-in for org.webrtc.AudioSource of the WebRTC Android library: the microphone source a local
// audio track is made from. The stand-in captures no sound, so dispose() has nothing to release.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
