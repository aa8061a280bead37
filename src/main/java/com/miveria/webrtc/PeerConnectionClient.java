/*
 * One shared client drives a single WebRTC call. createPeerConnectionFactory must come first to
 * store the context and events receiver. createPeerConnection then builds the wrapped connection,
 * and offers, answers, remote descriptions and candidates follow. _isOfferUnanswered and the two
 * reported descriptions carry the negotiation state between these calls and the SDP callbacks.
 * close disposes of the connection. Separately, a static timer polls statistics while a receiver
 * is attached.
 */
package com.miveria.webrtc;

import android.content.Context;

import com.miveria.common.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * The call's peer connection. Every call is carried out in order on the executor of
 * PeerConnectionFactoryWrapper, and so are the connection's callbacks; the events are raised there.
 * The first offer or answer goes through PeerConnectionWrapper, which takes one local description
 * only; later ones (an ICE restart offer, the answer to a new remote offer) go to its connection.
 */
public class PeerConnectionClient {
    /**
     * Used both as the delay before the first stats poll and as the period between polls, in
     * milliseconds.
     */
    private static final int STATS_INTERVAL_MS = 1000;
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";

    private static final PeerConnectionClient _instance = new PeerConnectionClient();
    /**
     * Set by attachStatEvents and detechStatEvents under the class lock, and read under the same
     * lock in the stats callback.
     */
    private static PeerConnectionEvents _statEvents;
    /**
     * Non-null only while polling runs. A second attach finds it set and does not start another
     * timer.
     */
    private static Timer _statTimer;

    private final PeerConnectionFactoryWrapper _factoryWrapper = PeerConnectionFactoryWrapper.getInstance();
    private final ConnectionObserver _connectionObserver = new ConnectionObserver();
    private final SessionObserver _sessionObserver = new SessionObserver();
    private Context _context;
    private PeerConnectionEvents _events;
    private PeerConnectionWrapper _peerConnection;
    private MediaConstraints _sdpMediaConstraints;
    /**
     * Set when a remote offer is applied and cleared when its answer starts, so createAnswer acts
     * once per offer.
     */
    private boolean _isOfferUnanswered;
    /**
     * The last descriptions handed on by onSetSuccess. They are compared by reference to tell a
     * newly set description from one already reported.
     */
    private SessionDescription _reportedLocalDescription;
    private SessionDescription _reportedRemoteDescription;

    public static PeerConnectionClient getInstance() {
        return _instance;
    }

    public void createPeerConnectionFactory(final Context context, final PeerConnectionEvents events) {
        _factoryWrapper.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                // Written on the executor thread, the same thread whose later tasks read these
                // fields.
                _context = context.getApplicationContext();
                _events = events;
            }
        });
        _factoryWrapper.createPeerConnectionFactory(context.getApplicationContext());
    }

    public void createPeerConnection(final SignalingParameters params) {
        _factoryWrapper.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                // Without createPeerConnectionFactory no context is set and no connection is
                // built. Every later call then finds no connection and returns.
                if (_context == null) {
                    Log.Error("Creating peer connection without initializing factory.");
                    return;
                }

                MediaConstraints pcConstraints = new MediaConstraints();
                pcConstraints.optional.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));

                // Kept in a field because later offers copy its mandatory pairs and later answers
                // reuse it as is. Audio is received, video is not.
                _sdpMediaConstraints = new MediaConstraints();
                _sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                _sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));

                // Reset for each new connection, so flags and descriptions from a previous call
                // cannot suppress or trigger events on this one.
                _isOfferUnanswered = false;
                _reportedLocalDescription = null;
                _reportedRemoteDescription = null;

                _peerConnection = new PeerConnectionWrapper(params.iceServers, pcConstraints, _sdpMediaConstraints,
                        _connectionObserver, _sessionObserver);
                _peerConnection.initPeerConnectionFactory(_context);
                _peerConnection.createPeerConnection();
            }
        });
    }

    /**
     * The first offer goes through the wrapper; a later one, with iceRestart after a failure, is
     * made by the connection itself with new ICE credentials.
     */
    public void createOffer(final boolean iceRestart) {
        _factoryWrapper.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                if (_peerConnection == null) {
                    return;
                }

                // No local description yet means no negotiation has taken place, so the wrapper
                // makes the first offer. iceRestart matters only on later offers.
                if (_peerConnection.getLocalDescription() == null) {
                    _peerConnection.createOffer();
                    return;
                }

                // A fresh set, so the shared constraints never gain an IceRestart pair that later
                // answers would carry. With iceRestart true, it holds OfferToReceiveAudio=true,
                // OfferToReceiveVideo=false and IceRestart=true.
                MediaConstraints constraints = new MediaConstraints();
                constraints.mandatory.addAll(_sdpMediaConstraints.mandatory);
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", Boolean.toString(iceRestart)));
                // The new offer comes back in SessionObserver.onCreateSuccess, which sets it on
                // the connection as the local description.
                _peerConnection.getPeerConnection().createOffer(_sessionObserver, constraints);
            }
        });
    }

    /**
     * One answer per remote offer: a call with no unanswered offer is ignored.
     */
    public void createAnswer() {
        _factoryWrapper.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                // Calling this before a remote offer is set, or a second time for the same offer,
                // does nothing.
                if (_peerConnection == null || !_isOfferUnanswered) {
                    return;
                }

                // Cleared before the answer is started, so a second createAnswer queued behind
                // this one is ignored.
                _isOfferUnanswered = false;
                if (_peerConnection.getLocalDescription() == null) {
                    _peerConnection.createAnswer();
                } else {
                    _peerConnection.getPeerConnection().createAnswer(_sessionObserver, _sdpMediaConstraints);
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        _factoryWrapper.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                if (_peerConnection == null) {
                    return;
                }

                // Only an offer needs an answer. A remote answer to our own offer leaves the flag
                // unchanged.
                if (sdp.type == SessionDescription.Type.OFFER) {
                    _isOfferUnanswered = true;
                }
                _peerConnection.setRemoteDescription(sdp);
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        _factoryWrapper.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                if (_peerConnection == null) {
                    return;
                }

                _peerConnection.addIceCandidate(candidate);
            }
        });
    }

    /**
     * Ends the stats, the connection and the factory.
     */
    public void close() {
        // Stops the polling timer right away, outside the executor, so no new stats polls are
        // started.
        detechStatEvents();
        _factoryWrapper.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                if (_peerConnection == null) {
                    return;
                }

                // With the field null, later queued tasks and SDP callbacks return early.
                _peerConnection.dispose();
                _peerConnection = null;
                // Raised only when a connection existed, so a second close reports nothing.
                _events.onPeerConnectionClosed();
            }
        });
        _factoryWrapper.close();
    }

    /**
     * Stats of the current connection go to the events every STATS_INTERVAL_MS until detached.
     */
    public static synchronized void attachStatEvents(PeerConnectionEvents events) {
        // A second attach only swaps the receiver. The running timer keeps its schedule.
        _statEvents = events;
        if (_statTimer != null) {
            return;
        }

        _statTimer = new Timer();
        // Each tick only queues getStats on the executor. The first runs one interval after
        // attaching.
        _statTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                _instance.getStats();
            }
        }, STATS_INTERVAL_MS, STATS_INTERVAL_MS);
    }

    /**
     * When no timer is running, only the receiver is cleared.
     */
    public static synchronized void detechStatEvents() {
        if (_statTimer != null) {
            _statTimer.cancel();
            _statTimer = null;
        }
        _statEvents = null;
    }

    private void getStats() {
        _factoryWrapper.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                // Polls that arrive before a connection exists, or after close, are skipped.
                if (_peerConnection == null || _peerConnection.getPeerConnection() == null) {
                    return;
                }

                _peerConnection.getPeerConnection().getStats(new StatsObserver() {
                    @Override
                    public void onComplete(StatsReport[] reports) {
                        PeerConnectionEvents events;
                        // Read under the class lock to match attach and detach. If detach happens
                        // between the request and the result, the report is dropped.
                        synchronized (PeerConnectionClient.class) {
                            events = _statEvents;
                        }
                        if (events != null) {
                            events.onPeerConnectionStatsReady(reports);
                        }
                    }
                });
            }
        });
    }

    /**
     * Each library callback is re-posted to the executor, so events reach the receiver in queue
     * order with the client's own tasks.
     */
    private class ConnectionObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            _factoryWrapper.runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    _events.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            _factoryWrapper.runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    _events.onIceCandidatesRemoved(candidates);
                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            _factoryWrapper.runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    Log.Info("ICE connection state: " + newState);
                    // Only connected, disconnected and failed are passed on. Every other state is
                    // only logged.
                    switch (newState) {
                        case CONNECTED:
                            _events.onIceConnected();
                            break;
                        case DISCONNECTED:
                            _events.onIceDisconnected();
                            break;
                        case FAILED:
                            // A receiver that restarts ICE here calls createOffer(true). Once a
                            // local description exists, that builds an offer with IceRestart set.
                            _events.onIceFailed();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * One observer serves both the wrapper and direct connection calls, so it sees every create
     * and set result.
     */
    private class SessionObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            _factoryWrapper.runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    if (_peerConnection == null) {
                        return;
                    }

                    // Mirrors createOffer and createAnswer. The wrapper takes the first local
                    // description, and later ones are set on the connection with this observer.
                    // Its onSetSuccess then reports them.
                    if (_peerConnection.getLocalDescription() == null) {
                        _peerConnection.setLocalDescription(sdp);
                    } else {
                        _peerConnection.getPeerConnection().setLocalDescription(_sessionObserver, sdp);
                    }
                }
            });
        }

        /**
         * A description not reported before is the one just set: a local one is handed on to be
         * sent, a remote offer is ready to be answered.
         */
        @Override
        public void onSetSuccess() {
            _factoryWrapper.runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    if (_peerConnection == null) {
                        return;
                    }

                    PeerConnection peerConnection = _peerConnection.getPeerConnection();
                    SessionDescription local = peerConnection.getLocalDescription();
                    // Compared by reference, so setting a remote description does not report the
                    // unchanged local one again. For example, after our offer is set and reported,
                    // the remote answer only updates the remote side.
                    if (local != null && local != _reportedLocalDescription) {
                        _reportedLocalDescription = local;
                        _events.onLocalDescription(local);
                    }

                    SessionDescription remote = peerConnection.getRemoteDescription();
                    if (remote != null && remote != _reportedRemoteDescription) {
                        _reportedRemoteDescription = remote;
                        // Only a remote offer is reported. setRemoteDescription has already set
                        // the flag, so a createAnswer that follows goes ahead.
                        if (remote.type == SessionDescription.Type.OFFER) {
                            _events.onOfferSet();
                        }
                    }
                }
            });
        }

        /**
         * Both failures go to the one error event, with the library's message appended.
         */
        @Override
        public void onCreateFailure(final String error) {
            _factoryWrapper.runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    _events.onPeerConnectionError("Creating the session description failed: " + error);
                }
            });
        }

        @Override
        public void onSetFailure(final String error) {
            _factoryWrapper.runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    _events.onPeerConnectionError("Setting the session description failed: " + error);
                }
            });
        }
    }

    public interface PeerConnectionEvents {
        void onLocalDescription(final SessionDescription sdp);

        void onIceCandidate(final IceCandidate candidate);

        void onIceCandidatesRemoved(final IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(final StatsReport[] reports);

        void onPeerConnectionError(final String description);

        void onIceFailed();

        void onOfferSet();
    }
}
