package com.miveria;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.miveria.concurrency.Task;
import com.miveria.models.CallAnswerRequest;
import com.miveria.models.CallEventAcknowledgement;
import com.miveria.models.SecureCallContext;
import com.miveria.models.Subscription;
import com.miveria.models.Transaction;
import com.miveria.networking.RemoteEventAcknowledgement;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls between the app (after the intro, logged in through the main screen) and CallParty
 * clients on the stand-in server.
 */
public abstract class CallTestCase extends AppTestCase {
    protected Application app;
    protected final List<CallParty> parties = new ArrayList<>();
    private final List<ActivityController<DialViewActivity>> _screens = new ArrayList<>();

    @Before
    public void allowCalls() {
        app = RuntimeEnvironment.getApplication();
        // Without the microphone permission the app cannot take part in a call.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The earpiece is there only with telephony; with it, audio can be routed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /** Call screens left open would keep their clocks and stats running into the next test. */
    @After
    public void closeCalls() {
        for (ActivityController<DialViewActivity> screen : _screens) {
            // Screens a test already destroyed are left as they are.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (CallParty party : parties) {
            party.close();
        }
    }

    protected CallParty party(boolean login) throws Exception {
        CallParty party = new CallParty(login);
        // Kept so closeCalls closes its connection and peer after the test.
        parties.add(party);
        return party;
    }

    /** The main screen after the intro; resuming it connects, registers and logs in. */
    protected ActivityController<MainActivity> startApp() throws Exception {
        // The main screen connects only once the intro is finished.
        SecureCallSettings.getInstance().setIsIntroFinished(true);
        SecureCallSettings.getInstance().commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(SecureCallContext.getInstance()::isLoggedIn);
        return main;
    }

    /**
     * A paid purchase reported to the server: the request SecureCallContext.sendSubscription
     * makes, waited for.
     */
    protected void subscribe() throws Exception {
        ArrayList<Subscription> subscriptions = new ArrayList<>();
        subscriptions.add(new Subscription("one_month", UUID.randomUUID().toString(), System.currentTimeMillis()));
        Task<Object[]> task = SecureCallContext.getInstance().getClientConnection().SendAsync(10, new Transaction(subscriptions));
        waitFor(task::IsCompleted);
    }

    protected Intent nextStarted() throws Exception {
        final Intent[] started = new Intent[1];
        // The array lets the lambda hand back the intent; the assignment happens inside the
        // condition.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The call screen the app started. */
    protected ActivityController<DialViewActivity> callScreen() throws Exception {
        ActivityController<DialViewActivity> screen = Robolectric.buildActivity(DialViewActivity.class, nextStarted()).setup();
        _screens.add(screen);
        return screen;
    }

    /**
     * Dials and opens the call screen it starts before the server answers (its answers are held
     * meanwhile), as on a device, where the screen is up before the network answers.
     */
    protected ActivityController<DialViewActivity> dial(Runnable dialing) throws Exception {
        // The server holds its answers until this latch is counted down.
        final CountDownLatch screenUp = server.holdAnswers();
        try {
            dialing.run();
            return callScreen();
        } finally {
            // Released even if dialing or the screen fails, or the server would keep holding
            // answers.
            screenUp.countDown();
        }
    }

    protected String myNumber() {
        return SecureCallSettings.getInstance().getLocalSecureCallNumber();
    }

    /**
     * Dials the callee, who rings (the caller waits for the answer) and accepts: offer, answer and
     * candidates go both ways until ICE connects and the call's clock runs.
     */
    protected DialViewActivity connect(CallParty callee, Runnable dialing) throws Exception {
        DialViewActivity dial = dial(dialing).get();
        // Event 4 is the ring; its acknowledgement is left to the test.
        Object[] ring = callee.next(4);
        callee.sessionId = UUID.fromString((String) CallParty.field(ring, "CallSessionId"));
        assertEquals(myNumber(), CallParty.field(ring, "CallerNumber"));
        ((RemoteEventAcknowledgement) ring[2]).Complete(new CallEventAcknowledgement(1));
        TextView duration = dial.findViewById(R.id.textviewDialDuration);
        waitFor(() -> duration.getText().toString().equals(dial.getString(R.string.waiting_for_response)));

        // Method 6 answers the call; its first argument is 1, as in the ring's acknowledgement.
        callee.call(6, new CallAnswerRequest(1, callee.sessionId, ""));
        // A duration of at least one means the call's clock has ticked, so ICE has connected.
        waitFor(() -> SecureCallContext.getInstance().callDuration >= 1);
        return dial;
    }
}
