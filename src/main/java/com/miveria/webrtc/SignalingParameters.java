package com.miveria.webrtc;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * What a call's peer connection is made from: the ICE servers, whether this side makes the offer,
 * and an offer and candidates already received, if any. The client id is not needed by the
 * connection.
 */
public class SignalingParameters {
    public final List<PeerConnection.IceServer> iceServers;
    public final boolean initiator;
    public final SessionDescription offerSdp;
    public final List<IceCandidate> iceCandidates;

    /**
     * The client id is accepted here but never stored, so nothing built from these parameters can
     * read it.
     */
    public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator, String clientId,
                               SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
        // The lists are held as passed, not copied, so later changes by whoever built them show
        // through these fields.
        this.iceServers = iceServers;
        this.initiator = initiator;
        this.offerSdp = offerSdp;
        this.iceCandidates = iceCandidates;
    }
}
