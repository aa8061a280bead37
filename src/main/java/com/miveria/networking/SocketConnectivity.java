/*
 * Keeps a SocketContext connected from a background thread. After Start, the loop connects and
 * confirms the link with a HELLO call; on failure it waits a doubling delay, then retries. After
 * Stop, it disconnects and goes idle. Two auto-reset events coordinate the work: _wakeUpEvent
 * wakes the loop on Start, Stop, a disconnect or a self-scheduled retry, and _stateEvent lets a
 * connect attempt wait for the context's connect or disconnect callback. OnBegin fires after a
 * confirmed HELLO, and OnEnd on the next wakeup after that.
 */
package com.miveria.networking;

import com.miveria.common.Log;
import com.miveria.concurrency.AutoResetEvent;
import com.miveria.concurrency.CancelableDelay;
import com.miveria.networking.dataformat.RemoteMethod;

public class SocketConnectivity {

    private static final long CONNECTIVITY_IDLE_TIMEOUT = 10000; // 10 seconds
    /**
     * Retry delays run 125, 250, 500, 1000, 2000, 4000 ms, then stay at 4000 until a success or a
     * Stop resets them.
     */
    private static final int CONNECTIVITY_INITIAL_DELAY_INTERVAL = 125; // 125 miliseconds
    private static final int CONNECTIVITY_MAX_DELAY_INTERVAL = 4000; // 4 seconds
    private static final int CONNECTIVITY_DELAY_INTERVAL_CHANGE = 2; // 2 times
    private static final long CONNECTIVITY_STATE_TIMEOUT = 10000; // 10 seconds
    private SocketContext _socketContext;
    private final SocketConnectivityEventHandler _eventHandler;
    /**
     * Chosen by Start or Stop; it decides whether the next wakeup connects or disconnects.
     */
    private boolean _shouldTryReconnect;
    private boolean _isRunning;
    private Thread _thread;
    private int _reconnectDelayInterval;
    private CancelableDelay _reconnectDelay;
    private AutoResetEvent _wakeUpEvent;
    private AutoResetEvent _stateEvent;

    public SocketConnectivity(SocketContext socketContext, SocketConnectivityEventHandler eventHandler) {

        _socketContext = socketContext;
        _socketContext.GetEventSource().Bind(new SocketContext.SocketContextEventHandler() {
            @Override
            public void OnConnect(SocketContext context) {
                // Releases a connect attempt waiting on _stateEvent. A disconnect also wakes the
                // main loop, so a dropped link is retried while _shouldTryReconnect holds.
                _stateEvent.Set();
            }

            @Override
            public void OnDisconnect(SocketContext context) {
                _stateEvent.Set();
                _wakeUpEvent.Set();
            }

            @Override
            public void OnRemoteEventReceive(SocketContext context, int eventType, int eventId, Object[] arguments, RemoteEventAcknowledgement evtAck) {

            }
        });

        _eventHandler = eventHandler;
        _shouldTryReconnect = false;
        _wakeUpEvent = new AutoResetEvent(false);
        _stateEvent = new AutoResetEvent(false);
        _reconnectDelayInterval = CONNECTIVITY_INITIAL_DELAY_INTERVAL;
        _reconnectDelay = new CancelableDelay();
        // The thread starts immediately and blocks on _wakeUpEvent until Start or Stop signals it.
        _thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ThreadMain();
            }
        });
        _thread.start();
    }


    private void ThreadMain() {

        _isRunning = true;
        boolean isBegun = false;

        while (_isRunning) {

            _wakeUpEvent.WaitOne();
            // Whatever woke the loop after a begin ends that connectivity.
            if (isBegun) {
                isBegun = false;
                if (_eventHandler != null) {
                    _eventHandler.OnEnd(this);
                }
            }
            if (_shouldTryReconnect) {
                // Clears a signal left by an earlier connect or disconnect so that the wait below
                // reflects this attempt only.
                _stateEvent.Reset();
                Log.Info("Connectivity retry...");
                _socketContext.Connect();
                // Waits at most 10 s; after a timeout the CONNECTED check below fails and the
                // attempt counts as failed.
                _stateEvent.WaitOne(CONNECTIVITY_STATE_TIMEOUT);

            } else {

                // Stop path: the backoff restarts at 125 ms for the next Start, the socket is
                // closed only if it is CONNECTED, and the loop sleeps until the next wakeup.
                ResetReconnectDelayInterval();
                if (_socketContext.GetConnectionState().get() == ClientConnectionState.CONNECTED) {
                    _socketContext.Disconnect();
                }
                continue;
            }

            boolean isSuccessfulConnectivity = false;

            if (_socketContext.GetConnectionState().get() == ClientConnectionState.CONNECTED) {
                // HELLO answers with a Boolean telling whether the host is reachable
                Object[] result = _socketContext.SendAsync(RemoteMethod.HELLO).Wait(CONNECTIVITY_STATE_TIMEOUT);
                // A null or empty result counts as failure, just as a socket that never reached
                // CONNECTED does.
                if (result != null && result.length > 0) {
                    isSuccessfulConnectivity = (boolean) result[0];
                }
            }

            if (isSuccessfulConnectivity) {
                Log.Info("Connectivity success!");
                if (_eventHandler != null) {
                    _eventHandler.OnBegin(this);
                }
                isBegun = true;
                ResetReconnectDelayInterval();
                // Drops wakeups queued during the attempt, so the thread sleeps until the next
                // disconnect or call; a Stop or a disconnect made meanwhile is kept.
                _wakeUpEvent.Reset();
                if (!_shouldTryReconnect || _socketContext.GetConnectionState().get() != ClientConnectionState.CONNECTED) {
                    _wakeUpEvent.Set();
                }
            } else {
                Log.Info("Connectivity failed!");
                // Blocks this thread for the current interval, then self-signals so that the next
                // pass retries; a Stop that arrives during the delay sends that pass to the
                // disconnect branch instead.
                DelayReconnection();
                _wakeUpEvent.Set();
            }
        }
        _isRunning = false;
    }

    private void ResetReconnectDelayInterval() {
        _reconnectDelayInterval = CONNECTIVITY_INITIAL_DELAY_INTERVAL;
    }

    private void DelayReconnection() {
        Log.Info("Host could not be reached. Will try to reach after %f sec", _reconnectDelayInterval / (double) 1000);
        _reconnectDelay.Wait(_reconnectDelayInterval);
        // Example: at 2000 the interval doubles to 4000; at 4000 it is no longer below the
        // maximum, so it stays. With these constants the doubling lands exactly on 4000, so the
        // clamp only matters if the constants change.
        if (_reconnectDelayInterval < CONNECTIVITY_MAX_DELAY_INTERVAL) {
            _reconnectDelayInterval *= CONNECTIVITY_DELAY_INTERVAL_CHANGE;
            if (_reconnectDelayInterval > CONNECTIVITY_MAX_DELAY_INTERVAL) {
                _reconnectDelayInterval = CONNECTIVITY_MAX_DELAY_INTERVAL;
            }
        }
    }

    /**
     * Only sets the flag and wakes the thread; it returns before any connect happens.
     */
    public void Start() {
        _shouldTryReconnect = true;
        _wakeUpEvent.Set();
    }

    public void Stop() {
        _shouldTryReconnect = false;
        _wakeUpEvent.Set();
    }

    /**
     * Both callbacks are raised on the connectivity thread.
     */
    public interface SocketConnectivityEventHandler {
        void OnBegin(SocketConnectivity connectivity);

        void OnEnd(SocketConnectivity connectivity);
    }
}
