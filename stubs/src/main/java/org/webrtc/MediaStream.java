// Stand-in for org.webrtc.MediaStream of the WebRTC Android library: a local stream of tracks
// added to a PeerConnection.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    /**
     * No video tracks, unlike the library's stream.
     */
    final List<AudioTrack> _audioTracks = new ArrayList<>();

    MediaStream() {
    }

    public boolean addTrack(AudioTrack track) {
        return _audioTracks.add(track);
    }
}
