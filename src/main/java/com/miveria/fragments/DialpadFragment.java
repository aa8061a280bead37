/*
 * Dialpad screen that builds a number of up to eight characters from keypad presses, shows it
 * formatted, and looks it up among stored contacts once it is full. Each press goes from the
 * Keypad listener through onButtonDown to commitNumber. commitNumber updates the unformatted
 * string field and then the text view. A TextWatcher on that view then shows or hides the delete,
 * add and call buttons based on the field's length. Delete and long-press delete shorten or empty
 * the field through the same path. At eight characters the contact info strip is shown and filled
 * by findContact, which also decides whether adding a contact is allowed and what tapping the
 * strip opens.
 */
package com.miveria.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miveria.AddContactActivity;
import com.miveria.ContactDetailsActivity;
import com.miveria.R;
import com.miveria.models.SecureCallContext;
import com.miveria.models.storage.Contact;
import com.miveria.ui.Keypad;
import com.miveria.ui.KeypadButton;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.Utils;

public class DialpadFragment extends Fragment {

    private static final int TONE_LENGTH_INFINITE = -1;
    private static final int TONE_LENGTH_MS = 2000;

    private static final String TAG = "DialpadFragment";
    private static final int TONE_RELATIVE_VOLUME = 80;
    public View _rootView;
    private AppCompatImageButton _buttonDelete, _buttonAdd;
    private FloatingActionButton _buttonCall;
    private TextView _dialpadTextView;
    private View _contactInfoView;
    private TextView _contactInfoTextView;
    /**
     * The digits and letters as entered, upper-cased and without display formatting. This field,
     * not the text view, is what gets called, passed to AddContactActivity and looked up.
     */
    private String _unformattedSecureCallNumber;

    public DialpadFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        // Needed so onCreateOptionsMenu is called, which adds the dialpad menu with its add
        // action.
        setHasOptionsMenu(true);
        _rootView = inflater.inflate(R.layout.fragment_dialpad, container, false);
        Keypad keypad = (Keypad) _rootView.findViewById(R.id.fragment_dialpad_keypad);
        keypad.setKeypadListener(new Keypad.KeypadListener() {
            @Override
            public void onNumberPress(Keypad keypad, KeypadButton button) {
                // Only number presses change the entry; deletion goes through _buttonDelete
                // instead.
                onButtonDown(button.getKeypadLetter());
            }

            @Override
            public void onDeletePress(Keypad keypad) {
            }

            @Override
            public void onSkipPress(Keypad keypad) {
            }
        });
        // Buttons must be looked up before the text view's watcher is attached, because the
        // watcher touches all three. The delete and add buttons start hidden because the entry
        // starts empty.
        initButtonsWithView();
        _buttonDelete.setVisibility(View.INVISIBLE);
        _buttonAdd.setVisibility(View.INVISIBLE);
        initTextViewWithView();
        initContactViewWithView();

        return _rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dialpad_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Does the same as the add button and opens AddContactActivity prefilled with the current
        // entry, which here may be shorter than eight characters or empty. The superclass result
        // is still returned.
        if (id == R.id.action_add) {
            Intent intent = new Intent(getActivity(), AddContactActivity.class);
            intent.putExtra("number", _unformattedSecureCallNumber);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initContactViewWithView() {
        _contactInfoView = _rootView.findViewById(R.id.fragment_dialpad_contact_info_layout);
        _contactInfoTextView = (TextView) _rootView.findViewById(R.id.fragment_dialpad_contact_info_text);
    }

    private void initTextViewWithView() {

        // The text is set before the watcher is attached, so the watcher does not fire for this
        // initial empty value.
        _unformattedSecureCallNumber = "";

        _dialpadTextView = (TextView) _rootView.findViewById(R.id.dialpadTextView);
        _dialpadTextView.setText(_unformattedSecureCallNumber);

        _dialpadTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {


                // For setText, after is the length of the new text, so the delete button shows
                // whenever the new text is non-empty.
                if (after > 0) {
                    _buttonDelete.setVisibility(View.VISIBLE);
                } else {
                    _buttonDelete.setVisibility(View.INVISIBLE);
                }

                // Callers assign _unformattedSecureCallNumber before calling setText, so this
                // check sees the new length. Only a full eight-character entry shows the add
                // button and enables the call button with the positive background; anything
                // shorter reverts both.
                if (_unformattedSecureCallNumber.length() >= 8) {
                    _buttonAdd.setVisibility(View.VISIBLE);
                    _buttonCall.setBackgroundResource(R.drawable.btn_call_screen_positive);
                    _buttonCall.setEnabled(true);
                } else {
                    _buttonAdd.setVisibility(View.INVISIBLE);
                    _buttonCall.setBackgroundResource(R.drawable.btn_call_screen_negative);
                    _buttonCall.setEnabled(false);
                }
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {

                Log.d(TAG, "afterTextChanged() called with: " + "s = [" + s + "]");
            }
        });
    }


    private void initButtonsWithView() {
        _buttonDelete = (AppCompatImageButton) _rootView.findViewById(R.id.button_delete);
        _buttonAdd = (AppCompatImageButton) _rootView.findViewById(R.id.button_add);

        _buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.i(TAG, "onClick() _buttonDelete");
                deleteNumber();
            }
        });


        _buttonDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                clearNumber();
                return true;
            }
        });

        _buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(getActivity(), AddContactActivity.class);
                intent.putExtra("number", _unformattedSecureCallNumber);
                startActivity(intent);
            }
        });

        _buttonCall = (FloatingActionButton) _rootView.findViewById(R.id.fragment_dialpad_call_fab);
        _buttonCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the unformatted entry; the button is enabled only while the watcher has
                // seen eight characters.
                SecureCallContext.getInstance().makeCallRequest(_unformattedSecureCallNumber);
            }
        });
        // Stays disabled until the watcher sees a full entry.
        _buttonCall.setEnabled(false);
    }

    public void onDelete() {
    }

    public void onNextItem() {
    }

    private void deleteNumber() {
        // Removes the last character, e.g. ABCD1234 becomes ABCD123, which drops below eight, so
        // the info strip is hidden and the watcher disables calling. Empty input does nothing.
        if (_unformattedSecureCallNumber.length() > 0) {
            _unformattedSecureCallNumber = _unformattedSecureCallNumber.substring(0, _unformattedSecureCallNumber.length() - 1);
            _dialpadTextView.setText(Utils.formatSecureCallNumber(_unformattedSecureCallNumber));
            hideInfoView();
        }
    }

    private void clearNumber() {
        // Bound to a long press on delete. It is skipped when the entry is already empty, so
        // setText and the watcher run only when something changes.
        if (_unformattedSecureCallNumber.length() > 0) {
            _unformattedSecureCallNumber = "";
            _dialpadTextView.setText(_unformattedSecureCallNumber);
            hideInfoView();
        }

    }

    private void commitNumber(String letter) {

        // Presses are ignored once eight characters are entered. Each append upper-cases the whole
        // entry, so a lowercase letter from the keypad is stored in uppercase.
        if (_unformattedSecureCallNumber.length() < 8) {
            _unformattedSecureCallNumber += letter;
            _unformattedSecureCallNumber = _unformattedSecureCallNumber.toUpperCase();
            _dialpadTextView.setText(Utils.formatSecureCallNumber(_unformattedSecureCallNumber));

            // The seventh press still hides the strip; the eighth reveals it and runs the contact
            // lookup.
            if (_unformattedSecureCallNumber.length() == 8) {
                revealInfoView();
                findContact(_unformattedSecureCallNumber);
            } else {
                hideInfoView();
            }


        }
    }

    /**
     * Also clears the text, so a name from an earlier lookup is not shown on the next reveal
     * before findContact sets it.
     */
    private void hideInfoView() {
        _contactInfoView.setVisibility(View.GONE);
        _contactInfoTextView.setText("");
        _contactInfoTextView.setVisibility(View.GONE);
    }

    private void revealInfoView() {
        _contactInfoView.setVisibility(View.VISIBLE);
        _contactInfoTextView.setVisibility(View.VISIBLE);
    }

    private void findContact(String number) {
        // Looks the full entry up in the contacts store; a null result means no stored contact has
        // this number.
        final Contact contact = SCDbHelper.getInstance().getContacts().findByNumber(number);
        if (contact != null) {
            // An empty stored name falls back to the no-name string. A known contact disables the
            // add button, and tapping the strip opens that contact's details by id.
            String name = contact.getName().length() > 0 ? contact.getName() : getResources().getString(R.string.no_name_registered);
            _contactInfoTextView.setText(name);
            _buttonAdd.setEnabled(false);
            _contactInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ContactDetailsActivity.class);
                    intent.putExtra("contactId", contact.getId().toString());
                    getContext().startActivity(intent);
                }
            });
        } else {
            // Clears any listener left from an earlier match, so tapping the strip for an unknown
            // number opens nothing.
            _contactInfoView.setOnClickListener(null);
            _contactInfoTextView.setText(getResources().getString(R.string.unregistered_number));
            _buttonAdd.setEnabled(true);
        }
    }

    /**
     * Public entry point for a key press; appends the key through commitNumber.
     */
    public void onButtonDown(String letter) {
        commitNumber(letter);
    }
}
