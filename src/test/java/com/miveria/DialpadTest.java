package com.miveria;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.miveria.models.storage.Contact;
import com.miveria.ui.Keypad;
import com.miveria.utilities.SCDbHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialpadTest extends AppTestCase {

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

        Screens.press(keypad, "1234ABC");
        assertEquals("1234 ABC", number.getText().toString());
        assertFalse(call.isEnabled());
        assertFalse(contact.isShown());

        Screens.press(keypad, "DE");
        assertEquals("1234 ABCD", number.getText().toString());
        assertTrue(call.isEnabled());
        assertTrue(contact.isShown());
        assertEquals("Alice", contact.getText().toString());

        delete.performClick();
        assertEquals("1234 ABC", number.getText().toString());
        assertFalse(call.isEnabled());
        assertFalse(contact.isShown());
        delete.performLongClick();
        assertEquals("", number.getText().toString());
        assertEquals(View.INVISIBLE, delete.getVisibility());

        Screens.press(keypad, "0000000F");
        assertEquals(main.getString(R.string.unregistered_number), contact.getText().toString());
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AddContactActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0000000F", next.getStringExtra("number"));
    }
}
