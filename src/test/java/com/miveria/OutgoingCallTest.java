package com.miveria;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.miveria.models.CallAnswerRequest;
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

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: outgoing calls. */
public class OutgoingCallTest extends CallTestCase {

    @Test
    public void dialpadCallRingsConnectsAndEndsInHistory() throws Exception {
        ActivityController<MainActivity> main = startApp();
        subscribe();
        CallParty callee = party(true);

        ((ViewPager) main.get().findViewById(R.id.activity_main_view_pager)).setCurrentItem(3);
        waitFor(() -> main.get().findViewById(R.id.fragment_dialpad_keypad) != null);
        Keypad keypad = main.get().findViewById(R.id.fragment_dialpad_keypad);
        for (char letter : callee.number.toCharArray()) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                if (keypad.getChildAt(i) instanceof KeypadButton
                        && ((KeypadButton) keypad.getChildAt(i)).getKeypadLetter().equals(String.valueOf(letter))) {
                    keypad.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                    keypad.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }
        }
        main.get().findViewById(R.id.fragment_dialpad_call_fab).performClick();
        DialViewActivity dial = callScreen().get();

        // The callee rings: the caller waits for the answer.
        Object[] ring = callee.next(4);
        callee.sessionId = UUID.fromString((String) CallParty.field(ring, "CallSessionId"));
        assertEquals(myNumber(), CallParty.field(ring, "CallerNumber"));
        ((RemoteEventAcknowledgement) ring[2]).Complete(new CallEventAcknowledgement(1));
        TextView duration = dial.findViewById(R.id.textviewDialDuration);
        waitFor(() -> duration.getText().toString().equals(dial.getString(R.string.waiting_for_response)));

        // Accepted: offer, answer and candidates go both ways until ICE connects; the clock runs.
        callee.call(6, new CallAnswerRequest(1, callee.sessionId, ""));
        SecureCallContext context = SecureCallContext.getInstance();
        waitFor(() -> context.callDuration >= 1);
        assertEquals(Utils.getFormattedDurationTime(context.callDuration, dial), duration.getText().toString());

        int seconds = context.callDuration;
        dial.findViewById(R.id.buttonEndCall).performClick();
        assertEquals(callee.sessionId.toString(), CallParty.field(callee.next(6), "CallSessionId"));
        assertTrue(dial.isFinishing());
        List<CallHistory> outgoing = SCDbHelper.getInstance().getCallHistories().getOutgoingCalls();
        assertEquals(1, outgoing.size());
        assertEquals(callee.number, outgoing.get(0).getNumber());
        assertEquals(3, outgoing.get(0).getState());
        assertEquals(seconds, outgoing.get(0).getDuration());
    }
}
