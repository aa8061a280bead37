// Stand-in for org.webrtc.PeerConnectionFactory of the WebRTC Android library: makes peer
// connections, local streams and audio tracks. The library's global set-up, field trials and
// internal tracer belong to its native engine, which the stand-in does not have; it only records
// that the global set-up was made, as the library needs it before a factory is built.
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {
    private static boolean _isInitialized;

    public static class Options {
        public int networkIgnoreMask;
    }

    public static void initializeFieldTrials(String fieldTrialsInitString) {
    }

    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
                                                   boolean initializeVideo, boolean videoHwAcceleration) {
        _isInitialized = true;
        return true;
    }

    public static void initializeInternalTracer() {
    }

    public static void stopInternalTracingCapture() {
    }

    public static void shutdownInternalTracer() {
    }

    public PeerConnectionFactory(Options options) {
        if (!_isInitialized) {
            throw new IllegalStateException("initializeAndroidGlobals must be called before a factory is built.");
        }
    }

    /**
     * The stand-in gathers host candidates only, so the ICE servers are not contacted.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    /**
     * The id and source are ignored here, where the library's track keeps its id and plays its
     * source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public void dispose() {
    }
}
