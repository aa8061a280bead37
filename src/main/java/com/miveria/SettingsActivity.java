/*
 * Runs the settings screen. It shows the user's formatted secure-call number, the blocked-number
 * count and the current call-rejection mode, and each row starts another settings screen. onCreate
 * binds this activity as a SecureCallSettings listener and wires the click handlers; onDestroy
 * unbinds it. The rejection row opens a single-choice dialog. The chosen index is stored as the
 * rejection mode and committed, which calls back into onSecureCallSettingsChanged. onStart counts
 * the blocked numbers again each time the screen becomes visible, so the subtitle picks up changes
 * made in BlockedNumberActivity.
 */
package com.miveria;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.SharingHelper;
import com.miveria.utilities.Utils;

import java.util.List;

public class SettingsActivity extends AppCompatActivity implements SecureCallSettings.SettingsChangeListener {

    /**
     * The activity itself, used as the Context for intents and the dialog builder inside the
     * anonymous listeners.
     */
    private Context _context = this;

    private TextView blockedNumbersSubtitleTextView;
    private TextView _myNumberTextView;
    private TextView _callRejectionStatus;
    /**
     * Mode shown in the label and preselected in the dialog. It changes only when the dialog's
     * Done button is pressed.
     */
    private int _callRejectionBehaviour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Bound before this screen can commit anything. The matching unbind in onDestroy stops the
        // shared settings object from calling this activity after it is destroyed.
        SecureCallSettings.getInstance().bindListener(this);
        SecureCallSettings settings = SecureCallSettings.getInstance();
        String operatorSecureCallNumber = settings.getLocalSecureCallNumber();

        _myNumberTextView = (TextView) findViewById(R.id.content_settings_my_number_text);
        _myNumberTextView.setText(Utils.formatSecureCallNumber(operatorSecureCallNumber));
        // Tapping the number row shares the user's contact through SharingHelper.
        findViewById(R.id.content_settings_my_number_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharingHelper.shareMyContact(SettingsActivity.this);
            }
        });

        blockedNumbersSubtitleTextView = (TextView) findViewById(R.id.settings_item_blocked_numbers_subtitle);
        findViewById(R.id.settings_item_blocked_numbers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_context, BlockedNumberActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_billing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(_context, BillingActivity.class);
                startActivity(intent);
            }
        });

        // The stored constant also serves as the dialog index, because constants 0 to 3 follow the
        // same order as the options array below.
        _callRejectionBehaviour = settings.getCallRejectionBehaviour();
        _callRejectionStatus= (TextView)findViewById(R.id.textViewCallRejectionStatus);
        setCallRejectionStatus(_callRejectionBehaviour);

        findViewById(R.id.settings_call_rejection).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                builder.setTitle(getResources().getString(R.string.call_rejection));

                CharSequence[] options = {getResources().getString(R.string.call_rejection_allow_everyone),
                        getResources().getString(R.string.call_rejection_allow_favorites),
                        getResources().getString(R.string.call_rejection_allow_contacts),
                        getResources().getString(R.string.call_rejection_reject_all)};

                // One-element array, so the anonymous listener can change the pending choice. It
                // starts at the current mode, so pressing Done without tapping an option keeps
                // that mode.
                final int[] selectedRadio = {_callRejectionBehaviour};
                builder.setSingleChoiceItems(options, _callRejectionBehaviour, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped option's index. For example, tapping the third item
                        // gives 2, which is ALLOW_CONTACTS.
                        selectedRadio[0] = which;
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Updates the field, the label and the settings together. commit() then
                        // stores the mode and calls every bound listener, including this activity.
                        _callRejectionBehaviour=selectedRadio[0];
                        setCallRejectionStatus(selectedRadio[0]);
                        SecureCallSettings settings = SecureCallSettings.getInstance();
                        settings.setCallRejectionBehaviour(_callRejectionBehaviour);
                        settings.commit();
                    }
                })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel drops the pending choice; _callRejectionBehaviour keeps
                                // its earlier value.
                                dialog.dismiss();
                            }
                        });

                builder.create();
                builder.show();
            }
        });

        findViewById(R.id.settings_private_number).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_context, PrivateNumberActivity.class);
                startActivity(intent);

            }
        });

        findViewById(R.id.settings_privicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(_context, PrivacyAndTermsAcivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(_context, FeedbackActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_reject_with_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(_context, CallRejectMessageActivity.class);
                startActivity(intent);
            }
        });

        // If the package lookup fails, onCreate returns before setting the version label. Every
        // click handler is already wired by then, so the rest of the screen still works.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        String version = pInfo.versionName;
        // Joins the localized label and versionName with a single space.
        String versionString = String.format("%s %s", getResources().getString(R.string.version), version);
        TextView versionTextView = (TextView) findViewById(R.id.settings_activity_version_text);
        versionTextView.setText(versionString);
    }

    /**
     * Sets the label text for a rejection constant. Any value outside the four constants leaves
     * the label unchanged.
     */
    private void setCallRejectionStatus(int selectedOption){
        switch (selectedOption){
            case SecureCallSettings.CALL_REJECTION_BEHAVIOUR_ALLOW_CONTACTS:
                _callRejectionStatus.setText(getResources().getString(R.string.call_rejection_allow_contacts));
                break;
            case SecureCallSettings.CALL_REJECTION_BEHAVIOUR_ALLOW_EVERYONE:
                _callRejectionStatus.setText(getResources().getString(R.string.call_rejection_allow_everyone));
                break;
            case SecureCallSettings.CALL_REJECTION_BEHAVIOUR_ALLOW_FAVORITES:
                _callRejectionStatus.setText(getResources().getString(R.string.call_rejection_allow_favorites));
                break;
            case SecureCallSettings.CALL_REJECTION_BEHAVIOUR_REJECT_ALL:
                _callRejectionStatus.setText(getResources().getString(R.string.call_rejection_reject_all));
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible. A count of 0 or 1 uses its own string; any
        // other count, such as 5, uses the plural string with the number appended directly after
        // it.
        SCDbHelper db = SCDbHelper.getInstance();
        List blockedNumbers = db.getBlockedNumbers().get();
        int numberOfBlocked = blockedNumbers.size();
        if (numberOfBlocked == 0) {
            blockedNumbersSubtitleTextView.setText(getResources().getString(R.string.there_is_no_blocked_number));
        } else if (numberOfBlocked == 1) {
            blockedNumbersSubtitleTextView.setText(getResources().getString(R.string.there_is_one_blocked_number));
        } else {
            blockedNumbersSubtitleTextView.setText(getResources().getString(R.string.there_are_blocked_numbers) + numberOfBlocked);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SecureCallSettings.getInstance().unbindListener(this);
    }

    /**
     * commit() calls this on the thread that committed, so the view update is posted to the UI
     * thread. Only the number text is refreshed here; the rejection label is already set by the
     * dialog's Done handler.
     */
    @Override
    public void onSecureCallSettingsChanged() {
        runOnUiThread(new Runnable() {
            public void run() {
                final SecureCallSettings settings = SecureCallSettings.getInstance();
                // _myNumberTextView is assigned in onCreate after bindListener, so a callback that
                // arrives before that finds it null and is skipped.
                if (_myNumberTextView != null) {
                    _myNumberTextView.setText(Utils.formatSecureCallNumber(settings.getLocalSecureCallNumber()));
                }
            }
        });
    }
}
