/*
 * Checks when the app's connection comes up, comes back and goes down, reading its state from
 * SecureCallContext; the tests wait for 2 after connecting and for 0 after a disconnect. The
 * reconnect test times each drop against sinceLastChange to be sure a change came after it. The
 * background test keeps the connection while billing or a call is under way and sees it end once
 * the call is hung up in the background. The last test drives SocketConnectivity and SocketContext
 * directly and checks the exact order of their begin, end and disconnect callbacks.
 */
package com.miveria;

import android.os.AsyncTask;

import com.miveria.core.IAtomicState;
import com.miveria.models.CallEventAcknowledgement;
import com.miveria.models.SecureCallContext;
import com.miveria.networking.RemoteEventAcknowledgement;
import com.miveria.networking.SocketConnectivity;
import com.miveria.networking.SocketContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 18: when the app connects, reconnects and disconnects. */
public class ConnectionHandlingTest extends CallTestCase {

    private static IAtomicState state() {
        return SecureCallContext.getInstance().getClientConnection().GetConnectionState();
    }

    @Test
    public void connectsOnResumeOnceTheIntroIsFinished() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(IntroActivity.class).setup();
        waitFor(() -> true);
        // The intro is not finished, so building the main and intro screens connects nothing and
        // the state stays 0.
        assertEquals(0, state().get());

        startApp();
    }

    @Test
    public void reconnectsAndLogsInAfterTheServerDropsTheConnection() throws Exception {
        startApp();
        long dropped = System.currentTimeMillis();
        server.dropConnections();
        // sinceLastChange is compared with the time since the drop; a smaller or equal value means
        // the state last changed after the drop, so a drop 500 ms ago and a change 120 ms ago
        // passes.
        waitFor(() -> state().get() == 2 && state().sinceLastChange() <= System.currentTimeMillis() - dropped);

        // A second drop at once: the answer to the login is in, and handled only after it (task
        // continuations, run one at a time by AsyncTask's serial executor, held meanwhile).
        CountDownLatch dropSeen = new CountDownLatch(1);
        // The blocking job occupies the serial executor, so continuations queued behind it wait
        // until the second drop has been seen.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                dropSeen.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        // The pause gives the login answer time to arrive and to queue its handling behind the
        // blocker.
        Thread.sleep(200);
        long droppedAgain = System.currentTimeMillis();
        server.dropConnections();
        // The reconnect may be made at once, when its socket connects before its continuation is added.
        waitFor(() -> state().sinceLastChange() <= System.currentTimeMillis() - droppedAgain);
        // Releasing the executor runs the held login handling after the drop; the final wait shows
        // that the app still ends up connected and logged in.
        dropSeen.countDown();
        waitFor(() -> state().get() == 2 && state().sinceLastChange() <= System.currentTimeMillis() - droppedAgain
                && SecureCallContext.getInstance().isLoggedIn());
    }

    @Test
    public void inTheBackgroundDisconnectsUnlessBillingOrACallIsUnderWay() throws Exception {
        ActivityController<MainActivity> main = startApp();
        ActivityController<BillingActivity> billing = Robolectric.buildActivity(BillingActivity.class).setup();
        // With billing open, the connection is kept even after every screen has been stopped.
        main.pause().stop();
        billing.pause().stop();
        assertTrue(BaseApplication.isAppOnBackground());
        assertEquals(2, state().get());
        // Destroying billing leaves only the main screen for the call part of the test.
        billing.destroy();

        subscribe();
        CallParty callee = party(true);
        main.restart().resume();
        ActivityController<DialViewActivity> dial = dial(() -> SecureCallContext.getInstance().makeCallRequest(callee.number));
        ((RemoteEventAcknowledgement) callee.next(4)[2]).Complete(new CallEventAcknowledgement(1));
        main.pause().stop();
        dial.pause().stop();
        assertTrue(BaseApplication.isAppOnBackground());
        assertEquals(2, state().get());

        dial.restart().resume();
        // Ending the call from its screen and then stopping that screen leaves nothing to keep the
        // connection, which falls to 0.
        dial.get().findViewById(R.id.buttonEndCall).performClick();
        dial.pause().stop();
        waitFor(() -> state().get() == 0);
        dial.destroy();
    }

    @Test
    public void connectivityEndsOnADropOrAStopAndEachDisconnectIsReportedOnce() throws Exception {
        // A concurrent queue, because the callbacks write to it while the waits below read it.
        ConcurrentLinkedQueue<String> seen = new ConcurrentLinkedQueue<>();
        CountDownLatch disconnected = new CountDownLatch(1);
        SocketContext context = new SocketContext("127.0.0.1", server.getPort());
        SocketConnectivity connectivity = new SocketConnectivity(context, new SocketConnectivity.SocketConnectivityEventHandler() {
            public void OnBegin(SocketConnectivity connectivity) {
                seen.add("begin");
                // The first connectivity is dropped before its probe's success is fully handled.
                if (seen.size() == 1) {
                    // The drop then waits, up to ten seconds, for the disconnect to be recorded,
                    // so "disconnect" follows the first "begin".
                    server.dropConnections();
                    try {
                        disconnected.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            public void OnEnd(SocketConnectivity connectivity) { seen.add("end"); }
        });
        // Bound after the connectivity's own handler, so the drop has woken the connectivity loop
        // by the time it is seen here.
        context.GetEventSource().Bind(new SocketContext.SocketContextEventHandler() {
            public void OnConnect(SocketContext context) { }
            public void OnDisconnect(SocketContext context) { seen.add("disconnect"); disconnected.countDown(); }
            public void OnRemoteEventReceive(SocketContext context, int type, int id, Object[] args, RemoteEventAcknowledgement ack) { }
        });

        connectivity.Start();
        // Four entries: the first begin, its disconnect and end, and the begin of the connectivity
        // that follows.
        waitFor(() -> seen.size() >= 4);
        // Stopping adds the second connectivity's end and its disconnect, six entries in all.
        connectivity.Stop();
        waitFor(() -> seen.size() >= 6);
        // The stop's disconnect also ends the read under way, which reports nothing more.
        Thread.sleep(300);
        // Each connectivity is closed by exactly one end, and each drop or stop reports exactly
        // one disconnect, with the stop's end coming before its disconnect.
        assertEquals(Arrays.asList("begin", "disconnect", "end", "begin", "end", "disconnect"), new ArrayList<>(seen));
    }
}
