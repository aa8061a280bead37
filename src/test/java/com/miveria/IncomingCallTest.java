/*
 * Drives the app's incoming-call screen from the other side. A CallParty dials this app's number,
 * and the tests click the screen's buttons, then check what the caller receives, which ring sound
 * plays, and what ends up in call history and notifications. The ring helper is the common entry
 * point; it blocks until the dial request completes, so each test starts with the call screen
 * already ringing. Tests that need a live call answer first, wait for the screen's signaling
 * parameters, and only then have the caller send its offer.
 */
package com.miveria;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miveria.concurrency.Task;
import com.miveria.models.CallResponse;
import com.miveria.models.ObjectMapper;
import com.miveria.models.SecureCallContext;
import com.miveria.models.storage.BlockedNumber;
import com.miveria.models.storage.CallHistory;
import com.miveria.models.storage.Contact;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.Utils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: incoming calls. */
public class IncomingCallTest extends CallTestCase {

    /** The caller dials the app; the call screen rings. */
    private ActivityController<DialViewActivity> ring(CallParty caller) throws Exception {
        // The screen is fetched before waiting, and the dial task completes with the reply the
        // caller got for its call request.
        Task<Object[]> call = caller.dial(myNumber());
        ActivityController<DialViewActivity> dial = callScreen();
        waitFor(call::IsCompleted);
        // A result of 1 is the reply this helper requires, with the ring layout visible. The busy
        // and refused cases further down expect 2 and 3, so they dial directly instead of through
        // here.
        assertEquals(1, ObjectMapper.mapTo(call.Result()[0], CallResponse.class).getResult());
        assertEquals(View.VISIBLE, dial.get().findViewById(R.id.layout_ring).getVisibility());
        return dial;
    }

    /**
     * Shortcut to the stored call histories, used where only the entry at index 0 or the total
     * count matters.
     */
    private List<CallHistory> history() {
        return SCDbHelper.getInstance().getCallHistories().get();
    }

    @Test
    public void answeredCallConnectsUntilTheCallerHangsUp() throws Exception {
        startApp();
        CallParty caller = party(true);
        DialViewActivity dial = ring(caller).get();
        // An unknown caller is shown in the app's number format, not as the raw number.
        assertEquals(Utils.formatSecureCallNumber(caller.number), ((TextView) dial.findViewById(R.id.textviewDialNumber)).getText().toString());

        dial.findViewById(R.id.buttonAnswer).performClick();
        // Answering sends the caller an event of type 5 whose AnswerType is compared as the double
        // 1.0. A denial sends 2.0 in the deny test.
        assertEquals(1.0, CallParty.field(caller.next(5), "AnswerType"));
        assertEquals(View.VISIBLE, dial.findViewById(R.id.layout_dial).getVisibility());
        // The caller offers once the app has its peer connection for the accepted call.
        waitFor(() -> ReflectionHelpers.getField(dial, "_signalingParameters") != null);
        caller.offer();
        SecureCallContext context = SecureCallContext.getInstance();
        // At least one counted second shows the call is running and gives the later duration check
        // a nonzero baseline.
        waitFor(() -> context.callDuration >= 1);
        // A second caller meanwhile is told busy and stored as refused, with no duration.
        CallParty second = party(true);
        Task<Object[]> busy = second.dial(myNumber());
        waitFor(busy::IsCompleted);
        // Result 2 tells the second caller the line is busy, while the first call stays connected.
        assertEquals(2, ObjectMapper.mapTo(busy.Result()[0], CallResponse.class).getResult());
        // The app stores the refused call after it has answered busy.
        waitFor(() -> SCDbHelper.getInstance().getCallHistories().getIncomingCalls().size() == 1);
        // Taken while the call still runs, so the stored duration can only be equal or larger.
        int seconds = context.callDuration;

        caller.hangUp();
        waitFor(dial::isFinishing);
        List<CallHistory> incoming = SCDbHelper.getInstance().getCallHistories().getIncomingCalls();
        assertEquals(2, incoming.size());
        // The order of the two rows is not assumed. Each row is picked by its state: 2 for the
        // answered call, 4 for the refused one.
        CallHistory answered = incoming.get(0).getState() == 2 ? incoming.get(0) : incoming.get(1);
        CallHistory refused = incoming.get(0).getState() == 2 ? incoming.get(1) : incoming.get(0);
        assertEquals(caller.number, answered.getNumber());
        assertEquals(2, answered.getState());
        assertTrue(answered.getDuration() >= seconds);
        assertEquals(second.number, refused.getNumber());
        assertEquals(4, refused.getState());
        assertEquals(0, refused.getDuration());
    }

    /** The ring's SoundPool, its streams numbered apart from its samples as on a device, its stops kept. */
    @Implements(SoundPool.class)
    public static class RingShadow extends ShadowSoundPool {
        /**
         * Stream ids passed to stop, in call order, for the test to look up after the deny click.
         */
        final List<Integer> stopped = new ArrayList<>();

        @Override
        protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
            super._play(soundId, leftVolume, rightVolume, priority, loop, rate);
            return soundId + 100;
        }

        @Implementation
        protected void stop(int streamId) {
            stopped.add(streamId);
        }
    }

    @Test
    @Config(shadows = RingShadow.class)
    public void theRingPlaysAtTheRingVolumeUntilDenied() throws Exception {
        startApp();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Sets the ring stream to half its maximum, rounded down by integer division, so the
        // expected volume is neither zero nor full.
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING) / 2, 0);
        // The expected play volume is 0.8 times the ring stream's fraction. With a maximum of 7,
        // the stream is set to 3 and the volume is 0.8 × 3 / 7 ≈ 0.343.
        float volume = 0.8f * audio.getStreamVolume(AudioManager.STREAM_RING) / audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        CallParty caller = party(true);
        DialViewActivity dial = ring(caller).get();
        RingShadow ring = Shadow.extract(ReflectionHelpers.getField(dial, "_soundPool"));
        // Marks the ringtone sample loaded before the test reads its first recorded playback.
        ring.notifyResourceLoaded(R.raw.old_landline_ringing, true);
        ShadowSoundPool.Playback playing = ring.getResourcePlaybacks(R.raw.old_landline_ringing).get(0);
        assertEquals(volume, playing.leftVolume, 0.001f);
        assertEquals(volume, playing.rightVolume, 0.001f);

        dial.findViewById(R.id.buttonDeny).performClick();
        // The stop must name the stream id that play returned, which in this shadow is the sample
        // id plus 100.
        assertTrue(ring.stopped.contains(playing.soundId + 100));
    }

    @Test
    public void aClosedCallScreenStopsItsAnimationAndItsConnectionCheck() throws Exception {
        startApp();
        CallParty caller = party(true);
        ActivityController<DialViewActivity> screen = ring(caller);
        DialViewActivity dial = screen.get();
        dial.findViewById(R.id.buttonAnswer).performClick();
        waitFor(() -> ReflectionHelpers.getField(dial, "_signalingParameters") != null);
        caller.offer();
        waitFor(() -> SecureCallContext.getInstance().callDuration >= 1);
        // ICE fails: the connection check counts the seconds until it gives the call up.
        dial.onIceFailed();
        // One tick shows the check timer is running before the screen closes, so a stop after
        // closing is observable.
        waitFor(() -> ReflectionHelpers.<Integer>getField(dial, "_connectionCheckTimerTick") >= 1);

        // Runs the full teardown while both the timer and the pulse animation are active.
        screen.pause().stop().destroy();
        // Real time passes, then the main looper is idled, so any tick already under way lands
        // before the baseline is read and is not mistaken for one after teardown.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int ticks = ReflectionHelpers.getField(dial, "_connectionCheckTimerTick");
        View pulse = dial.findViewById(R.id.activity_dial_pulseview);
        // Clearing the flag means any redraw of the pulse view from here on, the sign of a running
        // animation, will be caught.
        shadowOf(pulse).clearWasInvalidated();
        // Over two seconds would give a still-scheduled timer at least two more ticks.
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Both the tick count and the pulse view must stay unchanged over the wait.
        assertEquals(ticks, (int) ReflectionHelpers.getField(dial, "_connectionCheckTimerTick"));
        assertFalse(shadowOf(pulse).wasInvalidated());
    }

    @Test
    public void deniedDeniedWithMessageAndUnansweredCalls() throws Exception {
        startApp();
        CallParty caller = party(true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // First pass: a plain deny.
        ActivityController<DialViewActivity> dial = ring(caller);
        dial.get().findViewById(R.id.buttonDeny).performClick();
        Object[] answer = caller.next(5);
        // A denial answers with AnswerType 2.0 and an empty Payload, closes the screen at once and
        // stores state 4. The refused second caller in the answered-call test gets the same state.
        assertEquals(2.0, CallParty.field(answer, "AnswerType"));
        assertEquals("", CallParty.field(answer, "Payload"));
        assertTrue(dial.get().isFinishing());
        assertEquals(4, history().get(0).getState());
        // Each pass destroys its screen, so the next ring starts a fresh activity.
        dial.pause().stop().destroy();

        // Second pass: the second reject message is committed before ringing, so the message
        // dialog lists it.
        SecureCallSettings.getInstance().setSecondRejectMessage("In a meeting until five");
        SecureCallSettings.getInstance().commit();
        dial = ring(caller);
        dial.get().findViewById(R.id.dial_view_message_button).performClick();
        ListView messages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 is the first message from resources, so clicking position 1 picks the custom
        // second message, which the caller receives as its Payload.
        assertEquals(app.getString(R.string.settings_reject_with_message_first), messages.getAdapter().getItem(0).toString());
        messages.performItemClick(null, 1, 1);
        assertEquals("In a meeting until five", CallParty.field(caller.next(5), "Payload"));
        assertTrue(dial.get().isFinishing());
        // Denied calls, plain or with a message, post no notification; only the missed call below
        // does.
        assertEquals(0, shadowOf(notifications).size());
        dial.pause().stop().destroy();

        // Unanswered until the caller hangs up: a missed call.
        dial = ring(caller);
        caller.hangUp();
        waitFor(dial.get()::isFinishing);
        // The missed call posts the only notification of this test, so index 0 is it.
        Notification missed = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.missed_call), missed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Utils.formatSecureCallNumber(caller.number), missed.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.action_recall), missed.actions[0].title.toString());
        assertEquals(CallHistory.STATE_MISSED, SCDbHelper.getInstance().getCallHistories().getMissedCalls().get(0).getState());
    }

    @Test
    public void blockedAndRuledOutCallersAreRefusedWithoutRinging() throws Exception {
        startApp();
        CallParty caller = party(true);
        SecureCallSettings settings = SecureCallSettings.getInstance();
        SCDbHelper data = SCDbHelper.getInstance();
        // The number is blocked from the start, so the first pass is refused even though everyone
        // is allowed.
        BlockedNumber blocked = new BlockedNumber(caller.number, "spam");
        data.getBlockedNumbers().add(blocked);
        // Built but not stored; the loop adds it as a contact and later as a favourite.
        Contact contact = new Contact("Caller", caller.number, "");

        // Blocked with everyone allowed; then not a contact, not a favourite, and everyone refused.
        int[] behaviours = {
                SecureCallSettings.CALL_REJECTION_BEHAVIOUR_ALLOW_EVERYONE,
                SecureCallSettings.CALL_REJECTION_BEHAVIOUR_ALLOW_CONTACTS,
                SecureCallSettings.CALL_REJECTION_BEHAVIOUR_ALLOW_FAVORITES,
                SecureCallSettings.CALL_REJECTION_BEHAVIOUR_REJECT_ALL};
        // Each pass must refuse the call for exactly one reason, and the test then removes that
        // reason so the next behaviour is what refuses. For example, after ALLOW_EVERYONE the
        // block is lifted, so under ALLOW_CONTACTS only the missing contact entry refuses the
        // call.
        for (int behaviour : behaviours) {
            settings.setCallRejectionBehaviour(behaviour);
            settings.commit();
            Task<Object[]> call = caller.dial(myNumber());
            waitFor(call::IsCompleted);
            // Result 3 means refused without ringing: no activity is started and a state-4 row is
            // stored.
            assertEquals("behaviour " + behaviour, 3, ObjectMapper.mapTo(call.Result()[0], CallResponse.class).getResult());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals(4, history().get(0).getState());
            if (behaviour == SecureCallSettings.CALL_REJECTION_BEHAVIOUR_ALLOW_EVERYONE) {
                data.getBlockedNumbers().remove(blocked.getId());
            } else if (behaviour == SecureCallSettings.CALL_REJECTION_BEHAVIOUR_ALLOW_CONTACTS) {
                data.getContacts().add(contact);
            } else if (behaviour == SecureCallSettings.CALL_REJECTION_BEHAVIOUR_ALLOW_FAVORITES) {
                // With the contact now a favourite, REJECT_ALL is the only reason left for the
                // last pass.
                data.getContacts().addFavorite(contact.getId());
            }
        }
        // One stored row per pass.
        assertEquals(4, history().size());

        // A favourite rings when only favourites are allowed, shown by name.
        settings.setCallRejectionBehaviour(SecureCallSettings.CALL_REJECTION_BEHAVIOUR_ALLOW_FAVORITES);
        settings.commit();
        // A favourite is shown by its contact name rather than a formatted number.
        assertEquals("Caller", ((TextView) ring(caller).get().findViewById(R.id.textviewDialNumber)).getText().toString());
    }
}
