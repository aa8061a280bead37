/*
 * Tests calls placed from this app to a CallParty. The connected path types the callee's number on
 * the dialpad tab, presses call and then ends the call. It checks the duration display, the
 * callee's end event and the stored outgoing call. The failure paths check that each outcome shows
 * its message and finishes the screen once the main looper is idled three seconds; without a
 * subscription, billing opens instead of the call reaching the callee.
 */
package com.miveria;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.miveria.models.CallEventAcknowledgement;
import com.miveria.models.SecureCallContext;
import com.miveria.models.storage.CallHistory;
import com.miveria.networking.RemoteEventAcknowledgement;
import com.miveria.ui.Keypad;
import com.miveria.ui.KeypadButton;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.Utils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: outgoing calls. */
public class OutgoingCallTest extends CallTestCase {

    @Test
    public void dialpadCallRingsConnectsAndEndsInHistory() throws Exception {
        ActivityController<MainActivity> main = startApp();
        // A subscription is taken before calling; the billing test leaves this out to see the
        // refusal.
        subscribe();
        CallParty callee = party(true);

        ((ViewPager) main.get().findViewById(R.id.activity_main_view_pager)).setCurrentItem(3);
        waitFor(() -> main.get().findViewById(R.id.fragment_dialpad_keypad) != null);
        Keypad keypad = main.get().findViewById(R.id.fragment_dialpad_keypad);
        for (char letter : callee.number.toCharArray()) {
            // Each character is matched to the keypad button with that letter, which then gets a
            // down touch followed by an up touch, as a finger press would deliver.
            for (int i = 0; i < keypad.getChildCount(); i++) {
                if (keypad.getChildAt(i) instanceof KeypadButton
                        && ((KeypadButton) keypad.getChildAt(i)).getKeypadLetter().equals(String.valueOf(letter))) {
                    keypad.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                    keypad.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }
        }
        // The call button press is handed to connect as the action that starts the call.
        DialViewActivity dial = connect(callee, () -> main.get().findViewById(R.id.fragment_dialpad_call_fab).performClick());
        SecureCallContext context = SecureCallContext.getInstance();
        TextView duration = dial.findViewById(R.id.textviewDialDuration);
        // The duration text is the formatted form of the context's running second count.
        assertEquals(Utils.getFormattedDurationTime(context.callDuration, dial), duration.getText().toString());

        int seconds = context.callDuration;
        dial.findViewById(R.id.buttonEndCall).performClick();
        // Ending the call sends the callee an event of type 6 naming its own call session.
        assertEquals(callee.sessionId.toString(), CallParty.field(callee.next(6), "CallSessionId"));
        assertTrue(dial.isFinishing());
        List<CallHistory> outgoing = SCDbHelper.getInstance().getCallHistories().getOutgoingCalls();
        assertEquals(1, outgoing.size());
        assertEquals(callee.number, outgoing.get(0).getNumber());
        assertEquals(3, outgoing.get(0).getState());
        // The stored duration must equal the seconds read just before the end click.
        assertEquals(seconds, outgoing.get(0).getDuration());
    }

    @Test
    public void withoutSubscriptionTheCallEndsAndBillingOpens() throws Exception {
        startApp();
        CallParty callee = party(true);
        // No subscribe() here, so the call request itself must be refused.
        DialViewActivity dial = dial(() -> SecureCallContext.getInstance().makeCallRequest(callee.number)).get();

        String needed = app.getString(R.string.subscription_needed);
        TextView fail = dial.findViewById(R.id.textviewDialFailText);
        waitFor(() -> needed.equals(fail.getText().toString()));
        assertEquals(needed, ShadowToast.getTextOfLatestToast());
        // Three seconds of main-looper time let the screen show the failure and then finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(dial.isFinishing());
        assertEquals(BillingActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The callee got no events, so the refusal came before any call reached it.
        assertTrue(callee.events.isEmpty());
    }

    @Test
    public void busyRejectedUnknownAndUnreachableCalleesShowTheirMessages() throws Exception {
        startApp();
        subscribe();
        CallParty callee = party(true);
        CallParty offline = party(false);
        // Each case holds the number to dial, the code the callee acknowledges with (or null when
        // no reply is sent), and the expected message. Codes 2 and 3 both show the busy message.
        Object[][] cases = {
                {callee.number, 2, R.string.fail_busy},
                {callee.number, 3, R.string.fail_busy},
                {"0000000F", null, R.string.fail_not_found},
                {offline.number, null, R.string.fail_unreachable}};
        for (Object[] outcome : cases) {
            ActivityController<DialViewActivity> dial = dial(() -> SecureCallContext.getInstance().makeCallRequest((String) outcome[0]));
            if (outcome[1] != null) {
                ((RemoteEventAcknowledgement) callee.next(4)[2]).Complete(new CallEventAcknowledgement((int) outcome[1]));
            }
            String expected = app.getString((int) outcome[2]);
            TextView fail = dial.get().findViewById(R.id.textviewDialFailText);
            waitFor(() -> expected.equals(fail.getText().toString()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The expected text doubles as the assertion message, so a failure names its case.
            assertTrue(expected, dial.get().isFinishing());
            dial.pause().stop().destroy();
        }
    }
}
