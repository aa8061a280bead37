// Stand-in for org.webrtc.StatsObserver of the WebRTC Android library: receives the reports of
// PeerConnection.getStats.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
