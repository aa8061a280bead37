/*
 * Plays the remote side of a call over its own SocketClientConnection to the port the tests set.
 * The constructor connects, waits for connection state 2, registers with method 2 and, when asked,
 * logs in with method 3; the number it registers is the one the app dials or is dialled by. As
 * caller it buys a subscription (10), begins a session (4) and calls (5), then offers (7), applies
 * the app's answer and sends a candidate (8). As callee its event handler answers offers and adds
 * candidates itself. sessionId is set by dial, by an incoming offer or by the test, and every
 * later request uses it.
 */
package com.miveria;

import com.miveria.concurrency.Task;
import com.miveria.models.BeginCallSessionRequest;
import com.miveria.models.BeginCallSessionResponse;
import com.miveria.models.CallAnswerEventAcknowledgement;
import com.miveria.models.CallRequest;
import com.miveria.models.CandidateEvent;
import com.miveria.models.CandidateRequest;
import com.miveria.models.EndCallRequest;
import com.miveria.models.LoginRequest;
import com.miveria.models.ObjectMapper;
import com.miveria.models.OfferEvent;
import com.miveria.models.OfferRequest;
import com.miveria.models.OfferResponse;
import com.miveria.models.RegisterRequest;
import com.miveria.models.RegisterResponse;
import com.miveria.models.Subscription;
import com.miveria.models.Transaction;
import com.miveria.networking.ClientConnection;
import com.miveria.networking.RemoteEventAcknowledgement;
import com.miveria.networking.SocketClientConnection;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The other end of a call in tests: a second client on the stand-in server through the project's
 * SocketClientConnection, with a peer connection of the org.webrtc stand-in. Offers are answered
 * and candidates added at once; every event is queued as {type, payload, acknowledgement}, and
 * all but call events (4, acknowledged by the test) are acknowledged.
 */
class CallParty implements ClientConnection.ClientConnectionEventHandler, PeerConnection.Observer, SdpObserver {
    /**
     * The party's own connection, separate from the app's; close() disconnects it.
     */
    final SocketClientConnection connection;
    /**
     * Filled by OnRemoteEventReceive and drained by next; a thread-safe queue, since the handler
     * may run off the test thread.
     */
    final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    final String number;
    /**
     * Package-visible so a test acting for the callee can set it from the ring event before
     * answering.
     */
    UUID sessionId;
    private PeerConnection _peer;
    /**
     * Holds only the last candidate the peer reported; sendCandidate sends just that one.
     */
    private IceCandidate _candidate;

    CallParty(boolean login) throws Exception {
        connection = new SocketClientConnection("127.0.0.1", Integer.getInteger("securecall.port"), this);
        connection.Connect();
        // Registration is sent only once the connection state reads 2.
        AppTestCase.waitFor(() -> connection.GetConnectionState().get() == 2);
        RegisterResponse registered = ObjectMapper.mapTo(call(2, new RegisterRequest()), RegisterResponse.class);
        number = registered.getSecureCallNumber();
        if (login) {
            // Logging in is optional, so a test can have a number that is registered but not
            // logged in.
            call(3, new LoginRequest(registered.getAccessToken(), "", 2779, "en-US", "35", "", "", "", ""));
        }
    }

    /** Sends one invocation and idles the app's main looper until its answer: the first element. */
    Object call(int method, Object request) throws Exception {
        Task<Object[]> task = connection.SendAsync(method, request);
        AppTestCase.waitFor(task::IsCompleted);
        assertNotNull("no answer to method " + method, task.Result());
        // A null result fails the test, while an answer with no elements gives null, which callers
        // mapping the result must allow for.
        return task.Result().length > 0 ? task.Result()[0] : null;
    }

    /** Calls the number with a subscription of its own; the MAKE_CALL answer comes in the task. */
    Task<Object[]> dial(String callee) throws Exception {
        ArrayList<Subscription> subscriptions = new ArrayList<>();
        // A fresh random token and the current time make each purchase distinct from earlier ones.
        subscriptions.add(new Subscription("one_month", UUID.randomUUID().toString(), System.currentTimeMillis()));
        call(10, new Transaction(subscriptions));
        BeginCallSessionResponse begun = ObjectMapper.mapTo(call(4, new BeginCallSessionRequest(callee)), BeginCallSessionResponse.class);
        // Beginning the session must give result 1 before its session id is taken.
        assertEquals(1, begun.getResult());
        sessionId = begun.getCallSessionId();
        // Not waited on: the caller's answer comes only after the callee has rung, so the test
        // collects this task later.
        return connection.SendAsync(5, new CallRequest(sessionId));
    }

    /** As the caller: offers, takes the app's answer, then sends the party's candidate. */
    void offer() throws Exception {
        // createOffer leads through onCreateSuccess to setLocalDescription, and the next line
        // reads that description at once, so it relies on both having completed within this call.
        createPeer().createOffer(this, new MediaConstraints());
        OfferResponse answer = ObjectMapper.mapTo(call(7, new OfferRequest(_peer.getLocalDescription().description, sessionId)), OfferResponse.class);
        _peer.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.ANSWER, answer.getAnswerDescription()));
        // Sent after the answer is applied; _candidate is whatever onIceCandidate stored
        // meanwhile, and sendCandidate dereferences it, so a candidate must have been reported by
        // now.
        sendCandidate();
    }

    void hangUp() throws Exception {
        // Method 9 ends the session named by sessionId, so sessionId must be set first.
        call(9, new EndCallRequest(sessionId));
    }

    /** The next event of the type (others before it are dropped), within ten seconds. */
    Object[] next(int type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling the app's looper between polls lets the app send the event being waited for.
            AppTestCase.waitFor(() -> true);
            Object[] event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null && (int) event[0] == type) {
                return event;
            }
        }
        // After ten seconds without a match the test fails, naming the type it waited for.
        throw new AssertionError("no event " + type);
    }

    static Object field(Object[] event, String name) {
        // Payloads arrive as maps keyed by field name, for example "CallSessionId".
        return ((Map<?, ?>) event[1]).get(name);
    }

    void close() {
        connection.Disconnect();
        if (_peer != null) {
            _peer.dispose();
        }
    }

    private PeerConnection createPeer() {
        PeerConnectionFactory.initializeAndroidGlobals(null, true, false, false);
        PeerConnectionFactory factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        // With an empty server list, the candidate exchanged is whatever the peer reports through
        // onIceCandidate.
        _peer = factory.createPeerConnection(Collections.<PeerConnection.IceServer>emptyList(), new MediaConstraints(), this);
        MediaStream stream = factory.createLocalMediaStream("party");
        stream.addTrack(factory.createAudioTrack("party0", factory.createAudioSource(new MediaConstraints())));
        // One local audio track, so the offer or answer describes an audio stream.
        _peer.addStream(stream);
        return _peer;
    }

    private void sendCandidate() throws Exception {
        JSONObject json = new JSONObject();
        // The same three keys the handler below parses from the app's candidates, so both
        // directions share one JSON shape.
        json.put("sdpMLineIndex", _candidate.sdpMLineIndex);
        json.put("sdpMid", _candidate.sdpMid);
        json.put("candidate", _candidate.sdp);
        // Not waited on; the answer to the candidate is never read.
        connection.SendAsync(8, new CandidateRequest(json.toString(), sessionId, null));
    }

    @Override
    public void OnRemoteEventReceive(ClientConnection sender, int type, int id, Object[] args, RemoteEventAcknowledgement ack) {
        Object payload = args.length > 0 ? args[0] : null;
        try {
            if (type == 2) {
                // An offer of the app as caller: answered with this side's description.
                OfferEvent offer = ObjectMapper.mapTo(payload, OfferEvent.class);
                sessionId = offer.getCallSessionId();
                // For an incoming offer a new peer is created, the offer set as remote description
                // and an answer created, which becomes the local description through
                // onCreateSuccess.
                createPeer().setRemoteDescription(this, new SessionDescription(SessionDescription.Type.OFFER, offer.getOfferDescription()));
                _peer.createAnswer(this, new MediaConstraints());
                // The answer travels in the acknowledgement of event 2, which is why type 2 is
                // left out of the plain acknowledgement below.
                ack.Complete(new CallAnswerEventAcknowledgement(_peer.getLocalDescription().description));
                sendCandidate();
            } else if (type == 3 && _peer != null) {
                JSONObject json = new JSONObject(ObjectMapper.mapTo(payload, CandidateEvent.class).getCandidateDescription());
                _peer.addIceCandidate(new IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate")));
            }
        } catch (Exception e) {
            // Checked JSON and mapping failures are rethrown unchecked; the event is then neither
            // queued nor acknowledged.
            throw new RuntimeException(e);
        }
        // Queued after the handling above, so a test that reads an offer event finds the answer
        // already sent.
        events.add(new Object[] { type, payload, ack });
        if (type != 4 && type != 2) {
            // Type 4 is left to the test, which completes it with its own
            // CallEventAcknowledgement, as connect does.
            ack.Complete(null);
        }
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        // Every description created becomes the local one, whether offer or answer.
        _peer.setLocalDescription(this, sdp);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Overwrites any earlier candidate, so the last one reported wins.
        _candidate = candidate;
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        // A failure to create a description fails the test inside the callback.
        throw new AssertionError(error);
    }

    @Override
    public void onSetFailure(String error) {
        throw new AssertionError(error);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
    }

    @Override
    public void OnConnect(ClientConnection sender) {
    }

    @Override
    public void OnDisconnect(ClientConnection sender) {
    }
}
