// Stand-in for org.webrtc.SdpObserver of the WebRTC Android library: the outcome of creating or
// setting a session description. The stand-in's PeerConnection calls it on the caller's thread,
// before the call returns.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
