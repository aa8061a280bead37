/*
 * Checks the blocked numbers screen and the settings subtitle against the database reached through
 * db(). Numbers are stored raw and shown split into groups of four, ordered by number whatever the
 * insertion order. Selection mode is entered from the toolbar: it shows the row checkboxes and
 * swaps the select item for unblock. Unblocking asks first, deletes only the checked rows, and
 * returns the screen to its default mode.
 */
package com.miveria;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;

import com.miveria.models.storage.BlockedNumber;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the blocked numbers screen unblocks the selected numbers after asking; settings count them. */
public class BlockedNumbersTest extends ScreensTestCase {

    @Test
    public void unblockSelectedAfterConfirmationAndSettingsCountThem() throws Exception {
        db().getBlockedNumbers().add(new BlockedNumber("BBBB2222", ""));
        db().getBlockedNumbers().add(new BlockedNumber("AAAA1111", "spam"));
        BlockedNumberActivity screen = Robolectric.buildActivity(BlockedNumberActivity.class).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.blocked_numbers_recycler_view);
        // BBBB2222 was inserted first, yet AAAA 1111 is listed first, so the rows are ordered by
        // number, not by insertion.
        assertEquals(Arrays.asList("AAAA 1111", "BBBB 2222"), texts(list, R.id.blocked_number));
        // Reasons follow their rows, so the empty reason of BBBB2222 comes second.
        assertEquals(Arrays.asList("spam", ""), texts(list, R.id.block_reason));
        // Outside selection mode the row checkboxes are hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.checkbox).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.action_select);
        texts(list, R.id.blocked_number);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.checkbox).getVisibility());
        assertMenu(screen, false);
        // Checks only the first row, AAAA 1111, which the confirmation message then names.
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        shadowOf(screen).clickMenuItem(R.id.action_unblock);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // With one number checked the question names that number, formatted, followed by " ?";
        // with several it is a fixed string, as the second test shows.
        assertEquals(screen.getString(R.string.do_you_want_to_unblock) + "\nAAAA 1111 ?", shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        // Only the checked number leaves the database; the list shrinks to the remaining row and
        // drops out of selection mode.
        assertNull(db().getBlockedNumbers().findByNumber("AAAA1111"));
        assertNotNull(db().getBlockedNumbers().findByNumber("BBBB2222"));
        assertEquals(Collections.singletonList("BBBB 2222"), texts(list, R.id.blocked_number));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.checkbox).getVisibility());
        assertMenu(screen, true);

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        View subtitle = settings.get().findViewById(R.id.settings_item_blocked_numbers_subtitle);
        // A single blocked number has a sentence of its own; two or more use another string
        // followed by the count.
        assertEquals(screen.getString(R.string.there_is_one_blocked_number), text(subtitle));
        db().getBlockedNumbers().add(new BlockedNumber("AAAA1111", ""));
        // The full lifecycle round trip is what makes the settings screen show the count again
        // after a row was added behind it.
        settings.pause().stop().restart().start().resume();
        // Two rows now, so the plural string has the count 2 appended.
        assertEquals(screen.getString(R.string.there_are_blocked_numbers) + 2, text(subtitle));
    }

    @Test
    public void selectionLastsThroughScrolling() throws Exception {
        // Sixteen numbers, AAAA0000 to AAAA000F, the suffix being i in four hex digits; reaching
        // the last one needs a scroll to position 15.
        for (int i = 0; i < 16; i++) {
            db().getBlockedNumbers().add(new BlockedNumber(String.format("AAAA%04X", i), ""));
        }
        BlockedNumberActivity screen = Robolectric.buildActivity(BlockedNumberActivity.class).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.blocked_numbers_recycler_view);
        shadowOf(screen).clickMenuItem(R.id.action_select);
        texts(list, R.id.blocked_number);
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        list.scrollToPosition(15);
        // After scrolling, child indexes no longer match adapter positions, so the last row is
        // found by its text among the children laid out.
        int last = texts(list, R.id.blocked_number).indexOf("AAAA 000F");
        list.getChildAt(last).findViewById(R.id.checkbox).performClick();
        list.scrollToPosition(0);
        assertEquals("AAAA 0000", texts(list, R.id.blocked_number).get(0));
        // Back at the top, the first row's check has survived the recycling of its view, while its
        // neighbour stays unchecked.
        assertEquals(true, ((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        assertEquals(false, ((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox)).isChecked());

        shadowOf(screen).clickMenuItem(R.id.action_unblock);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Two checked numbers give the fixed plural question instead of a list of numbers.
        assertEquals(screen.getString(R.string.do_you_want_to_unblock_numbers), shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertNull(db().getBlockedNumbers().findByNumber("AAAA0000"));
        assertNull(db().getBlockedNumbers().findByNumber("AAAA000F"));
        // Sixteen rows minus the two checked ones leaves fourteen.
        assertEquals(14, db().getBlockedNumbers().get().size());
    }

    /** The toolbar offers select by default, unblock in selection mode. */
    private static void assertMenu(BlockedNumberActivity screen, boolean isDefault) throws Exception {
        // An always-true wait idles the main looper once, so work posted by the mode change runs
        // before the menu items are read.
        waitFor(() -> true);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(isDefault, toolbar.getMenu().findItem(R.id.action_select).isVisible());
        assertEquals(!isDefault, toolbar.getMenu().findItem(R.id.action_unblock).isVisible());
    }
}
