/*
 * Keeps one shared instance that builds a WebRTC PeerConnectionFactory, per-connection media
 * constraints and teardown, handing each of these steps to its own LooperExecutor as a Runnable.
 * createPeerConnectionFactory queues tracer, field-trial and Android-global setup and then builds
 * the factory into _factory. createPeerConnection needs that factory to be set already: it queues
 * a fresh set of constraints and then hands the result of createPeerConnectionInternal to the
 * caller's callback. close queues disposal of the factory and shutdown of the internal tracer.
 */
package com.miveria.webrtc;

import android.content.Context;

import com.miveria.common.Log;
import com.miveria.core.closure.Action0;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public class PeerConnectionFactoryWrapper {

    /**
     * Built when the class loads, so the executor is started on the first use of the class.
     */
    private static PeerConnectionFactoryWrapper _instance = new PeerConnectionFactoryWrapper();
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
    /**
     * The factory and the constraint fields are written from Runnables run on this executor, not
     * from the caller's thread.
     */
    private final LooperExecutor _executor;
    private PeerConnectionFactory _factory;
    private MediaConstraints _pcConstraints;
    private MediaConstraints _audioConstraints;
    private MediaConstraints _sdpMediaConstraints;

    /**
     * Private, so getInstance is the only access point; requestStart readies the executor before
     * any work is queued on it.
     */
    private PeerConnectionFactoryWrapper() {
        _executor = new LooperExecutor();
        _executor.requestStart();
    }

    public static PeerConnectionFactoryWrapper getInstance() {
        return _instance;
    }

    public void runOnExecutor(Runnable runnable) {
        _executor.execute(runnable);
    }

    public void createPeerConnectionFactory(final Context context) {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                createPeerConnectionFactoryInternal(context);
            }
        });
    }

    public void createPeerConnection(final Action0<PeerConnection> success) {
        // This check runs on the caller's thread before anything is queued, so a missing factory
        // makes the callback run synchronously on that thread with null.
        if (_factory == null) {
            Log.Error("Creating peer connection without initializing factory.");
            if (success != null) {
                success.invoke(null);
            }
            return;
        }

        runOnExecutor(new Runnable() {
            @Override
            public void run () {
                // Constraints are rebuilt on every call, so each connection replaces the objects
                // left by the previous one.
                createMediaConstraintsInternal();

                PeerConnection peerConnection = createPeerConnectionInternal();

                if (success != null) {
                    success.invoke(peerConnection);
                }
            }
        });
    }

    private void createMediaConstraintsInternal() {
        // Create peer connection constraints.
        _pcConstraints = new MediaConstraints();
        // Enable DTLS-SRTP key agreement.
        _pcConstraints.optional.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));

        _audioConstraints = new MediaConstraints();

        _sdpMediaConstraints = new MediaConstraints();
        // The SDP constraints ask to receive audio only: OfferToReceiveAudio is true and
        // OfferToReceiveVideo is false.
        _sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        _sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
    }

    private PeerConnection createPeerConnectionInternal() {
        if (_factory == null) {
            Log.Error("Peerconnection factory is not created");
            return null;
        }

        Log.Info("Create peer connection.");

        // _pcConstraints is set by createMediaConstraintsInternal, which createPeerConnection runs
        // just before this in the same Runnable.
        Log.Info("PCConstraints: " + _pcConstraints.toString());

        return null;
    }

    public void close() {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    private void closeInternal() {
        Log.Info("Closing peer connection factory.");
        // The factory is nulled after dispose, so a second close skips disposal but still stops
        // and shuts down the tracer.
        if (_factory != null) {
            _factory.dispose();
            _factory = null;
        }

        Log.Info("Closing peer connection done.");
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }

    private void createPeerConnectionFactoryInternal(Context context) {
        // The tracer started here is the one stopped and shut down in closeInternal.
        PeerConnectionFactory.initializeInternalTracer();
        PeerConnectionFactory.initializeFieldTrials(null);

        // On failure _factory stays null, so a later createPeerConnection logs an error and passes
        // null to its callback.
        if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, true, false)) {
            return;
        }

        final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // A mask of 0 ignores no network adapter types.
        options.networkIgnoreMask = 0;

        _factory = new PeerConnectionFactory(options);
    }
}
