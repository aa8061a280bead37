/*
 * Lets the user enter a contact's name, number and notes and saves them to the contacts store held
 * by SCDbHelper, either as a new record or as an update to one whose number already matches.
 * onCreate fills the fields from a securecall link's query or from intent extras, looks up an
 * existing contact by that number, and wires an on-screen keypad that appears only while the
 * number field has focus. Keypad presses edit _unformattedSecureCallNumber, and each change
 * rewrites the number field with its formatted form. The add menu action reads the fields back,
 * checks the number and finishes the activity once the contact is stored.
 */
package com.miveria;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.miveria.models.storage.Contact;
import com.miveria.ui.Keypad;
import com.miveria.ui.KeypadButton;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.SecureCallNumberFormattingTextWatcher;
import com.miveria.utilities.StringHelper;
import com.miveria.utilities.Utils;

import java.util.UUID;

/**
 * An activity to add a contact manually.
 * We'll re-use the dialer keypad from the dialer fragment.
 *
 */
public class AddContactActivity extends AppCompatActivity {
    // Intent URI scheme constants.
    private static final String SECURE_CALL_URI_SCHEME = "securecall";

    private EditText _nameEdit;
    private EditText _numberEdit;
    private EditText _notesEdit;

    // The number, unformatted.
    private String _unformattedSecureCallNumber = "";

    /**
     * _keypad receives the presses, while _keypadContainer is the view whose visibility is toggled
     * to show or hide it.
     */
    private Keypad _keypad;
    private View _keypadContainer;

    /**
     * Set in onCreate when a stored contact already has the incoming number; while set, saving
     * updates that contact instead of adding a new one.
     */
    private UUID _contactId = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Load the menu options for the add item menu.
        getMenuInflater().inflate(R.menu.add_contact_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clearing before inflating keeps exactly one copy of the menu items, however often the menu
     * is prepared after onCreateOptionsMenu has already inflated them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Clear the menu.
        menu.clear();

        // Load the menu options for the add item menu.
        inflater.inflate(R.menu.add_contact_menu, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_add) {
            // Gather the data from the fields.
            String name = _nameEdit.getText().toString();
            String notes = _notesEdit.getText().toString();
            String formattedNumber = _numberEdit.getText().toString();
            // The number is checked and stored in unformatted form, recovered from the text the
            // field displays rather than from _unformattedSecureCallNumber.
            final String number = Utils.unformatFormattedSecureCallNumber(formattedNumber);

            if (number.isEmpty() || number == null) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.add_contact)
                        .setMessage(R.string.unnumbered_contact_fail)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else if (number.length() < 8) {
                // Numbers shorter than 8 characters are rejected; because commitNumber stops
                // accepting input at 8, a number typed on the keypad must be exactly 8 characters
                // long to be saved.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.add_contact)
                        .setMessage(R.string.missing_number_contact_fail)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                Contact existingContact = null;

                // We were passed an ID?
                if (_contactId != null) {
                    // When this lookup returns null, the save below falls back to adding a new
                    // contact.
                    existingContact = SCDbHelper.getInstance().getContacts().findById(_contactId);
                }

                // Do we have an existing contact?
                if (existingContact == null) {
                    Contact contact = new Contact(name.trim(), number.trim(), notes.trim());
                    SCDbHelper.getInstance().getContacts().add(contact);
                } else {
                    // Update the existing contact.
                    Contact contact = new Contact(
                            existingContact.getId(),
                            name.trim(),
                            number.trim(),
                            existingContact.getIsFavorite(),
                            0,
                            notes.trim());
                    // The replacement keeps the stored ID and favorite flag, while name, number
                    // and notes are taken from the trimmed field values.
                    SCDbHelper.getInstance().getContacts().update(contact);
                }

                // Okay, we can now bail the activity.
                finish();
            }
        }

        // Every menu item, whether or not it was handled above, ends in the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the view itself.
        setContentView(R.layout.activity_add_contact);

        // The incoming intent.
        Intent intent = getIntent();

        // Intent-related stuff.
        // Did we come from a securecall link?
        String name = null;
        String notes;

        // A securecall link carries the name and number as query parameters, and any other intent
        // supplies them as extras; notes are always read from the extras.
        if (StringHelper.isEqual(intent.getScheme(), SECURE_CALL_URI_SCHEME) && intent.getData() != null) {
            name = intent.getData().getQueryParameter("name");
            _unformattedSecureCallNumber = intent.getData().getQueryParameter("number");
        } else {
            name = intent.getStringExtra("name");
            _unformattedSecureCallNumber = intent.getStringExtra("number");
        }

        // No number was provided, start from an empty one.
        if (_unformattedSecureCallNumber == null) {
            // Normalized to an empty string so that commitNumber and deleteOneLetterFromNumber can
            // call length() and concatenate without a null check.
            _unformattedSecureCallNumber = "";
        }

        notes = intent.getStringExtra("notes");

        // See if there's a contact that matches this number.
        if (_unformattedSecureCallNumber != null && !_unformattedSecureCallNumber.isEmpty()) {
            // An exact match on the unformatted number turns the later save into an update; for
            // example, opening with a number extra equal to a saved contact's number edits that
            // contact.
            Contact contact = SCDbHelper.getInstance().getContacts().findByNumber(_unformattedSecureCallNumber);

            if (contact != null) {
                _contactId = contact.getId();
            }
        }

        // Get references to controls.
        _nameEdit = (EditText)findViewById(R.id.edit_contact_name_edit);
        _numberEdit = (EditText)findViewById(R.id.edit_contact_number_edit);
        _notesEdit = (EditText)findViewById(R.id.edit_contact_notes_edit);

        _keypadContainer = findViewById(R.id.fragment_dialpad_keypad_container);

        // Key sounds are muted and the skip and delete buttons are shown: number presses append
        // the key's letter, skip moves on to the notes field, and delete removes the last
        // character.
        _keypad = (Keypad)findViewById(R.id.fragment_dialpad_keypad);
        _keypad.setMuteKeySounds(true);
        _keypad.setShowSkipButton(true);
        _keypad.setShowDeleteButton(true);
        _keypad.setKeypadListener(new Keypad.KeypadListener() {
            @Override
            public void onNumberPress(Keypad keypad, KeypadButton button) {
                onButtonDown(button.getKeypadLetter());
            }

            @Override
            public void onSkipPress(Keypad keypad) {
                onNextItem();
            }

            @Override
            public void onDeletePress(Keypad keypad) {
                onDelete();
            }
        });

        // Stays hidden until the number field gains focus, through the focus listener set below.
        _keypadContainer.setVisibility(View.INVISIBLE);

        // Fill data provided.
        _numberEdit.setText(Utils.formatSecureCallNumber(_unformattedSecureCallNumber));
        // A null name or notes, when the intent supplies none, leaves that field empty.
        _nameEdit.setText(name);
        _notesEdit.setText(notes);

        // Set the toolbar.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the back button (left arrow in lower API's, "up" button in latest ones.)
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Configure the number edit.
        _numberEdit.addTextChangedListener(new SecureCallNumberFormattingTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                super.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
            }

            @Override
            public synchronized void afterTextChanged(Editable text) {
                super.afterTextChanged(text);

                Utils.unformatFormattedSecureCallNumber(text.toString());
            }
        });

        // No soft keyboard pops up for this.
        _numberEdit.setInputType(0);

        // Show the keypad while the number edit has focus.
        _numberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus, any soft keyboard already showing is hidden so that only the
                // keypad is visible; losing focus, for example when onNextItem moves to the notes
                // field, hides the keypad again.
                if (hasFocus) {
                    hideKeyboard(_numberEdit);
                    _keypadContainer.setVisibility(View.VISIBLE);
                } else {
                    _keypadContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Hides the soft keyboard attached to the window holding editText.
     */
    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * SHOW_IMPLICIT marks the request as not explicitly made by the user.
     */
    private void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Commits a letter to the internal number state.
     *
     * @param letter
     */
    private void commitNumber(String letter) {
        // Input stops at 8 characters, and further presses are ignored. The whole string is
        // uppercased after appending, so "ab" plus "c" gives "ABC", and the field is then
        // rewritten with the formatted form.
        if (_unformattedSecureCallNumber.length() < 8) {
            _unformattedSecureCallNumber = _unformattedSecureCallNumber + letter;
            _unformattedSecureCallNumber = _unformattedSecureCallNumber.toUpperCase();
            _numberEdit.setText(Utils.formatSecureCallNumber(_unformattedSecureCallNumber));
        }
    }

    /**
     * Deletes one letter out of the number string.
     */
    private void deleteOneLetterFromNumber() {
        // Does nothing on an empty number; otherwise drops the last character, so "ABC" becomes
        // "AB", and redisplays the formatted result.
        if (_unformattedSecureCallNumber.length() > 0) {
            _unformattedSecureCallNumber = _unformattedSecureCallNumber.substring(
                    0,
                    _unformattedSecureCallNumber.length() - 1);

            _unformattedSecureCallNumber = _unformattedSecureCallNumber.toUpperCase();

            _numberEdit.setText(Utils.formatSecureCallNumber(_unformattedSecureCallNumber));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /*
     * Control events.
     */

    public void onButtonDown(String letter) {
        commitNumber(letter);
    }

    public void onDelete() {
        // Delete the last number in the line.
        deleteOneLetterFromNumber();
    }

    /**
     * Moving focus to the notes field fires the number field's focus listener, which hides the
     * keypad; the soft keyboard is then requested for notes, since the number field suppresses it.
     */
    public void onNextItem() {
        _notesEdit.requestFocus();
        _notesEdit.setCursorVisible(true);
        showKeyboard(_notesEdit);
    }
}
