/*
 * Adapts a SocketContext to the ClientConnection contract. State lives in an AtomicState that
 * starts DISCONNECTED. Socket callbacks update that state and then forward to the user's handler.
 * Connect and Disconnect only set a transitional state and signal a SocketConnectivity helper,
 * which runs its own thread to connect, retry and disconnect. The final CONNECTED or DISCONNECTED
 * arrives later through those callbacks, on whatever thread raises them. SendAsync passes straight
 * through to the socket context.
 */
package com.miveria.networking;

import com.miveria.concurrency.Task;
import com.miveria.core.AtomicState;
import com.miveria.core.IAtomicState;

public class SocketClientConnection implements ClientConnection {
    private ClientConnectionEventHandler _eventHandler;
    private SocketContext _socketContext;
    private SocketConnectivity _socketConnectivity;
    private AtomicState _connectionState;

    public SocketClientConnection(String host, int port, final ClientConnectionEventHandler eventHandler) {
        _connectionState = new AtomicState(ClientConnectionState.DISCONNECTED);
        _eventHandler = eventHandler;
        // The context is only created here; nothing connects until Connect starts the connectivity
        // helper.
        _socketContext = new SocketContext(host, port);
        _socketContext.GetEventSource().Bind(new SocketContext.SocketContextEventHandler() {
            @Override
            public void OnConnect(SocketContext socketContext) {
                ConnectionLoggerFactory.getInstance().Info(
                        "connectionState is changing from %s to %s",
                        ClientConnectionState.toString(_connectionState.get()),
                        ClientConnectionState.toString(ClientConnectionState.CONNECTED));
                // The state is set before the user handler runs, so a handler that reads
                // GetConnectionState sees CONNECTED.
                _connectionState.set(ClientConnectionState.CONNECTED);
                // The handler may be null; the state is still updated, so GetConnectionState stays
                // accurate without a handler.
                if (_eventHandler != null) {
                    _eventHandler.OnConnect(SocketClientConnection.this);
                }
            }

            @Override
            public void OnDisconnect(SocketContext socketContext) {
                ConnectionLoggerFactory.getInstance().Info(
                        "connectionState is changing from %s to %s",
                        ClientConnectionState.toString(_connectionState.get()),
                        ClientConnectionState.toString(ClientConnectionState.DISCONNECTED));
                // Any disconnect, including one the server initiates, lands here as DISCONNECTED,
                // overwriting CONNECTING or DISCONNECTING.
                _connectionState.set(ClientConnectionState.DISCONNECTED);
                if (_eventHandler != null) {
                    _eventHandler.OnDisconnect(SocketClientConnection.this);
                }
            }

            @Override
            public void OnRemoteEventReceive(SocketContext socketContext, int eventType, int eventId, Object[] arguments, RemoteEventAcknowledgement evtAck) {
                // Remote events leave the connection state alone; the acknowledgement is passed
                // through unchanged, so completing it is up to the user's handler.
                if (_eventHandler != null) {
                    _eventHandler.OnRemoteEventReceive(SocketClientConnection.this, eventType, eventId, arguments, evtAck);
                }
            }
        });
        // Constructing SocketConnectivity starts its background thread right away, so each
        // connection owns a waiting thread from construction on; its begin and end callbacks do
        // nothing here.
        _socketConnectivity = new SocketConnectivity(_socketContext, new SocketConnectivity.SocketConnectivityEventHandler() {
            @Override
            public void OnBegin(SocketConnectivity connectivity) {
            }

            @Override
            public void OnEnd(SocketConnectivity connectivity) {
            }
        });
    }

    @Override
    public IAtomicState GetConnectionState() {
        return _connectionState;
    }

    @Override
    public void Connect() {
        ConnectionLoggerFactory.getInstance().Info(
                "connectionState is changing from %s to %s",
                ClientConnectionState.toString(_connectionState.get()),
                ClientConnectionState.toString(ClientConnectionState.CONNECTING));
        // The state becomes CONNECTING immediately. The real move to CONNECTED comes only through
        // the OnConnect callback.
        _connectionState.set(ClientConnectionState.CONNECTING);
        // Returns at once; connecting, HELLO checking and retries happen on the connectivity
        // thread.
        _socketConnectivity.Start();
    }

    @Override
    public void Disconnect() {
        ConnectionLoggerFactory.getInstance().Info(
                "connectionState is changing from %s to %s",
                ClientConnectionState.toString(_connectionState.get()),
                ClientConnectionState.toString(ClientConnectionState.DISCONNECTING));
        // Stop only signals the connectivity thread. The socket closes asynchronously, and
        // DISCONNECTED follows through OnDisconnect. With nothing connected nothing reports
        // DISCONNECTED, so it stays DISCONNECTED.
        if (_connectionState.get() != ClientConnectionState.DISCONNECTED) {
            _connectionState.set(ClientConnectionState.DISCONNECTING);
        }
        // Called even when already DISCONNECTED, where it only clears the retry flag and wakes the
        // loop, which then finds nothing connected to close.
        _socketConnectivity.Stop();
    }

    @Override
    public Task<Object[]> SendAsync(int functionNo, Object... parameters) {
        // No state check is made; a call while not connected is handled however SocketContext
        // handles it.
        return _socketContext.SendAsync(functionNo, parameters);
    }
}
