/*
 * Contract for an asynchronously opened connection: state exposed as an atomic value, numbered
 * remote calls returning a task of result arguments, and connect, disconnect and remote-event
 * callbacks to a handler.
 */
package com.miveria.networking;

import com.miveria.concurrency.Task;
import com.miveria.core.IAtomicState;

public interface ClientConnection {
    interface ClientConnectionEventHandler {
        void OnConnect(ClientConnection connection);

        void OnDisconnect(ClientConnection connection);

        void OnRemoteEventReceive(ClientConnection connection, int type, int id, Object[] args, RemoteEventAcknowledgement acknowledgement);
    }

    IAtomicState GetConnectionState();

    void Connect();

    void Disconnect();

    Task<Object[]> SendAsync(int methodType, Object... arguments);
}
