/*
 * Lets the user type a private number on an in-screen keypad, check with SecureCallContext whether
 * it is available, and then claim it. Key presses build _unformattedSecureCallNumber, which is
 * formatted back into the edit field after every change. The check button is enabled only when the
 * number has exactly 8 characters. A check shows a progress dialog, and its answer comes to
 * onPrivateNumberResponse, which shows a success or error dialog. Confirming success calls
 * getPrivateNumber, whose outcome comes to onGetPrivateNumberResponse; some error results lead to
 * billing, and a successful claim opens settings.
 */
package com.miveria;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.miveria.models.PrivateNumberResponse;
import com.miveria.models.SecureCallContext;
import com.miveria.ui.Keypad;
import com.miveria.ui.KeypadButton;
import com.miveria.utilities.SecureCallNumberFormattingTextWatcher;
import com.miveria.utilities.StringHelper;
import com.miveria.utilities.Utils;

public class PrivateNumberActivity extends AppCompatActivity implements SecureCallContext.SecureCallContextPrivateNumberEvents {
    private EditText _numberEdit;
    private View _keypadContainer;
    private Keypad _keypad;
    private Button _checkButton;

    /**
     * Shared by the availability check and the claim; both response callbacks dismiss it, so it is
     * created before each request is sent.
     */
    private ProgressDialog _ringProgressDialog;

    /**
     * The number as entered, kept apart from the formatted text in the field; it starts empty, so
     * the field first shows the formatting of an empty number.
     */
    private String _unformattedSecureCallNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_private_number);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Registered before any check can start, so every response reaches this activity.
        SecureCallContext.getInstance().attachPrivateNumberEvents(this);

        _numberEdit = (EditText) findViewById(R.id.settings_private_number_edit);
        _keypadContainer = findViewById(R.id.settings_private_number_fragment_dialpad_keypad_container);
        _keypad = (Keypad) findViewById(R.id.settings_private_number_fragment_dialpad_keypad);
        // Key sounds are off, and only the delete button is shown; the skip handler below is empty
        // because skip is hidden.
        _keypad.setMuteKeySounds(true);
        _keypad.setShowSkipButton(false);
        _keypad.setShowDeleteButton(true);
        _keypad.setKeypadListener(new Keypad.KeypadListener() {

            @Override
            public void onNumberPress(Keypad keypad, KeypadButton button) {
                onButtonDown(button.getKeypadLetter());
            }

            @Override
            public void onDeletePress(Keypad keypad) {
                onDelete();
            }

            @Override
            public void onSkipPress(Keypad keypad) {
            }
        });
        // The keypad stays hidden until the number field gains focus or is clicked.
        _keypadContainer.setVisibility(View.INVISIBLE);

        _numberEdit.setText(Utils.formatSecureCallNumber(_unformattedSecureCallNumber));
        // Each override just calls the base class, so the field formats exactly as
        // SecureCallNumberFormattingTextWatcher does.
        _numberEdit.addTextChangedListener(new  SecureCallNumberFormattingTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                super.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
            }

            @Override
            public synchronized void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
            }
        });
        // Input type 0 (TYPE_NULL) stops the soft keyboard from editing the field, so text arrives
        // only through the keypad and commitNumber.
        _numberEdit.setInputType(0);
        _numberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus the system keyboard is hidden and the keypad shown in its place; losing
                // focus hides the keypad again.
                if (hasFocus) {
                    hideKeyboard(_numberEdit);
                    _keypadContainer.setVisibility(View.VISIBLE);
                } else {
                    _keypadContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
        // A click on a field that already has focus causes no focus change, so this listener shows
        // the keypad in that case.
        _numberEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _keypadContainer.setVisibility(View.VISIBLE);
            }
        });

        _checkButton = (Button) findViewById(R.id.settings_private_number_check_button);
        if (null != _checkButton) {
            // Starts disabled; commitNumber enables it once the number reaches 8 characters.
            _checkButton.setEnabled(false);
            _checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guards the request against an empty number.
                    if (StringHelper.isNullOrEmpty(_unformattedSecureCallNumber))
                        return;

                    createProgressDialog();

                    // The answer arrives later in onPrivateNumberResponse, which dismisses the
                    // progress dialog created just before.
                    SecureCallContext.getInstance().checkNumberIsAvailable(_unformattedSecureCallNumber);
                }
            });
        }
    }

    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


    /**
     * Adds one key only while there are fewer than 8 characters, and further keys are ignored. The
     * whole string is upper-cased, so keypad letters are stored in capitals. For example,
     * "1234567" plus key "a" becomes "1234567A", which has length 8 and enables the check button.
     * Pressing another key at 8 characters leaves the number and the enabled button as they are.
     */
    private void commitNumber(String key) {
        if (_unformattedSecureCallNumber.length() < 8) {
            _checkButton.setEnabled(false); //disable check fields if changing the number...
            _unformattedSecureCallNumber += key;
            _unformattedSecureCallNumber = _unformattedSecureCallNumber.toUpperCase();
            _numberEdit.setText(Utils.formatSecureCallNumber(_unformattedSecureCallNumber));
        }

        if (_unformattedSecureCallNumber.length() == 8) {
            _checkButton.setEnabled(true);
        }
    }

    /**
     * Removes the last character; on an empty number it does nothing. Any removal leaves fewer
     * than 8 characters, so the check button stays disabled until the number is refilled.
     */
    private void deleteOneLetterFromNumber() {
        if (_unformattedSecureCallNumber.length() > 0) {
            _checkButton.setEnabled(false); //disable check fields if changing the number...
            _unformattedSecureCallNumber = _unformattedSecureCallNumber.substring(0, _unformattedSecureCallNumber.length() - 1);
            _unformattedSecureCallNumber = _unformattedSecureCallNumber.toUpperCase();
            _numberEdit.setText(Utils.formatSecureCallNumber(_unformattedSecureCallNumber));
        }
    }

    /**
     * Entry point from the keypad listener for a digit or letter key.
     */
    public void onButtonDown(String key) {
        commitNumber(key);
    }

    /**
     * User delete one character
     */
    public void onDelete() {
        deleteOneLetterFromNumber();
    }

    private void createProgressDialog() {
        // An indeterminate dialog, kept in the field so the response callbacks can dismiss it.
        _ringProgressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.please_wait),
                getResources().getString(R.string.please_wait_while_we_check_number),
                true);

        _ringProgressDialog.show();
    }

    @Override
    public void onPrivateNumberResponse(final PrivateNumberResponse privateNumberResponse) {
        // Dialogs must be built on the UI thread. Result 1 offers to claim the number, while 0, 2,
        // 3, 4 and 5 each show an error with their own message. Any other value only dismisses the
        // progress dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _ringProgressDialog.dismiss();

                switch (privateNumberResponse.getResult()) {
                    case 0: {
                        createErrorDialog(privateNumberResponse.getResult(), getResources().getString(R.string.settings_private_number_undefined));
                        break;
                    }

                    case 2: {
                        createErrorDialog(privateNumberResponse.getResult(), getResources().getString(R.string.settings_private_number_number_not_found));
                        break;
                    }

                    case 1: {
                        createSuccessDialog();
                        break;
                    }

                    case 3: {
                        createErrorDialog(privateNumberResponse.getResult(), getResources().getString(R.string.settings_private_number_need_one_month));
                        break;
                    }

                    case 4: {
                        createErrorDialog(privateNumberResponse.getResult(), getResources().getString(R.string.settings_private_number_need_one_year));
                        break;
                    }

                    case 5: {
                        createErrorDialog(privateNumberResponse.getResult(), getResources().getString(R.string.settings_private_number_need_premium));
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onGetPrivateNumberResponse(final boolean result) {
        _ringProgressDialog.dismiss();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog cannot be cancelled, so the user must press OK; on success OK opens
                // SettingsActivity, and on failure it only closes the dialog.
                new AlertDialog.Builder(PrivateNumberActivity.this)
                        .setTitle("Secure Call")
                        .setMessage(getResources().getString(result ? R.string.settings_private_number_got_number_success : R.string.settings_private_number_got_number_error))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if (result) {
                                    Intent intent = new Intent(PrivateNumberActivity.this, SettingsActivity.class);
                                    startActivity(intent);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Asks the user to confirm claiming the formatted number. OK shows a new progress dialog and
     * calls getPrivateNumber, whose outcome arrives in onGetPrivateNumberResponse. Cancel only
     * closes the dialog, and the entered number stays so it can be checked again.
     */
    private void createSuccessDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Secure Call")
                .setMessage(String.format(getResources().getString(R.string.settings_private_number_get_number), Utils.formatSecureCallNumber(_unformattedSecureCallNumber)))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        createProgressDialog();
                        SecureCallContext.getInstance().getPrivateNumber(_unformattedSecureCallNumber);
                    }
                })
                .setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The result code is passed in so that the OK button can decide whether to open billing; only
     * codes 3 and 4 go to BillingActivity, and the others just close the dialog.
     */
    private void createErrorDialog(final int result, String error) {
        new AlertDialog.Builder(this)
                .setTitle("Secure Call")
                .setMessage(error)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Subscription-related results lead to the billing screen
                        if (result == 4 || result == 3) {
                            Intent intent = new Intent();
                            intent.setClass(PrivateNumberActivity.this, BillingActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                })
                .show();
    }
}
