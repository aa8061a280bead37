/*
 * Shows a dialog that asks for a reason and, on Done, adds the dialog's number to the
 * blocked-number store through SCDbHelper unless that number is already there. The two factory
 * methods set the style and, for the second one, the number. onCreateDialog restores that number
 * from the arguments when the field is empty after the fragment is recreated. The reason field is
 * read only inside the positive-button callback, so the stored reason is whatever text the field
 * holds when Done is pressed.
 */
package com.miveria.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import com.miveria.R;
import com.miveria.models.storage.BlockedNumber;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.Utils;

public class BlockNumberDialog extends DialogFragment implements DialogInterface.OnShowListener {
    /////// VARIABLES //////
    public enum BlockNumberDialogStyle {
        NEW,
        ADD_FROM_SOMEWHERE
    }

    private BlockNumberDialogStyle style;
    /**
     * Number to block as handed to the factory, or null for the NEW style; the record written on
     * Done stores it after Utils.unformatFormattedSecureCallNumber.
     */
    private String number;
    private EditText reasonEdit;
    private AlertDialog alertDialog;
    private View rootView;

    /////// CREATORS //////
    public static BlockNumberDialog newInstance() {
        BlockNumberDialog dialog = new BlockNumberDialog();

        dialog.setStyle(BlockNumberDialogStyle.NEW);

        return dialog;
    }

    /**
     * Factory for blocking a known number, used by ContactActionDialog's block row; the number
     * goes both into the field for immediate use and into the arguments under "number".
     */
    public static BlockNumberDialog newInstance(String number) {
        BlockNumberDialog dialog = new BlockNumberDialog();

        dialog.setStyle(BlockNumberDialogStyle.ADD_FROM_SOMEWHERE);
        dialog.setNumber(number);
        // Kept in the arguments too: a fragment the system recreates (after a rotation) gets
        // only its arguments back.
        Bundle arguments = new Bundle();
        arguments.putString("number", number);
        dialog.setArguments(arguments);

        return dialog;
    }

    /////// OVERRIDES //////
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment the system recreates comes back with a null field, so the number is read from
        // the arguments; the NEW factory sets no arguments, hence the null check on them.
        if (number == null && getArguments() != null) {
            number = getArguments().getString("number");
        }
        Activity activity = getActivity();

        // Get the dialog layout view
        rootView = activity.getLayoutInflater().inflate(R.layout.fragment_block_number, null);
        reasonEdit = (EditText) rootView.findViewById(R.id.fragment_block_number_reason_edit);
        reasonEdit.setHintTextColor(ContextCompat.getColor(activity, R.color.sc_color_1));

        // Create the new alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
        builder.setView(rootView);
        builder.setTitle(getResources().getString(R.string.block_number));
        builder.setIcon(R.drawable.ic_content_block_24dp);
        // Focus is requested before the dialog exists, so the reason field is the focused view
        // once the dialog shows.
        reasonEdit.requestFocus();
        builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Check if this number is already blocked
                BlockedNumber blockedNumber = SCDbHelper.getInstance().getBlockedNumbers().findByNumber(getNumber());
                // An already blocked number is left as it is. Its stored reason is not replaced by
                // the new text. A dialog made without a number, which it has no field to enter,
                // blocks nothing.
                if(blockedNumber == null && getNumber() != null) {
                    // Create the new blocked number
                    blockedNumber = new BlockedNumber(Utils.unformatFormattedSecureCallNumber(getNumber()), reasonEdit.getText().toString());

                    // Now Update
                    SCDbHelper.getInstance().getBlockedNumbers().add(blockedNumber);
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Stored in the field before the show listener is attached, so getAlertDialog returns the
        // same instance that onCreateDialog hands to the fragment framework.
        setAlertDialog(builder.create());
        getAlertDialog().setOnShowListener(this);

        return alertDialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
    }

    /////// GETTERS/SETTERS //////
    public BlockNumberDialogStyle getStyle() {
        return style;
    }

    public void setStyle(BlockNumberDialogStyle style) {
        this.style = style;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    public void setAlertDialog(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
    }

}
