/*
 * Wraps one audio PeerConnection, and initPeerConnectionFactory must succeed before
 * createPeerConnection is called. createPeerConnection builds the connection and its local audio
 * stream, then replays what was stored earlier: queued streams, the local description, then the
 * remote description (which also flushes queued ICE candidates), and finally an answer or an
 * offer. createOffer and createAnswer exclude each other through two flags. Both local and remote
 * descriptions pass through preferCodec, which moves the ISAC payload type to the front of the
 * m=audio line before the description is stored.
 */
package com.miveria.webrtc;

import android.content.Context;

import com.miveria.common.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Calls made before createPeerConnection (streams, ICE candidates, descriptions, offer or answer)
 * are held in fields and replayed once the connection exists; ICE candidates also wait for the
 * remote description.
 */
public class PeerConnectionWrapper {
    /**
     * Track id of the single audio track placed in the local stream labelled "ARDAMS".
     */
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final String AUDIO_CODEC_ISAC = "ISAC";
    /**
     * Passed as preferCodec's isAudio argument, so true means the m=audio line is rewritten rather
     * than m=video.
     */
    private static final boolean PREFER_ISAC_AUDIO_CODEC = true;

    private PeerConnectionFactory _peerConnectionFactory;
    private PeerConnection _peerConnection = null;
    private MediaStream _localMediaStream;
    private AudioSource _audioSource;
    /**
     * These two flags are never reset, and createOffer or createAnswer throws once the other flag
     * is set; a set flag is replayed by createPeerConnection.
     */
    private boolean _isOfferCreated;
    private boolean _isAnswerCreated;
    private SessionDescription _localDescription;
    private final MediaConstraints _peerConnectionConstraints;
    private MediaConstraints _mediaConstraints;
    private SessionDescription _remoteDescription = null;
    /**
     * Candidates wait here until both the connection and the remote description exist; they are
     * cleared after each replay.
     */
    private List<IceCandidate> _iceCandidates = new ArrayList<>();
    private final List<PeerConnection.IceServer> _iceServers;
    /**
     * Streams added before the connection exists, added to it right after the local stream.
     */
    private List<MediaStream> _mediaStreams = new ArrayList<>();
    private final PeerConnection.Observer _connectionObserver;
    private final SdpObserver _sessionObserver;


    public PeerConnectionWrapper(List<PeerConnection.IceServer> iceServers,
                                 MediaConstraints peerConnectionConstraints, MediaConstraints mediaConstraints,
                                 PeerConnection.Observer connectionObserver, SdpObserver sessionObserver) {

        this._iceServers = iceServers;
        this._peerConnectionConstraints = peerConnectionConstraints;
        this._mediaConstraints = mediaConstraints;
        this._connectionObserver = connectionObserver;
        this._sessionObserver = sessionObserver;

    }

    /**
     * A second call throws only if the first one produced a factory; if initializeAndroidGlobals
     * fails, the factory stays null and createPeerConnection cannot run.
     */
    public void initPeerConnectionFactory(Context context) {
        if (_peerConnectionFactory != null) {
            throw new IllegalStateException("Peer connection factory is already initialized before.");
        }

        PeerConnectionFactory.initializeFieldTrials(null);

        if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, true, false)) {
            return;
        }

        final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.networkIgnoreMask = 0;

        _peerConnectionFactory = new PeerConnectionFactory(options);
    }

    /**
     * Returns the SDP with the codec's payload type first on the m= line, or the input unchanged
     * when the m= line or the rtpmap is missing.
     */
    private static String preferCodec(String sdpDescription, String codecName, boolean isAudio) {
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;

        // a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codecName + "(/\\d+)+[\r]?$";

        // For codecName ISAC, the line "a=rtpmap:103 ISAC/16000" matches and group 1 yields "103".
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }

        // Stops once both values are known; until then a later m= line or matching rtpmap
        // overwrites the earlier index or payload type.
        for(int i = 0; i < lines.length && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
                continue;
            }
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
            }
        }

        if (mLineIndex == -1) {
            Log.Info("No " + mediaDescription + " line, so can't prefer " + codecName);
            return sdpDescription;
        }

        if (codecRtpMap == null) {
            Log.Info("No rtpmap for " + codecName);
            return sdpDescription;
        }

        Log.Info("Found " + codecName + " rtpmap " + codecRtpMap + ", prefer at "
                + lines[mLineIndex]);

        // m=audio/video 9/56754 UDP/TLS/RTP/SAVPF 111 103 104 9 102 0 8 106 105 13 127 126
        String[] mediaDescrip = lines[mLineIndex].split(" ");

        // The line needs media, port, protocol and at least one format. For example, "m=audio 9
        // UDP/TLS/RTP/SAVPF 111 103 104" with payload type 103 becomes "m=audio 9
        // UDP/TLS/RTP/SAVPF 103 111 104".
        if (mediaDescrip.length > 3) {
            StringBuilder newMediaDesc = new StringBuilder();
            newMediaDesc.append(mediaDescrip[0]).append(" ").append(mediaDescrip[1]).append(" ").append(mediaDescrip[2]);

            // Change the payload type to first position in media description. For example: m=audio 9/56754 UDP/TLS/RTP/SAVPF 103.
            // In sdp description "a=rtpmap:103 ISAC/16000" shows that code.
            newMediaDesc.append(" ").append(codecRtpMap);

            // The old position of the payload type is skipped, so it appears only once, in front.
            for (int j = 3; j < mediaDescrip.length; j++) {
                if (!mediaDescrip[j].equals(codecRtpMap)) {
                    newMediaDesc.append(" ").append(mediaDescrip[j]);
                }
            }

            lines[mLineIndex] = newMediaDesc.toString();
            Log.Info("Change media description: " + lines [mLineIndex]);
        } else {
            Log.Error("Wrong SDP media description format: " + lines[mLineIndex]);
        }

        // Lines are rejoined even when the m= line was malformed; split drops trailing empty
        // strings, so an input ending in CRLF still ends in a single CRLF.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }

        return newSdpDescription.toString();
    }

    /**
     * Keeps the type (offer, answer and so on) and replaces only the SDP text.
     */
    private SessionDescription applyPreferredCodecs(SessionDescription offer) {
        String sdpDescription = preferCodec(offer.description, AUDIO_CODEC_ISAC, PREFER_ISAC_AUDIO_CODEC);
        return new SessionDescription(offer.type, sdpDescription);
    }

    /**
     * The queue is cleared after replay, so no stream is added to the connection twice.
     */
    private void applyStreams() {
        for (MediaStream mediaStream : _mediaStreams) {
            _peerConnection.addStream(mediaStream);
        }
        _mediaStreams.clear();
    }

    public void addStream(MediaStream mediaStream) {
        if (_peerConnection != null) {
            // Queued streams are added before the new one, so streams keep the order in which they
            // were added.
            applyStreams();
            _peerConnection.addStream(mediaStream);
        } else {
            _mediaStreams.add(mediaStream);
        }
    }

    public void createOffer() {
        if (_isAnswerCreated) {
            throw new IllegalStateException("Cannot create an offer. Because, an answer created before.");
        }

        _isOfferCreated = true;

        if (_peerConnection != null) {
            applyCreateOffer();
        }
    }

    private void applyCreateOffer() {
        _peerConnection.createOffer(_sessionObserver, _mediaConstraints);
    }

    public void createAnswer() {
        if (_isOfferCreated) {
            throw new IllegalStateException("Cannot create an answer. Because, an offer created before.");
        }

        _isAnswerCreated = true;

        if (_peerConnection != null) {
            applyCreateAnswer();
        }
    }

    private void applyCreateAnswer() {
        _peerConnection.createAnswer(_sessionObserver, _mediaConstraints);
    }

    public SessionDescription getLocalDescription() {
        return _localDescription;
    }

    /**
     * Only one local description is allowed; the stored value, and so what getLocalDescription
     * returns, is the codec-adjusted copy.
     */
    public void setLocalDescription(SessionDescription sdp) {
        if (_localDescription != null) {
            throw new IllegalStateException("Multiple SDP created.");
        }

        _localDescription = applyPreferredCodecs(sdp);

        if (_peerConnection != null) {
            applySetLocalDescription();
        }
    }

    private void applySetLocalDescription() {
        _peerConnection.setLocalDescription(_sessionObserver, _localDescription);
    }

    public SessionDescription getRemoteDescription() {
        return _remoteDescription;
    }

    public void setRemoteDescription(SessionDescription sdp) {
        // Unlike the local description, the remote description can be replaced, and each call with
        // a connection present sends it again.
        _remoteDescription = applyPreferredCodecs(sdp);

        if (_peerConnection != null) {
            applySetRemoteDescription();
        }
    }

    private void applySetRemoteDescription() {
        _peerConnection.setRemoteDescription(_sessionObserver, _remoteDescription);
        // Queued candidates are added just after the remote description is set; the engine
        // refuses a candidate before it.
        applyIceCandidates();
    }

    /**
     * Without a connection or a remote description, candidates are queued and replayed later.
     */
    public void addIceCandidate(IceCandidate candidate) {
        // Queued candidates are flushed first, so the engine receives candidates in arrival order.
        if (_peerConnection != null && _remoteDescription != null) {
            applyIceCandidates();
            _peerConnection.addIceCandidate(candidate);
        } else {
            _iceCandidates.add(candidate);
        }
    }

    /**
     * Requires the factory from initPeerConnectionFactory. The local audio stream is added before
     * queued streams, and the descriptions are set before the stored offer or answer is created,
     * and at most one of those two flags can be set.
     */
    public void createPeerConnection() {
        _peerConnection = _peerConnectionFactory.createPeerConnection(_iceServers, _peerConnectionConstraints, _connectionObserver);

        _localMediaStream = _peerConnectionFactory.createLocalMediaStream("ARDAMS");
        MediaConstraints constraints = new MediaConstraints();
        // The audio source is kept in a field so that dispose can release it.
        _audioSource = _peerConnectionFactory.createAudioSource(constraints);
        AudioTrack audioTrack = _peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, _audioSource);
        _localMediaStream.addTrack(audioTrack);

        _peerConnection.addStream(_localMediaStream);

        applyStreams();

        if (_localDescription != null) {
            applySetLocalDescription();
        }
        if (_remoteDescription != null) {
            applySetRemoteDescription();
        }

        if (_isAnswerCreated) {
            applyCreateAnswer();
        }
        if (_isOfferCreated) {
            applyCreateOffer();
        }
    }

    /**
     * Only reached once _peerConnection is set, through addIceCandidate's check or
     * applySetRemoteDescription.
     */
    private void applyIceCandidates() {
        for (IceCandidate candidate : _iceCandidates) {
            _peerConnection.addIceCandidate(candidate);
        }
        _iceCandidates.clear();
    }

    public PeerConnection getPeerConnection() {
        return _peerConnection;
    }

    /**
     * The connection and its audio source are disposed before the factory. Fields are nulled, so
     * repeat calls skip the disposals but still stop the tracer again.
     */
    public void dispose() {
        Log.Info("Closing peer connection.");

        if (_peerConnection != null) {
            _peerConnection.dispose();
            _peerConnection = null;
        }
        if (_audioSource != null) {
            _audioSource.dispose();
            _audioSource = null;
        }

        Log.Info("Closing peer connection factory.");
        if (_peerConnectionFactory != null) {
            _peerConnectionFactory.dispose();
            _peerConnectionFactory = null;
        }
        Log.Info("Closing peer connection done.");
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }
}
