/*
 * Backs a RecyclerView of blocked numbers loaded from SCDbHelper. Each row shows the number with
 * an optional reason, and outside DEFAULT mode it also shows a checkbox for picking rows. Whenever
 * a row attaches, the adapter registers itself with BlockedNumberActivity as its
 * IBlockedNumberActivity handler, so the activity can switch modes through updateMode and ask for
 * removeSelected. The selection lives in _selectedBlockedNumbers: a row bound in selection mode
 * creates it if it is missing, and a row bound in DEFAULT mode sets it back to null.
 * removeSelected asks for confirmation in a dialog, then deletes the chosen entries from the
 * database and from the in-memory list, and returns to DEFAULT mode.
 */
package com.miveria.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miveria.BaseApplication;
import com.miveria.BlockedNumberActivity;
import com.miveria.R;
import com.miveria.models.storage.BlockedNumber;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * _context is cast to Activity on detach and to BlockedNumberActivity in the dialog handlers, so
 * it must be that activity.
 */
public class BlockedNumbersItemAdapter extends RecyclerView.Adapter<BlockedNumbersItemAdapter.BlockedNumberViewHolder>
    implements BlockedNumberActivity.IBlockedNumberActivity {

    private Context                                         _context;
    private BlockedNumberActivity.BlockedNumberActivityMode _mode;
    /**
     * Loaded by bindData; removeSelected edits this same list in place, so getItemCount reflects
     * deletions without a reload.
     */
    private List<BlockedNumber>                             _blockedNumbers;
    /**
     * Null means nothing is selected; contains and remove on this list rely on BlockedNumber's
     * equals.
     */
    private List<BlockedNumber>                             _selectedBlockedNumbers;

    public BlockedNumbersItemAdapter(Context context) {
        _context = context;
        // Starting in DEFAULT means no checkboxes show and no selection list exists until the
        // activity switches mode.
        this.setMode(BlockedNumberActivity.BlockedNumberActivityMode.DEFAULT);
        this.bindData();
    }

    @Override
    public void onViewDetachedFromWindow(BlockedNumberViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Rows also leave the window while scrolling; the adapter stays registered until its
        // screen is destroyed. Each attached row registers it (once).
        if (((Activity) _context).isDestroyed()) {
            BlockedNumberActivity.detachBlockedActivityHandler(this);
        }
    }

    @Override
    public void onViewAttachedToWindow(BlockedNumberViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        BlockedNumberActivity.attachBlockedNumberActivityHandler(this);
    }

    private void bindData() {
        _blockedNumbers = SCDbHelper.getInstance().getBlockedNumbers().get();
    }

    /**
     * Reloads from the database and redraws every row, which also reapplies the checkbox state for
     * the current mode.
     */
    public void update() {
        this.bindData();
        this.notifyDataSetChanged();
    }

    @Override
    public BlockedNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_content_blocked_numbers, parent, false);
        return new BlockedNumberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BlockedNumberViewHolder holder, int position) {
        // Only a safeguard: with an empty list getItemCount is 0, so no row should be bound.
        if (_blockedNumbers.size() <= 0) {
            return;
        }

        if (this.getMode() == BlockedNumberActivity.BlockedNumberActivityMode.DEFAULT) {
            holder.selectionCheckBox.setVisibility(View.GONE);
            holder.selectionCheckBox.setChecked(false);
            // In DEFAULT mode the selection becomes null, which removeSelected treats as nothing
            // selected. In selection mode it lasts through rebinds and scrolling.
            _selectedBlockedNumbers = null;

        } else {
            holder.selectionCheckBox.setVisibility(View.VISIBLE);
            // The first row bound after leaving DEFAULT mode creates the list, and later binds
            // reuse it.
            if (_selectedBlockedNumbers == null) {
                _selectedBlockedNumbers = new ArrayList<>();
            }
        }

        final BlockedNumber blockedNumber = _blockedNumbers.get(position);
        if (_selectedBlockedNumbers != null) {
            // Recycled holders keep their old check state, so it is restored from the selection on
            // every bind.
            holder.selectionCheckBox.setChecked(_selectedBlockedNumbers.contains(blockedNumber));
        }
        holder.blockedNumber.setText(Utils.formatSecureCallNumber(blockedNumber.getNumber()));

        // Both text views get height 0 and share the row by weight: weight 0 collapses a view,
        // weight 1 gives it an equal share.
        LinearLayout.LayoutParams collapsedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.0f);
        LinearLayout.LayoutParams equalShareParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);

        // With a reason both views get weight 1, so each takes half the row; the number sits at
        // the bottom of the top half and the reason at the top of the bottom half, meeting in the
        // middle.
        if (blockedNumber.getReason().length() > 0) {
            holder.blockedNumber.setLayoutParams(equalShareParams);
            holder.blockedNumber.setGravity(Gravity.BOTTOM);
            holder.blockReason.setGravity(Gravity.TOP);
            holder.blockReason.setLayoutParams(equalShareParams);
            holder.blockReason.setText(blockedNumber.getReason());
            // Selecting the view is what lets a marquee-ellipsized TextView scroll; whether
            // marquee is on is set by the layout.
            holder.blockReason.setSelected(true);

        } else {
            holder.blockedNumber.setLayoutParams(equalShareParams);
            holder.blockedNumber.setGravity(Gravity.CENTER_VERTICAL);
            // Without a reason the reason view collapses to zero height, so the number fills the
            // row and is centered vertically.
            holder.blockReason.setLayoutParams(collapsedParams);
            holder.blockReason.setText("");
        }

        // Each bind replaces the previous listener, so a recycled checkbox always acts on its
        // current row's entry; the checkbox is visible only outside DEFAULT mode, where the
        // selection list exists.
        holder.selectionCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checkbox toggles before onClick runs, so isChecked already gives the new
                // state.
                if (((CheckBox) v).isChecked()) {
                    Log.d("isChecked", blockedNumber.getId().toString());
                    _selectedBlockedNumbers.add(blockedNumber);
                } else {
                    _selectedBlockedNumbers.remove(blockedNumber);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return _blockedNumbers.size();
    }

    public BlockedNumberActivity.BlockedNumberActivityMode getMode() {
        return _mode;
    }

    public void setMode(BlockedNumberActivity.BlockedNumberActivityMode mode) {
        _mode = mode;
    }

    @Override
    public void updateMode(BlockedNumberActivity.BlockedNumberActivityMode mode) {
        this.updateModeInternal(mode);
    }

    /**
     * Redrawing every row shows or hides the checkboxes; on entering DEFAULT, the next row bound
     * also clears the selection.
     */
    private void updateModeInternal(BlockedNumberActivity.BlockedNumberActivityMode mode) {
        this.setMode(mode);
        notifyDataSetChanged();
    }

    @Override
    public void removeSelected() {
        // Returns without a dialog when nothing was ticked, including in DEFAULT mode, where the
        // selection is null.
        if (_selectedBlockedNumbers == null || _selectedBlockedNumbers.size() == 0) {
            return;
        }

        Context activityContext;
        // Uses the last activity as the dialog's context when there is one, and falls back to the
        // application context.
        if(BaseApplication.getLastActivity() != null){
            activityContext = BaseApplication.getLastActivity();
        }
        else {
            activityContext = BaseApplication.getContext();
        }

        // One selected entry gets a message naming its formatted number; two or more get the
        // generic plural message.
        String message = _selectedBlockedNumbers.size() > 1
                ? activityContext.getResources().getString(R.string.do_you_want_to_unblock_numbers)
                : String.format("%s\n%s ?", activityContext.getResources().getString(R.string.do_you_want_to_unblock),
                        Utils.formatSecureCallNumber(_selectedBlockedNumbers.get(0).getNumber()));

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton(activityContext.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Each entry is removed from storage by id and from the in-memory list, so
                        // its row disappears without a reload.
                        for(BlockedNumber blockedNumber : _selectedBlockedNumbers) {
                            SCDbHelper.getInstance().getBlockedNumbers().remove(blockedNumber.getId());
                            _blockedNumbers.remove(blockedNumber);
                        }

                        ((BlockedNumberActivity)_context).deactivateSelectionMode();
                        // Back in DEFAULT, the redraw hides the checkboxes and binding clears the
                        // selection.
                        updateModeInternal(BlockedNumberActivity.BlockedNumberActivityMode.DEFAULT);
                        dialog.dismiss();
                    }
                });
        // Cancelling keeps every number blocked but still leaves selection mode.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((BlockedNumberActivity)_context).deactivateSelectionMode();
                updateModeInternal(BlockedNumberActivity.BlockedNumberActivityMode.DEFAULT);
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Holds one row's number, reason and checkbox views, looked up once per inflated row.
     */
    public class BlockedNumberViewHolder extends RecyclerView.ViewHolder {

        public final TextView blockedNumber;
        public final TextView blockReason;
        public final CheckBox selectionCheckBox;

        public BlockedNumberViewHolder(View view) {
            super(view);
            blockedNumber = (TextView) view.findViewById(R.id.blocked_number);
            blockReason = (TextView) view.findViewById(R.id.block_reason);
            selectionCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
        }
    }
}
