/*
 * Drives the long-press action dialog of the contacts tab against one stored contact, Anna, and
 * checks what each row does to the database. openDialog is the shared entry point. Its first call
 * stores the contact, opens the main screen on tab 2 and finds the list. Every call then
 * long-presses row 0 and returns the dialog shown, so each step of a test reopens a fresh dialog
 * after the previous one has acted. The tests cover the favourite and block toggles in both
 * directions, survival of a rotation, and the call, share, edit and delete rows.
 */
package com.miveria;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.miveria.fragments.BlockNumberDialog;
import com.miveria.models.storage.Contact;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the contact action dialog, long-pressed in the contact list. */
public class ContactActionDialogTest extends ScreensTestCase {
    /**
     * The view inside each list row that takes the long press.
     */
    private static final int ROW = R.id.content_contact_item_container;

    /**
     * Its id is used to look the stored row up again after each toggle.
     */
    private final Contact _anna = new Contact("Anna", "1234ABCD", "from work");
    private MainActivity _main;
    private RecyclerView _list;

    private Dialog openDialog() throws Exception {
        // Set up only on the first call, so later calls reuse the same screen and list; with one
        // contact stored, row 0 is Anna.
        if (_main == null) {
            db().getContacts().add(_anna);
            _main = mainOnTab(2);
            _list = (RecyclerView) _main.findViewById(R.id.contact_list_recycler_view);
        }
        return longPress(_list, 0, ROW);
    }

    @Test
    public void favouriteAndBlockToggleBothWays() throws Exception {
        Dialog dialog = openDialog();
        // The label follows the stored state when the dialog opens: "add" first, "remove" once the
        // click below has made Anna a favourite.
        assertEquals(_main.getString(R.string.add_to_favorites), text(dialog.findViewById(R.id.fragment_contact_action_dialog_toggle_favorite_text)));
        click(dialog, R.id.fragment_contact_action_dialog_toggle_favorite_row);
        assertTrue(db().getContacts().findById(_anna.getId()).getIsFavorite());

        dialog = openDialog();
        assertEquals(_main.getString(R.string.remove_from_favorites), text(dialog.findViewById(R.id.fragment_contact_action_dialog_toggle_favorite_text)));
        click(dialog, R.id.fragment_contact_action_dialog_toggle_favorite_row);
        assertFalse(db().getContacts().findById(_anna.getId()).getIsFavorite());

        dialog = openDialog();
        assertEquals(_main.getString(R.string.block_this_number), text(dialog.findViewById(R.id.fragment_contact_action_dialog_block_text)));
        click(dialog, R.id.fragment_contact_action_dialog_block_row);
        // The block row opens a second dialog asking for a reason, and its positive button stores
        // the block with the typed text.
        Dialog reason = latestDialog();
        ((EditText) reason.findViewById(R.id.fragment_block_number_reason_edit)).setText("calls at night");
        press(reason, DialogInterface.BUTTON_POSITIVE);
        assertEquals("calls at night", db().getBlockedNumbers().findByNumber("1234ABCD").getReason());

        dialog = openDialog();
        // Reopened after blocking, the same row offers unblock, and clicking it removes the entry
        // with no reason dialog.
        assertEquals(_main.getString(R.string.unblock_this_number), text(dialog.findViewById(R.id.fragment_contact_action_dialog_block_text)));
        click(dialog, R.id.fragment_contact_action_dialog_block_row);
        assertNull(db().getBlockedNumbers().findByNumber("1234ABCD"));
    }

    @Test
    public void dialogsKeepTheirNumberThroughARotation() throws Exception {
        // Each dialog rotated while open comes back for the same contact and number.
        openDialog();
        // Recreated with the dialog open; the dialog shown afterwards must still be titled with
        // Anna's name.
        _main.recreate();
        Dialog dialog = latestDialog();
        assertEquals("Anna", text(dialog.findViewById(R.id.content_action_dialog_title_text_primary)));
        click(dialog, R.id.fragment_contact_action_dialog_block_row);
        // The reason dialog's own activity is rotated too, before any text is entered.
        latestDialog().getOwnerActivity().recreate();
        Dialog reason = latestDialog();
        ((EditText) reason.findViewById(R.id.fragment_block_number_reason_edit)).setText("calls at night");
        press(reason, DialogInterface.BUTTON_POSITIVE);
        assertEquals("calls at night", db().getBlockedNumbers().findByNumber("1234ABCD").getReason());

        // Made without a number, the reason dialog blocks nothing.
        BlockNumberDialog.newInstance().show(((MainActivity) reason.getOwnerActivity()).getSupportFragmentManager(), "block_number");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Only the entry stored through the rotated dialogs is there.
        assertEquals(1, db().getBlockedNumbers().get().size());
    }

    @Test
    public void callShareEditAndDelete() throws Exception {
        Dialog dialog = openDialog();
        // Login is waited for before the call row is clicked.
        waitForLogin();
        click(dialog, R.id.fragment_contact_action_dialog_make_call_row);
        Intent call = shadowOf(_main).getNextStartedActivity();
        assertOpens(DialViewActivity.class, call);
        assertEquals("1234ABCD", call.getStringExtra("Number"));
        // The call's history entry, written when the server answers; waited for, or it could be
        // written to the next test's database.
        waitFor(() -> db().getCallHistories().getByNumber("1234ABCD").size() == 1);

        click(openDialog(), R.id.fragment_contact_action_dialog_share_row);
        // The shared text is a securecall link carrying the name and the unformatted number as
        // query parameters.
        assertEquals("securecall://contact?name=Anna&number=1234ABCD", sharedText(shadowOf(_main).getNextStartedActivity()));

        // The edit row opens the add-contact screen, prefilled from all three stored fields.
        click(openDialog(), R.id.fragment_contact_action_dialog_edit_row);
        Intent edit = shadowOf(_main).getNextStartedActivity();
        assertOpens(AddContactActivity.class, edit);
        assertEquals("Anna", edit.getStringExtra("name"));
        assertEquals("1234ABCD", edit.getStringExtra("number"));
        assertEquals("from work", edit.getStringExtra("notes"));

        dialog = openDialog();
        assertEquals(_main.getString(R.string.delete_this_contact), text(dialog.findViewById(R.id.fragment_contact_action_dialog_delete_text)));
        click(dialog, R.id.fragment_contact_action_dialog_delete_row);
        // Delete first asks for confirmation; that dialog is found by its message text and
        // confirmed with its positive button.
        press(dialogSaying(_main.getString(R.string.do_you_want_to_remove_this_contact)), DialogInterface.BUTTON_POSITIVE);
        assertNull(db().getContacts().findById(_anna.getId()));
        // The open list follows the removal without being reopened, leaving no name views.
        assertEquals(0, texts(_list, R.id.content_contact_item_name).size());
    }
}
