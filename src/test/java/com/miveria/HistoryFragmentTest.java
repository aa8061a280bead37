/*
 * Tests the recent calls tab with four stored calls one hour apart and one contact, Anna, whose
 * number matches the outgoing call. openRecent stores them out of order and opens the main screen
 * on tab 1. The first test checks newest-first ordering, the filter menu and the tap to details.
 * The second test checks the long-press actions, where each delete moves the next call up to row 0
 * for the following step.
 */
package com.miveria;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.miveria.models.storage.CallHistory;
import com.miveria.models.storage.Contact;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the recent calls tab, its filter menu, tap and long press. */
public class HistoryFragmentTest extends ScreensTestCase {
    private static final int NAME = R.id.content_recent_item_name;
    private static final int ROW = R.id.content_recent_item_container;

    /**
     * Taken once per test instance, so all four call times are relative to one moment.
     */
    private final long _now = System.currentTimeMillis();
    private final CallHistory _incoming = call(1, "BBBB2222", CallHistory.STATE_INCOMING_SUCCESS);
    private final CallHistory _outgoing = call(2, "1234ABCD", CallHistory.STATE_OUTGOING_SUCCESS);
    private final CallHistory _missed = call(3, "AAAA1111", CallHistory.STATE_MISSED);
    private final CallHistory _failed = call(4, "CCCC3333", CallHistory.STATE_OUTGOING_FAILED);
    private MainActivity _main;
    private RecyclerView _list;

    private CallHistory call(int hoursAgo, String number, int state) {
        // Example: hoursAgo 3 gives a date 10,800,000 ms before _now. The last constructor
        // argument is 0 for every call.
        return new CallHistory(new Date(_now - hoursAgo * 3600000L), number, state, 0);
    }

    private void openRecent() throws Exception {
        db().getContacts().add(new Contact("Anna", "1234ABCD", ""));
        // Stored out of time order, so the list order has to come from the dates.
        for (CallHistory history : Arrays.asList(_missed, _incoming, _failed, _outgoing)) {
            db().getCallHistories().add(history);
        }
        _main = mainOnTab(1);
        _list = (RecyclerView) _main.findViewById(R.id.fragment_history_recycler_view);
    }

    @Test
    public void newestFirstFilteredFromTheMenuAndTapOpensDetails() throws Exception {
        openRecent();
        // Newest first: incoming at 1 h, outgoing at 2 h (shown as Anna because the number is
        // stored), missed at 3 h, failed at 4 h; unknown numbers are shown in groups of four.
        assertEquals(Arrays.asList("BBBB 2222", "Anna", "AAAA 1111", "CCCC 3333"), texts(_list, NAME));
        shadowOf(_main).clickMenuItem(R.id.history_filter_missed);
        assertEquals(Collections.singletonList("AAAA 1111"), texts(_list, NAME));
        shadowOf(_main).clickMenuItem(R.id.history_filter_outgoing);
        // The outgoing filter also includes the failed outgoing call.
        assertEquals(Arrays.asList("Anna", "CCCC 3333"), texts(_list, NAME));
        shadowOf(_main).clickMenuItem(R.id.history_filter_incoming);
        assertEquals(Collections.singletonList("BBBB 2222"), texts(_list, NAME));
        shadowOf(_main).clickMenuItem(R.id.history_filter_all);
        assertEquals(4, texts(_list, NAME).size());

        _list.getChildAt(0).findViewById(ROW).performClick();
        Intent details = shadowOf(_main).getNextStartedActivity();
        assertOpens(HistoryDetailsActivity.class, details);
        // The details screen is built from the started intent, to check it names the tapped call.
        HistoryDetailsActivity screen = Robolectric.buildActivity(HistoryDetailsActivity.class, details).setup().get();
        assertEquals("BBBB 2222", text(screen.findViewById(R.id.history_details_name)));
    }

    @Test
    public void longPressActions() throws Exception {
        openRecent();
        // Rotated while open, the dialog comes back for the same call.
        longPress(_list, 0, ROW);
        // Recreated with the dialog open; the dialog shown afterwards belongs to the new activity.
        _main.recreate();
        Dialog dialog = latestDialog();
        assertEquals("BBBB 2222", text(dialog.findViewById(R.id.content_action_dialog_title_text_primary)));
        click(dialog, R.id.history_fragment_add_person);
        // The old _main and _list belong to the destroyed activity, so both are read again from
        // the dialog's owner.
        _main = (MainActivity) dialog.getOwnerActivity();
        _list = (RecyclerView) _main.findViewById(R.id.fragment_history_recycler_view);
        Intent add = shadowOf(_main).getNextStartedActivity();
        assertOpens(AddContactActivity.class, add);
        // The number is passed on unformatted.
        assertEquals("BBBB2222", add.getStringExtra("number"));

        click(longPress(_list, 0, ROW), R.id.fragment_recent_action_dialog_block_row);
        // The block row asks for a reason; confirming without typing one still blocks.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(db().getBlockedNumbers().findByNumber("BBBB2222"));
        dialog = longPress(_list, 0, ROW);
        assertEquals(_main.getString(R.string.unblock_this_number), text(dialog.findViewById(R.id.fragment_recent_action_dialog_block_text)));
        // Unblocking takes effect on the click, with no dialog.
        click(dialog, R.id.fragment_recent_action_dialog_block_row);
        assertNull(db().getBlockedNumbers().findByNumber("BBBB2222"));

        click(longPress(_list, 0, ROW), R.id.fragment_recent_action_dialog_delete_row);
        press(dialogSaying(_main.getString(R.string.do_you_want_to_remove_this_history)), DialogInterface.BUTTON_POSITIVE);
        // With the incoming call gone, row 0 is now Anna's outgoing call.
        assertNull(db().getCallHistories().findById(_incoming.getId()));

        // A known number gets the contact dialog, whose delete removes the call, not the contact.
        dialog = longPress(_list, 0, ROW);
        assertEquals("Anna", text(dialog.findViewById(R.id.content_action_dialog_title_text_primary)));
        click(dialog, R.id.fragment_contact_action_dialog_delete_row);
        press(dialogSaying(_main.getString(R.string.do_you_want_to_remove_this_history)), DialogInterface.BUTTON_POSITIVE);
        assertNull(db().getCallHistories().findById(_outgoing.getId()));
        assertNotNull(db().getContacts().findByNumber("1234ABCD"));

        // Calling back last: the call adds its own history entry when the server answers.
        waitForLogin();
        // After the two deletes, row 0 is the missed call from AAAA1111; calling back adds a
        // second entry for that number.
        click(longPress(_list, 0, ROW), R.id.fragment_recent_action_dialog_make_call_row);
        Intent call = shadowOf(_main).getNextStartedActivity();
        assertOpens(DialViewActivity.class, call);
        assertEquals("AAAA1111", call.getStringExtra("Number"));
        // Its history entry waited for, or it could be written to the next test's database.
        waitFor(() -> db().getCallHistories().getByNumber("AAAA1111").size() == 2);
    }
}
