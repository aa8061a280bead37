package com.miveria;

import com.miveria.models.LoginRequest;
import com.miveria.models.ObjectMapper;
import com.miveria.models.RegisterRequest;
import com.miveria.models.RegisterResponse;
import com.miveria.networking.ClientConnection;
import com.miveria.networking.RemoteEventAcknowledgement;
import com.miveria.networking.SocketClientConnection;

import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertNotNull;

/**
 * The other side in tests: a second client registered and logged in on the stand-in server through
 * the project's own SocketClientConnection. Remote events are queued as {type, payload[0]} and
 * acknowledged with null.
 */
class Party implements ClientConnection.ClientConnectionEventHandler {
    final SocketClientConnection connection;
    final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    final String number;

    Party() throws Exception {
        connection = new SocketClientConnection("127.0.0.1", Integer.getInteger("securecall.port"), this);
        connection.Connect();
        AppTestCase.waitFor(() -> connection.GetConnectionState().get() == 2);
        RegisterResponse registered = ObjectMapper.mapTo(call(2, new RegisterRequest()), RegisterResponse.class);
        number = registered.getSecureCallNumber();
        call(3, new LoginRequest(registered.getAccessToken(), "", 2779, "en-US", "35", "", "", "", ""));
    }

    /** Sends one invocation and waits for the first element of its answer. */
    Object call(int method, Object request) {
        Object[] result = connection.SendAsync(method, request).Wait(10000);
        assertNotNull("no answer to method " + method, result);
        return result.length > 0 ? result[0] : null;
    }

    void close() {
        connection.Disconnect();
    }

    @Override
    public void OnConnect(ClientConnection connection) {
    }

    @Override
    public void OnDisconnect(ClientConnection connection) {
    }

    @Override
    public void OnRemoteEventReceive(ClientConnection connection, int type, int id, Object[] args, RemoteEventAcknowledgement acknowledgement) {
        events.add(new Object[] { type, args.length > 0 ? args[0] : null });
        acknowledgement.Complete(null);
    }
}
