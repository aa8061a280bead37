/*
 * Action dialog for one call history entry. Its title shows the matched contact's name or the
 * formatted number, with an icon and time for the call outcome. Its rows add the number as a
 * contact, delete the entry after confirmation, block or unblock the number, or call it back.
 * newInstance looks up the contact and keeps both objects in fields and in arguments.
 * onCreateDialog restores them from the arguments when the fields are empty, then builds the title
 * and content views and wraps them in a themed AlertDialog. Every row dismisses this dialog before
 * it acts.
 */
package com.miveria.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miveria.AddContactActivity;
import com.miveria.R;
import com.miveria.models.SecureCallContext;
import com.miveria.models.storage.BlockedNumber;
import com.miveria.models.storage.CallHistory;
import com.miveria.models.storage.Contact;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.Utils;

public class RecentActionDialog extends DialogFragment {

    private CallHistory _history;
    private AlertDialog _alertDialog;
    private Contact _contact;

    public static RecentActionDialog newInstance(Context context, CallHistory history) {
        RecentActionDialog dialog = new RecentActionDialog();

        // Null when no stored contact has this number; the dialog then shows the formatted number
        // and uses the history number.
        final Contact contact = SCDbHelper.getInstance().getContacts().findByNumber(history.getNumber());

        dialog.setContact(contact);

        dialog.setHistory(history);
        // Kept in the arguments too: a fragment the system recreates (after a rotation) gets
        // only its arguments back.
        Bundle arguments = new Bundle();
        arguments.putSerializable("contact", contact);
        arguments.putSerializable("history", history);
        dialog.setArguments(arguments);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null history means the fields were not set through newInstance, as after recreation,
        // so both objects come back from the arguments. The contact may again be null.
        if (_history == null) {
            _contact = (Contact) getArguments().getSerializable("contact");
            _history = (CallHistory) getArguments().getSerializable("history");
        }

        // Both views are inflated with no parent, because the AlertDialog supplies their
        // containers.
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_recent_action_dialog, null);

        View titleView = getActivity().getLayoutInflater().inflate(R.layout.content_action_dialog_title, null);

        // setHistoryLayout writes into titleView, filling the icon and secondary text of the
        // custom title, not contentView.
        setTitleLayout(titleView, _contact, _history);
        setHistoryLayout(contentView, titleView, _history);
        setButtonsLayout(contentView);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));

        builder.setCustomTitle(titleView);

        builder.setView(contentView);

        setAlertDialog(builder.create());

        return getAlertDialog();
    }

    private void setButtonsLayout(View contentView) {

        // Block number or not block number
        TextView blockText = (TextView) contentView.findViewById(R.id.fragment_recent_action_dialog_block_text);

        // The label is chosen once when the dialog is built; the block row's click handler checks
        // the blocked state again.
        final BlockedNumber blockedNumber = SCDbHelper.getInstance().getBlockedNumbers().findByNumber(_history.getNumber());

        if (blockedNumber == null) {
            blockText.setText(getResources().getString(R.string.block_this_number));
        } else {
            blockText.setText(getResources().getString(R.string.unblock_this_number));
        }

        // Add Contact
        contentView.findViewById(R.id.history_fragment_add_person).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(getActivity(), AddContactActivity.class);
                intent.putExtra("number", _history.getNumber());
                startActivity(intent);
            }
        });

        // Delete row
        contentView.findViewById(R.id.fragment_recent_action_dialog_delete_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is dismissed before the confirmation is shown. Only the positive
                // button removes the history entry, by its id.
                dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));

                builder.setMessage(getResources().getString(R.string.do_you_want_to_remove_this_history));

                builder.setPositiveButton(getResources().getString(R.string.action_delete), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SCDbHelper.getInstance().getCallHistories().remove(_history.getId());
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });

        // Block row
        contentView.findViewById(R.id.fragment_recent_action_dialog_block_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();

                // An already blocked number is unblocked at once, without confirmation. Otherwise
                // BlockNumberDialog is shown for the contact's number if a contact matched, else
                // for the history number.
                boolean blocked = SCDbHelper.getInstance().getBlockedNumbers().isNumberBlocked(_history.getNumber());
                final BlockedNumber blockedNumber = SCDbHelper.getInstance().getBlockedNumbers().findByNumber(_history.getNumber());

                if (blocked) {
                    SCDbHelper.getInstance().getBlockedNumbers().remove(blockedNumber.getId());
                } else {
                    String number = _contact != null ? _contact.getNumber() : _history.getNumber();
                    BlockNumberDialog dialogFragment = BlockNumberDialog.newInstance(number);
                    dialogFragment.show(getFragmentManager(), "block_number");
                }
            }
        });

        // Make call row
        contentView.findViewById(R.id.fragment_recent_action_dialog_make_call_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                // Uses the stored contact's number over the history number, as the block row does.
                String number = _contact != null ? _contact.getNumber() : _history.getNumber();
                SecureCallContext.getInstance().makeCallRequest(number);
            }
        });
    }

    private void setHistoryLayout(View contentView, View titleView, CallHistory history) {

        ImageView icon = (ImageView) titleView.findViewById(R.id.content_action_dialog_title_icon);
        TextView text = (TextView) titleView.findViewById(R.id.content_action_dialog_title_text_secondary);

        String date = Utils.getRelativeTimeSpanString(history.getDate().getTime()).toString();
        String duration = Utils.getFormattedDuration(history.getDuration(), getActivity());

        // Missed and failed calls show only the relative date. Successful calls show the formatted
        // duration followed by the date in parentheses. A state not listed here leaves the icon
        // and text as the layout defines them.
        switch (history.getState()) {
            case CallHistory.STATE_MISSED:
                icon.setImageResource(R.drawable.ic_communication_call_missed_fail_24dp);
                text.setText(date);
                break;
            case CallHistory.STATE_INCOMING_SUCCESS:
                icon.setImageResource(R.drawable.ic_communication_call_received_success_24dp);
                text.setText(String.format("%s (%s)", duration, date));
                break;
            case CallHistory.STATE_OUTGOING_SUCCESS:
                icon.setImageResource(R.drawable.ic_communication_call_made_success_24dp);
                text.setText(String.format("%s (%s)", duration, date));
                break;
            case CallHistory.STATE_INCOMING_FAILED:
                icon.setImageResource(R.drawable.ic_communication_call_received_fail_24dp);
                text.setText(date);
                break;
            case CallHistory.STATE_OUTGOING_FAILED:
                icon.setImageResource(R.drawable.ic_communication_call_made_fail_24dp);
                text.setText(date);
                break;
        }
    }

    private void setTitleLayout(View titleView, Contact contact, CallHistory history) {

        TextView primaryText = (TextView) titleView.findViewById(R.id.content_action_dialog_title_text_primary);

        // The contact's name is used whenever a contact matched, even if that name is empty. The
        // number is shown only when no contact matched.
        if (contact != null) {
            primaryText.setText(contact.getName());
        } else {
            primaryText.setText(Utils.formatSecureCallNumber(history.getNumber()));
        }
    }

    public CallHistory getHistory() {
        return _history;
    }

    public void setHistory(CallHistory history) {
        _history = history;
    }

    public AlertDialog getAlertDialog() {
        return _alertDialog;
    }

    /**
     * Holds the dialog built in onCreateDialog, which returns the same object.
     */
    public void setAlertDialog(AlertDialog alertDialog) {
        _alertDialog = alertDialog;
    }

    public void setContact(Contact contact) {
        _contact = contact;
    }
}
