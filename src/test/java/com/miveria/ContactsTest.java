/*
 * Exercises contact entry and the contacts list against the database helper's contact store. The
 * add-contact screen is driven through its keypad and its toolbar save action, and assertRefused
 * checks each rejection dialog and that nothing was stored. A securecall link is resolved through
 * the package manager and shown to update an existing contact by number. The list test stores two
 * contacts and a block, opens the main screen on tab 2, and checks ordering, the blocked mark,
 * sharing the local number, search, tap and long press, reading rows through names and
 * avatarColor.
 */
package com.miveria;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.miveria.fragments.ContactActionDialog;
import com.miveria.models.SecureCallContext;
import com.miveria.models.storage.BlockedNumber;
import com.miveria.models.storage.Contact;
import com.miveria.ui.AvatarView;
import com.miveria.ui.Keypad;
import com.miveria.utilities.ContactRepository;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTestCase {

    /**
     * Read after each save to see what the screen stored.
     */
    private final ContactRepository _contacts = SCDbHelper.getInstance().getContacts();

    @Test
    public void keypadEntryRefusesEmptyAndShortNumbersThenStoresTheNewContact() {
        // An empty number extra starts the form with no number.
        AddContactActivity screen = Robolectric.buildActivity(AddContactActivity.class,
                new Intent().putExtra("number", "")).setup().get();
        EditText number = (EditText) screen.findViewById(R.id.edit_contact_number_edit);
        Keypad keypad = (Keypad) screen.findViewById(R.id.fragment_dialpad_keypad);
        ((EditText) screen.findViewById(R.id.edit_contact_name_edit)).setText("Carol");

        // Focus on the number field brings up the in-app keypad, which the rest of the test types
        // with.
        number.requestFocus();
        assertTrue(keypad.isShown());
        save(screen);
        // First refusal: no number at all.
        assertRefused(screen, R.string.unnumbered_contact_fail);

        // Five characters fall short of a full number, which is a different refusal from the empty
        // case.
        Screens.press(keypad, "12CD5");
        save(screen);
        assertRefused(screen, R.string.missing_number_contact_fail);

        Screens.press(keypad, "678");
        // Trace: 12CD5 plus 678 gives 12CD5678; the delete key drops the 8 and the 9 is appended,
        // giving 12CD5679.
        keypad.getChildAt(keypad.getChildCount() - 1).performClick(); // the keypad's delete key
        Screens.press(keypad, "9");
        // Shown in groups of four, but stored below without the space.
        assertEquals("12CD 5679", number.getText().toString());
        save(screen);
        assertTrue(screen.isFinishing());
        assertEquals("Carol", _contacts.findByNumber("12CD5679").getName());
    }

    @Test
    public void aSecureCallLinkToAKnownNumberUpdatesThatContact() {
        Contact known = new Contact("Dave", "89ABCDEF", "");
        _contacts.add(known);
        // The link's name differs from the stored one, while its number matches.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("securecall://contact?name=David&number=89ABCDEF"));
        // Checks that the manifest routes such a link to the add-contact screen, before the screen
        // is built with the link directly.
        assertEquals(AddContactActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        AddContactActivity screen = Robolectric.buildActivity(AddContactActivity.class,
                link.setClass(RuntimeEnvironment.getApplication(), AddContactActivity.class)).setup().get();
        assertEquals("David", ((EditText) screen.findViewById(R.id.edit_contact_name_edit)).getText().toString());
        // The number is shown formatted in groups of four, as keypad input is.
        assertEquals("89AB CDEF", ((EditText) screen.findViewById(R.id.edit_contact_number_edit)).getText().toString());
        save(screen);

        List<Contact> all = _contacts.get();
        // Saving a link for a number already stored updates that row: still one contact, with the
        // same id and the new name.
        assertEquals(1, all.size());
        assertEquals(known.getId(), all.get(0).getId());
        assertEquals("David", all.get(0).getName());
    }

    @Test
    public void contactListSearchesMarksBlockedSharesMyNumberAndOpensDetailsOrActions() throws Exception {
        _contacts.add(new Contact("Bob", "2222BBBB", ""));
        _contacts.add(new Contact("Alice", "1111AAAA", ""));
        // Bob's number is blocked, so his row carries the blocked label after his name.
        SCDbHelper.getInstance().getBlockedNumbers().add(new BlockedNumber("2222BBBB", "spam"));
        MainActivity main = Screens.openMain(2);
        waitFor(() -> SecureCallContext.getInstance().isLoggedIn());
        Screens.settle();
        View root = Screens.shown(main).getView();
        RecyclerView list = (RecyclerView) root.findViewById(R.id.contact_list_recycler_view);

        // Alice is listed first though added second, so here the rows are ordered by name, not by
        // insertion.
        assertEquals(Arrays.asList("Alice", "Bob " + main.getString(R.string.blocked)), names(list));
        // The two rows get different avatar fill colours.
        assertNotEquals(avatarColor(list, 0), avatarColor(list, 1));

        String myNumber = SecureCallSettings.getInstance().getLocalSecureCallNumber();
        assertEquals(Utils.formatSecureCallNumber(myNumber), ((TextView) root.findViewById(R.id.textViewMyNumber)).getText().toString());
        root.findViewById(R.id.share_number_layout).performClick();
        // The started intent wraps the share in EXTRA_INTENT, as a chooser does; the shared link
        // carries only the number, with no name.
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("securecall://contact?number=" + myNumber, shared.getStringExtra(Intent.EXTRA_TEXT));

        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // Part of a name in lowercase matches.
        search.setQuery("ali", false);
        Screens.settle();
        assertEquals(Arrays.asList("Alice"), names(list));
        // A number query with the display space and a lowercase letter still finds Bob.
        search.setQuery("2222 b", false);
        Screens.settle();
        assertEquals(Arrays.asList("Bob " + main.getString(R.string.blocked)), names(list));

        Contact bob = _contacts.findByNumber("2222BBBB");
        list.getChildAt(0).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
        // A tap opens contact details, with the id passed as a string extra.
        assertEquals(bob.getId().toString(), details.getStringExtra("contactId"));

        list.getChildAt(0).performLongClick();
        Screens.settle();
        // A long press shows the contact action dialog under that fragment tag.
        ContactActionDialog actions = (ContactActionDialog) main.getSupportFragmentManager().findFragmentByTag("contactActionDialog");
        assertTrue(actions.getDialog().isShowing());
    }

    /**
     * Saves by running the toolbar menu's add action.
     */
    private static void save(AddContactActivity screen) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
    }

    /**
     * Called right after a refused save. The latest dialog must show the given message; its
     * positive button closes it, and the screen stays open with no contact stored.
     */
    private void assertRefused(AddContactActivity screen, int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());
        assertTrue(_contacts.get().isEmpty());
    }

    /**
     * Reads only the rows currently laid out as children, in display order.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.content_contact_item_name)).getText().toString());
        }
        return names;
    }

    private static int avatarColor(RecyclerView list, int row) {
        return ((AvatarView) list.getChildAt(row).findViewById(R.id.content_contact_item_avatar)).getFillColor();
    }
}
