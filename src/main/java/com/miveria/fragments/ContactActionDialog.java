/*
 * Builds the action menu for one contact, which can optionally be tied to one call-history entry.
 * The dialog has a custom title with the name and the number or call details, plus clickable rows
 * for call, favorite, block, delete, share and edit. newInstance keeps both objects in fields and
 * in the arguments, and onCreateDialog restores them when the fields are empty, fills the title,
 * applies the history and wires the rows. Each row handler first dismisses this dialog and then
 * acts through SCDbHelper, SecureCallContext, SharingHelper, a follow-up BlockNumberDialog or
 * AlertDialog, or AddContactActivity. The labels for block, delete and favorite are chosen once,
 * from the store state at the moment the dialog is built.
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
import android.support.v7.widget.AppCompatImageView;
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
import com.miveria.utilities.SharingHelper;
import com.miveria.utilities.Utils;

public class ContactActionDialog extends DialogFragment {
    /////// VARIABLES //////
    private Contact contact;
    private CallHistory history;
    private AlertDialog alertDialog;

    /////// CREATORS //////
    public static ContactActionDialog newInstance(Context context, Contact contact, CallHistory history) {
        ContactActionDialog fragment = new ContactActionDialog();

        fragment.setContact(contact);
        fragment.setHistory(history);
        // Kept in the arguments too: a fragment the system recreates (after a rotation) gets
        // only its arguments back.
        Bundle arguments = new Bundle();
        arguments.putSerializable("contact", contact);
        arguments.putSerializable("history", history);
        fragment.setArguments(arguments);

        return fragment;
    }


    /////// OVERRIDES //////
    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only contact is checked: after recreation both fields are empty together, and history is
        // taken from the arguments even when it was stored as null.
        if (contact == null) {
            contact = (Contact) getArguments().getSerializable("contact");
            history = (CallHistory) getArguments().getSerializable("history");
        }

        // Get the dialog layout view
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_contact_action_dialog, null);

        // Setup all the views
        View titleView = getActivity().getLayoutInflater().inflate(R.layout.content_action_dialog_title, null);
        // Order matters: setTitleLayout writes the formatted number into the secondary text, and
        // setHistoryLayout then overwrites that same view with call details when there is a
        // history.
        setTitleLayout(titleView, contact);
        setHistoryLayout(rootView, titleView, getHistory());
        setButtonsLayout(rootView);

        // Create the new alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
        builder.setCustomTitle(titleView);
        builder.setView(rootView);

        setAlertDialog(builder.create());
        return getAlertDialog();
    }


    /////// METHODS //////
    private void setTitleLayout(View titleView, Contact contact) {
        TextView primaryText = (TextView)titleView.findViewById(R.id.content_action_dialog_title_text_primary);
        TextView secondaryText = (TextView)titleView.findViewById(R.id.content_action_dialog_title_text_secondary);

        // The number is shown formatted with Utils.formatSecureCallNumber; this text stays only
        // when there is no history or its state matches no case below.
        primaryText.setText(contact.getName());
        secondaryText.setText(Utils.formatSecureCallNumber(contact.getNumber()));
    }

    /**
     * With no history the title icon is hidden. Otherwise the icon comes from the call state and
     * the secondary line is replaced: successful calls show "duration (relative time)" through the
     * "%s (%s)" format, while failed and missed calls show only the relative time. A state that
     * matches no case leaves the icon visible with whatever image the layout gives it, and leaves
     * the number text in place.
     */
    private void setHistoryLayout(View rootView, View titleView, CallHistory history) {
        ImageView iconView = (ImageView)titleView.findViewById(R.id.content_action_dialog_title_icon);

        if(history == null) {
            iconView.setVisibility(View.GONE);
        }
        else {
            iconView.setVisibility(View.VISIBLE);

            TextView secondaryText = (TextView)titleView.findViewById(R.id.content_action_dialog_title_text_secondary);
            // Both strings are built before the switch, even for the states that use only the
            // relative date.
            String relativeDate = Utils.getRelativeTimeSpanString(this.history.getDate().getTime()).toString();
            String duration = Utils.getFormattedDuration(this.history.getDuration(), getActivity());

            switch (history.getState()) {
                case CallHistory.STATE_INCOMING_SUCCESS: // inbound call
                    iconView.setImageResource(R.drawable.ic_communication_call_received_success_24dp);
                    secondaryText.setText(String.format("%s (%s)", duration, relativeDate));
                    break;
                case CallHistory.STATE_OUTGOING_SUCCESS: // outbound call
                    iconView.setImageResource(R.drawable.ic_communication_call_made_success_24dp);
                    secondaryText.setText(String.format("%s (%s)", duration, relativeDate));
                    break;
                case CallHistory.STATE_INCOMING_FAILED: // inbound failed call
                    iconView.setImageResource(R.drawable.ic_communication_call_received_fail_24dp);
                    secondaryText.setText(relativeDate);
                    break;
                case CallHistory.STATE_OUTGOING_FAILED: // outbound failed call
                    iconView.setImageResource(R.drawable.ic_communication_call_made_fail_24dp);
                    secondaryText.setText(relativeDate);
                    break;
                case CallHistory.STATE_MISSED: // missed call
                    iconView.setImageResource(R.drawable.ic_communication_call_missed_fail_24dp);
                    secondaryText.setText(relativeDate);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the stores once to label the block, delete and favorite rows, then attaches the six
     * click handlers. The labels do not refresh while the dialog is open, but every handler
     * dismisses it, so a dialog opened again reflects the new state.
     */
    private void setButtonsLayout(View rootView) {
        TextView blockText = (TextView) rootView.findViewById(R.id.fragment_contact_action_dialog_block_text);
        TextView deleteText = (TextView) rootView.findViewById(R.id.fragment_contact_action_dialog_delete_text);
        TextView favoriteText = (TextView) rootView.findViewById(R.id.fragment_contact_action_dialog_toggle_favorite_text);
        AppCompatImageView favoriteImage = (AppCompatImageView)rootView.findViewById(R.id.fragment_contact_action_dialog_toggle_favorite_image);

        // Check if this number is already blocked and update the text accordingly
        if (SCDbHelper.getInstance().getBlockedNumbers().findByNumber(contact.getNumber()) == null) {
            blockText.setText(getResources().getString(R.string.block_this_number));
        }
        else {
            blockText.setText(getResources().getString(R.string.unblock_this_number));
        }

        // A null history means the dialog was opened for a contact, so the delete row removes the
        // whole contact; otherwise it removes only that call entry.
        if(history == null) {
            deleteText.setText(getResources().getString(R.string.delete_this_contact));
        }
        else {
            deleteText.setText(getResources().getString(R.string.delete_this_call_history));
        }

        if(contact.getIsFavorite()) {
            favoriteImage.setImageResource(R.drawable.ic_toggle_star_24dp);
            favoriteText.setText(getResources().getString(R.string.remove_from_favorites));
        }
        else {
            favoriteImage.setImageResource(R.drawable.ic_toggle_star_outline_24dp);
            favoriteText.setText(getResources().getString(R.string.add_to_favorites));
        }

        // Setup event listeners (The complete row is really one button)
        rootView.findViewById(R.id.fragment_contact_action_dialog_make_call_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                // Initiate Call
                String call_number = (contact != null) ? contact.getNumber() : history.getNumber();
                SecureCallContext.getInstance().makeCallRequest(call_number);
            }
        });

        rootView.findViewById(R.id.fragment_contact_action_dialog_toggle_favorite_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close Dialog Now
                dismiss();

                // Branches on the favorite flag of the Contact object as it was when the dialog
                // was built, then toggles it in the store by contact id.
                if(contact.getIsFavorite()) {
                    SCDbHelper.getInstance().getContacts().removeFavorite(contact.getId());
                } else {
                    SCDbHelper.getInstance().getContacts().addFavorite(contact.getId());
                }
            }
        });

        rootView.findViewById(R.id.fragment_contact_action_dialog_block_row).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close Dialog Now
                dismiss();

                // Check if this number is already blocked
                BlockedNumber blockedNumber = SCDbHelper.getInstance().getBlockedNumbers().findByNumber(contact.getNumber());

                // Blocking goes through BlockNumberDialog so a reason can be typed, while
                // unblocking removes the record at once, by its id, with no confirmation.
                if (blockedNumber == null) {
                    // Present the dialog to allow the user to enter a reason
                    BlockNumberDialog blockNumberDialog = BlockNumberDialog.newInstance(contact.getNumber());
                    // The follow-up dialog is a separate fragment tagged "block_number", shown
                    // through the same fragment manager after this dialog has been dismissed.
                    blockNumberDialog.show(getFragmentManager(), "block_number");
                }
                else {
                    // Unblock this number instead.
                    SCDbHelper.getInstance().getBlockedNumbers().remove(blockedNumber.getId());
                }
            }
        });


        rootView.findViewById(R.id.fragment_contact_action_dialog_delete_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close Dialog Now
                dismiss();

                // Create the alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));

                // Configure the alert dialog based on whether this was a contact or call history
                if (history == null) {
                    builder.setMessage(getResources().getString(R.string.do_you_want_to_remove_this_contact));
                    builder.setPositiveButton(getResources().getString(R.string.action_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SCDbHelper.getInstance().getContacts().remove(contact.getId());
                        }
                    });
                }
                else {
                    builder.setMessage(getResources().getString(R.string.do_you_want_to_remove_this_history));
                    builder.setPositiveButton(getResources().getString(R.string.action_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SCDbHelper.getInstance().getCallHistories().remove(history.getId());
                        }
                    });
                }

                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });

        rootView.findViewById(R.id.fragment_contact_action_dialog_share_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close Dialog Now
                dismiss();

                // Start sharing intent
                SharingHelper.shareContact(getActivity(), contact);
            }
        });

        rootView.findViewById(R.id.fragment_contact_action_dialog_edit_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close Dialog Now
                dismiss();

                // Create intent to edit contact
                Intent intent = new Intent(getActivity(), AddContactActivity.class);
                intent.putExtra("name", contact.getName());
                intent.putExtra("number", contact.getNumber());
                intent.putExtra("notes", contact.getNotes());
                startActivity(intent);
            }
        });
    }

    /////// GETTERS/SETTERS //////
    public CallHistory getHistory() {
        return history;
    }

    public void setHistory(CallHistory history) {
        this.history = history;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    public void setAlertDialog(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
    }
}
