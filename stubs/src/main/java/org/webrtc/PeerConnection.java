// Stand-in for org.webrtc.PeerConnection of the WebRTC Android library (a media engine whose
// native libraries no JVM here loads). It negotiates for real, with no media flowing:
// - createOffer / createAnswer write SDP text. An offer has an m=audio section with a=rtpmap lines
//   for opus and ISAC when a local audio track or the OfferToReceiveAudio constraint asks for
//   audio; IceRestart makes new ICE credentials; a later offer keeps the codec order of the current
//   local description. An answer keeps the offer's codec order, drops codecs it does not know and
//   has new ICE credentials when the offer has.
// - Offers and answers follow the signalling states (stable, have-local-offer, have-remote-offer);
//   a description out of turn fails.
// - Setting a local description gathers a host candidate on 127.0.0.1 (a bound UDP port) and
//   reports it to the observer; the candidate of an earlier ICE generation is reported removed.
// - A remote candidate added before any remote description is refused (false), as the engine does.
// - Once an offer and its answer are set and a remote candidate of the remote description's ICE
//   generation ("ufrag" in the candidate, or none) has been added, ICE reports CONNECTED; a new
//   offer takes it back to CHECKING until the new answer and candidate are there.
// - getStats reports the packet counters of the audio streams: a packet per 20 ms connected.
// - dispose() closes the port; nothing is reported afterwards.
// Observers are called on the caller's thread, before the call returns.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    /**
     * The library's enum also has NEW, COMPLETED and CLOSED; this stub has only these four states.
     */
    public enum IceConnectionState {
        CHECKING,
        CONNECTED,
        DISCONNECTED,
        FAILED
    }

    /**
     * The library's Observer also has callbacks for signalling and gathering changes, added and
     * removed streams, data channels and renegotiation; this stub has only these three.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnectionChange(IceConnectionState newState);
    }

    private enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_REMOTE_OFFER
    }

    private static final Random RANDOM = new Random();
    private static final String LOOPBACK_ADDRESS = "127.0.0.1";
    private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final int PACKET_MILLIS = 20;

    private final PeerConnection.Observer _observer;
    private final List<MediaStream> _localStreams = new ArrayList<>();
    private final List<IceCandidate> _remoteCandidates = new ArrayList<>();
    private final long _sessionId = RANDOM.nextInt(Integer.MAX_VALUE);
    private final long _ssrc = RANDOM.nextInt(Integer.MAX_VALUE);
    private int _sessionVersion;
    private SignalingState _signalingState = SignalingState.STABLE;
    private SessionDescription _localDescription;
    private SessionDescription _remoteDescription;
    private String _iceUfrag;
    private String _icePwd;
    private String _answeredRemoteUfrag;
    private DatagramSocket _socket;
    private IceCandidate _localCandidate;
    private IceConnectionState _iceState;
    private long _connectedSince;
    private long _connectedMillis;
    private boolean _isDisposed;

    PeerConnection(PeerConnection.Observer observer) {
        _observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        return !_isDisposed && _localStreams.add(stream);
    }

    public synchronized void createOffer(SdpObserver observer, MediaConstraints constraints) {
        if (_isDisposed) {
            return;
        }

        if (_iceUfrag == null || "true".equals(constraints.find("IceRestart"))) {
            newIceCredentials();
        }

        boolean isSending = hasLocalAudio();
        String receiveAudio = constraints.find("OfferToReceiveAudio");
        boolean isReceiving = receiveAudio != null ? "true".equals(receiveAudio) : isSending;

        Map<String, String> codecs = new LinkedHashMap<>();
        if (_localDescription != null) {
            codecs = audioCodecs(_localDescription.description);
        }
        if (codecs.isEmpty()) {
            codecs.put("111", "opus/48000/2");
            codecs.put("103", "ISAC/16000");
        }
        if (!isSending && !isReceiving) {
            codecs.clear();
        }

        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                writeSdp(codecs, direction(isSending, isReceiving))));
    }

    public synchronized void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        if (_isDisposed) {
            return;
        }

        if (_signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            observer.onCreateFailure("There is no remote offer to answer.");
            return;
        }

        String offer = _remoteDescription.description;
        String remoteUfrag = attribute(offer, "a=ice-ufrag:");
        if (_iceUfrag == null || !isEqual(remoteUfrag, _answeredRemoteUfrag)) {
            newIceCredentials();
        }
        _answeredRemoteUfrag = remoteUfrag;

        Map<String, String> codecs = new LinkedHashMap<>();
        for (Map.Entry<String, String> codec : audioCodecs(offer).entrySet()) {
            String name = codec.getValue().split("/")[0];
            if (name.equalsIgnoreCase("opus") || name.equalsIgnoreCase("ISAC")) {
                codecs.put(codec.getKey(), codec.getValue());
            }
        }
        if (codecs.isEmpty() && offer.contains("m=audio ")) {
            observer.onCreateFailure("The offer has no audio codec in common.");
            return;
        }

        String offerDirection = direction(offer);
        boolean isSending = hasLocalAudio()
                && (offerDirection.equals("sendrecv") || offerDirection.equals("recvonly"));
        boolean isReceiving = offerDirection.equals("sendrecv") || offerDirection.equals("sendonly");

        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                writeSdp(codecs, direction(isSending, isReceiving))));
    }

    public synchronized void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        if (_isDisposed) {
            return;
        }

        SignalingState state = nextSignalingState(sdp, true);
        if (state == null) {
            observer.onSetFailure("Cannot set a local " + sdp.type + " in state " + _signalingState + ".");
            return;
        }

        _signalingState = state;
        _localDescription = sdp;
        observer.onSetSuccess();

        String ufrag = attribute(sdp.description, "a=ice-ufrag:");
        if (ufrag != null && (_localCandidate == null || !isEqual(ufrag, candidateUfrag(_localCandidate)))) {
            gatherHostCandidate(ufrag);
        }
        updateIceState();
    }

    public synchronized void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        if (_isDisposed) {
            return;
        }

        SignalingState state = nextSignalingState(sdp, false);
        if (state == null) {
            observer.onSetFailure("Cannot set a remote " + sdp.type + " in state " + _signalingState + ".");
            return;
        }

        _signalingState = state;
        _remoteDescription = sdp;
        observer.onSetSuccess();
        updateIceState();
    }

    public synchronized SessionDescription getLocalDescription() {
        return _localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return _remoteDescription;
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (_isDisposed || _remoteDescription == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) {
            return false;
        }

        _remoteCandidates.add(candidate);
        updateIceState();
        return true;
    }

    /**
     * The library's legacy getStats also takes a track to filter by; this stub takes none and
     * reports every audio direction.
     */
    public synchronized boolean getStats(StatsObserver observer) {
        if (_isDisposed) {
            return false;
        }

        long millis = _connectedMillis;
        if (_iceState == IceConnectionState.CONNECTED) {
            millis += System.currentTimeMillis() - _connectedSince;
        }
        String packets = String.valueOf(millis / PACKET_MILLIS);
        String direction = _localDescription != null ? direction(_localDescription.description) : "inactive";

        List<StatsReport> reports = new ArrayList<>();
        if (direction.equals("sendrecv") || direction.equals("sendonly")) {
            reports.add(new StatsReport("ssrc_" + _ssrc + "_send", "ssrc", new StatsReport.Value[] {
                    new StatsReport.Value("packetsSent", packets)}));
        }
        if (direction.equals("sendrecv") || direction.equals("recvonly")) {
            String remoteSsrc = _remoteDescription != null ? attribute(_remoteDescription.description, "a=ssrc:") : null;
            remoteSsrc = remoteSsrc != null ? remoteSsrc.split(" ")[0] : "0";
            // Nothing is lost on the loopback path.
            reports.add(new StatsReport("ssrc_" + remoteSsrc + "_recv", "ssrc", new StatsReport.Value[] {
                    new StatsReport.Value("packetsReceived", packets),
                    new StatsReport.Value("packetsLost", "0")}));
        }

        observer.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    /**
     * In this stub dispose only closes the port and stops later calls. The library's dispose also
     * closes the connection and frees its native objects and streams.
     */
    public synchronized void dispose() {
        _isDisposed = true;
        if (_socket != null) {
            _socket.close();
        }
    }

    /**
     * The state after the description, or null when it comes out of turn: an offer may replace
     * one from the same side, an answer completes the other side's offer.
     */
    private SignalingState nextSignalingState(SessionDescription sdp, boolean isLocal) {
        if (sdp.type == SessionDescription.Type.OFFER) {
            SignalingState offerState = isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            return _signalingState == SignalingState.STABLE || _signalingState == offerState ? offerState : null;
        }

        SignalingState otherOfferState = isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        return _signalingState == otherOfferState ? SignalingState.STABLE : null;
    }

    private void gatherHostCandidate(String ufrag) {
        try {
            if (_socket == null) {
                _socket = new DatagramSocket(0, InetAddress.getByName(LOOPBACK_ADDRESS));
            }
        } catch (IOException e) {
            setIceState(IceConnectionState.FAILED);
            return;
        }

        if (_localCandidate != null) {
            _observer.onIceCandidatesRemoved(new IceCandidate[] {_localCandidate});
        }

        // Foundation, component (RTP), transport, host priority, address, port, type, ICE generation.
        _localCandidate = new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 " + LOOPBACK_ADDRESS + " "
                + _socket.getLocalPort() + " typ host generation 0 ufrag " + ufrag);
        _observer.onIceCandidate(_localCandidate);
    }

    private void updateIceState() {
        if (_localCandidate == null || _remoteDescription == null) {
            return;
        }

        boolean isConnected = false;
        if (_signalingState == SignalingState.STABLE) {
            String remoteUfrag = attribute(_remoteDescription.description, "a=ice-ufrag:");
            for (IceCandidate candidate : _remoteCandidates) {
                String ufrag = candidateUfrag(candidate);
                isConnected |= ufrag == null || ufrag.equals(remoteUfrag);
            }
        }

        setIceState(isConnected ? IceConnectionState.CONNECTED : IceConnectionState.CHECKING);
    }

    private void setIceState(IceConnectionState state) {
        if (state == _iceState) {
            return;
        }

        long now = System.currentTimeMillis();
        if (_iceState == IceConnectionState.CONNECTED) {
            _connectedMillis += now - _connectedSince;
        }
        if (state == IceConnectionState.CONNECTED) {
            _connectedSince = now;
        }

        _iceState = state;
        _observer.onIceConnectionChange(state);
    }

    private boolean hasLocalAudio() {
        for (MediaStream stream : _localStreams) {
            if (!stream._audioTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void newIceCredentials() {
        _iceUfrag = randomIceText(4);
        _icePwd = randomIceText(24);
    }

    private static String randomIceText(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
        }
        return text.toString();
    }

    private String writeSdp(Map<String, String> codecs, String direction) {
        _sessionVersion++;

        List<String> lines = new ArrayList<>(Arrays.asList(
                "v=0",
                "o=- " + _sessionId + " " + _sessionVersion + " IN IP4 " + LOOPBACK_ADDRESS,
                "s=-",
                "t=0 0"));

        if (!codecs.isEmpty()) {
            StringBuilder mediaLine = new StringBuilder("m=audio 9 UDP/TLS/RTP/SAVPF");
            for (String payloadType : codecs.keySet()) {
                mediaLine.append(' ').append(payloadType);
            }

            lines.addAll(Arrays.asList(
                    mediaLine.toString(),
                    "c=IN IP4 0.0.0.0",
                    "a=ice-ufrag:" + _iceUfrag,
                    "a=ice-pwd:" + _icePwd,
                    "a=mid:audio",
                    "a=" + direction,
                    "a=rtcp-mux"));
            for (Map.Entry<String, String> codec : codecs.entrySet()) {
                lines.add("a=rtpmap:" + codec.getKey() + " " + codec.getValue());
            }
            if (direction.equals("sendrecv") || direction.equals("sendonly")) {
                lines.add("a=ssrc:" + _ssrc + " cname:" + Long.toHexString(_sessionId));
            }
        }

        StringBuilder sdp = new StringBuilder();
        for (String line : lines) {
            sdp.append(line).append("\r\n");
        }
        return sdp.toString();
    }

    private static String direction(boolean isSending, boolean isReceiving) {
        if (isSending) {
            return isReceiving ? "sendrecv" : "sendonly";
        }
        return isReceiving ? "recvonly" : "inactive";
    }

    /**
     * The direction of the audio section; "inactive" when there is none, "sendrecv" when it names
     * none.
     */
    private static String direction(String sdp) {
        if (!sdp.contains("m=audio ")) {
            return "inactive";
        }
        for (String line : sdp.split("\r?\n")) {
            if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly")
                    || line.equals("a=inactive")) {
                return line.substring(2);
            }
        }
        return "sendrecv";
    }

    /**
     * Payload type to encoding (e.g. "103" to "ISAC/16000") in the order of the m=audio line.
     */
    private static Map<String, String> audioCodecs(String sdp) {
        Map<String, String> rtpMaps = new LinkedHashMap<>();
        List<String> payloadTypes = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=audio ")) {
                String[] fields = line.split(" ");
                payloadTypes = Arrays.asList(fields).subList(Math.min(3, fields.length), fields.length);
            } else if (line.startsWith("a=rtpmap:")) {
                String[] fields = line.substring("a=rtpmap:".length()).split(" ", 2);
                if (fields.length == 2) {
                    rtpMaps.put(fields[0], fields[1].trim());
                }
            }
        }

        Map<String, String> codecs = new LinkedHashMap<>();
        for (String payloadType : payloadTypes) {
            if (rtpMaps.containsKey(payloadType)) {
                codecs.put(payloadType, rtpMaps.get(payloadType));
            }
        }
        return codecs;
    }

    private static String attribute(String sdp, String prefix) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    private static String candidateUfrag(IceCandidate candidate) {
        String[] fields = candidate.sdp.trim().split(" ");
        for (int i = 0; i + 1 < fields.length; i++) {
            if (fields[i].equals("ufrag")) {
                return fields[i + 1];
            }
        }
        return null;
    }

    private static boolean isEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
