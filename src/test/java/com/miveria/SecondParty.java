/*
 * Plays the remote party in these tests. The constructor opens its own socket connection to the
 * test server on the given port, registers, logs in with the access token that registration
 * returned and records a subscription, so a new instance is ready to call or message. Every
 * request goes through send, which blocks for the reply and keeps only its first element. Remote
 * events arrive on the connection's thread, are acknowledged at once and queued. nextEvent drains
 * that queue from the test thread. Call close when done.
 */
package com.miveria;

import com.miveria.models.BeginCallSessionRequest;
import com.miveria.models.BeginCallSessionResponse;
import com.miveria.models.CallRequest;
import com.miveria.models.CallResponse;
import com.miveria.models.LoginRequest;
import com.miveria.models.ObjectMapper;
import com.miveria.models.RegisterRequest;
import com.miveria.models.RegisterResponse;
import com.miveria.models.SendMessageRequest;
import com.miveria.models.Subscription;
import com.miveria.models.Transaction;
import com.miveria.networking.ClientConnection;
import com.miveria.networking.RemoteEventAcknowledgement;
import com.miveria.networking.SocketClientConnection;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The other side of calls and messages: a registered, logged-in and subscribed client on the
 * project's own SocketClientConnection. Remote events are acknowledged and queued.
 */
public class SecondParty implements ClientConnection.ClientConnectionEventHandler {
    /**
     * The number the server assigned at registration; tests dial or message it and compare it with
     * what the app shows.
     */
    public final String number;
    private final SocketClientConnection _connection;
    /**
     * Released by OnConnect; the constructor waits on it so no request goes out before the socket
     * is up.
     */
    private final CountDownLatch _connected = new CountDownLatch(1);
    /**
     * Concurrent because OnRemoteEventReceive adds from the connection's thread while nextEvent
     * polls from the test thread; each entry is {type, first payload element or null}.
     */
    private final Queue<Object[]> _events = new ConcurrentLinkedQueue<>();

    public SecondParty(int port) throws Exception {
        _connection = new SocketClientConnection("127.0.0.1", port, this);
        _connection.Connect();
        // Fails the test, rather than hanging, if the connection is not up within ten seconds.
        assertTrue(_connected.await(10, TimeUnit.SECONDS));
        // Registration must come first because the login below needs the access token it returns.
        RegisterResponse registered = ObjectMapper.mapTo(send(2, new RegisterRequest()), RegisterResponse.class);
        number = registered.getSecureCallNumber();
        send(3, new LoginRequest(registered.getAccessToken(), "", 2779, "en-US", "35", "d", "m", "m", "wifi"));
        ArrayList<Subscription> subscriptions = new ArrayList<>();
        // A subscription with a random id and the current time, so each instance's transaction
        // differs.
        subscriptions.add(new Subscription("product", UUID.randomUUID().toString(), System.currentTimeMillis()));
        send(10, new Transaction(subscriptions));
    }

    /** Begins a session with the number and rings it; returns the session id. */
    public UUID call(String callee) throws Exception {
        UUID sessionId = ObjectMapper.mapTo(send(4, new BeginCallSessionRequest(callee)), BeginCallSessionResponse.class).getCallSessionId();
        assertNotNull(sessionId);
        // The call must be answered with result 1 before the session id is handed back.
        assertEquals(1, ObjectMapper.mapTo(send(5, new CallRequest(sessionId)), CallResponse.class).getResult());
        return sessionId;
    }

    public void sendMessage(String recipient, String text) throws Exception {
        send(16, new SendMessageRequest(recipient, text));
    }

    /** The next remote event of the type (its first payload element), idling the main looper meanwhile. */
    public Map<?, ?> nextEvent(int type) throws Exception {
        Object[][] found = new Object[1][];
        // Events of other types are polled and dropped, not put back, so a later nextEvent for
        // those types will not see them.
        AppTestCase.waitFor(() -> {
            for (Object[] event; (event = _events.poll()) != null; ) {
                if ((Integer) event[0] == type) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        // Element 1 is the event's first payload element, which is null if the event carried no
        // arguments.
        return (Map<?, ?>) found[0][1];
    }

    public void close() {
        _connection.Disconnect();
    }

    private Object send(int method, Object request) {
        Object[] result = _connection.SendAsync(method, request).Wait(10000);
        // A null or empty reply yields null, so a caller mapping it gets null rather than an index
        // error.
        return result != null && result.length > 0 ? result[0] : null;
    }

    @Override
    public void OnConnect(ClientConnection connection) {
        _connected.countDown();
    }

    @Override
    public void OnDisconnect(ClientConnection connection) {
    }

    @Override
    public void OnRemoteEventReceive(ClientConnection connection, int type, int id, Object[] args, RemoteEventAcknowledgement acknowledgement) {
        // Only the first argument is kept; an event with no arguments is stored with null.
        _events.add(new Object[] { type, args.length > 0 ? args[0] : null });
        // Acknowledged at once with no result, whether or not a test ever asks for the event.
        acknowledgement.Complete(null);
    }
}
