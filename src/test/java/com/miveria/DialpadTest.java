/*
 * Checks the dialpad tab of the main screen. One test installs the ReleasedTones shadow, whose
 * release records the real ToneGenerator in a static list. It opens the dialpad, takes the
 * keypad's generator by reflection and leaves the tab, then finds that generator among the
 * released ones. The other test types numbers on the keypad and follows the number text, the
 * matched-contact line and the call, delete and add buttons.
 */
package com.miveria;

import android.content.Intent;
import android.media.ToneGenerator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.miveria.models.storage.Contact;
import com.miveria.ui.Keypad;
import com.miveria.utilities.SCDbHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialpadTest extends AppTestCase {

    /** A ToneGenerator whose release is kept. */
    @Implements(ToneGenerator.class)
    public static class ReleasedTones extends ShadowToneGenerator {
        /**
         * Static and never cleared here, so a test looks for its own instance with contains.
         */
        static final List<ToneGenerator> released = new ArrayList<>();
        @RealObject
        private ToneGenerator _tones;

        /**
         * Replaces the real release, adding the shadowed object to the list.
         */
        @Implementation
        protected void release() {
            released.add(_tones);
        }
    }

    @Test
    @Config(shadows = ReleasedTones.class)
    public void aKeypadLeftByTheUserReleasesItsToneGenerator() {
        MainActivity main = Screens.openMain(3);
        Keypad keypad = (Keypad) Screens.shown(main).getView().findViewById(R.id.fragment_dialpad_keypad);
        // A private field read by reflection; the name must match the keypad's field.
        ToneGenerator tones = ReflectionHelpers.getField(keypad, "_toneGenerator");
        ((ViewPager) main.findViewById(R.id.activity_main_view_pager)).setCurrentItem(0, false);
        // Settled after the pager moves to tab 0 without animation, leaving the dialpad.
        Screens.settle();
        assertTrue(ReleasedTones.released.contains(tones));
    }

    @Test
    public void aFullNumberShowsItsContactAndEnablesCallingDeleteAndAddFollow() {
        SCDbHelper.getInstance().getContacts().add(new Contact("Alice", "1234ABCD", ""));
        MainActivity main = Screens.openMain(3);
        View root = Screens.shown(main).getView();
        Keypad keypad = (Keypad) root.findViewById(R.id.fragment_dialpad_keypad);
        TextView number = (TextView) root.findViewById(R.id.dialpadTextView);
        TextView contact = (TextView) root.findViewById(R.id.fragment_dialpad_contact_info_text);
        View call = root.findViewById(R.id.fragment_dialpad_call_fab);
        View delete = root.findViewById(R.id.button_delete);
        View add = root.findViewById(R.id.button_add);

        // Seven characters, shown as "1234 ABC", are too short to call or to match a contact.
        Screens.press(keypad, "1234ABC");
        assertEquals("1234 ABC", number.getText().toString());
        assertFalse(call.isEnabled());
        assertFalse(contact.isShown());

        // The eighth character completes 1234ABCD, which enables the call button and shows the
        // stored contact's name.
        Screens.press(keypad, "DE");
        assertEquals("1234 ABCD", number.getText().toString());
        assertTrue(call.isEnabled());
        assertTrue(contact.isShown());
        assertEquals("Alice", contact.getText().toString());

        // One delete takes the number back under eight characters and hides the match again.
        delete.performClick();
        assertEquals("1234 ABC", number.getText().toString());
        assertFalse(call.isEnabled());
        assertFalse(contact.isShown());
        // A long press clears the whole number, and an empty number hides the delete button.
        delete.performLongClick();
        assertEquals("", number.getText().toString());
        assertEquals(View.INVISIBLE, delete.getVisibility());

        // A full number with no stored contact shows the unregistered label and the add button,
        // which passes the number on unformatted.
        Screens.press(keypad, "0000000F");
        assertEquals(main.getString(R.string.unregistered_number), contact.getText().toString());
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AddContactActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0000000F", next.getStringExtra("number"));
    }
}
