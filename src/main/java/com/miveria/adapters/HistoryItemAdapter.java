/*
 * Shows call-history rows in a RecyclerView, loaded from the SCDbHelper singleton and narrowed by
 * a filter value. bindData replaces the whole list for the current filter. update and
 * setCurrentFilter rebuild it and redraw every row, so database changes show only after one of
 * them is called. For each row, onBindViewHolder looks up a contact by the call's number and fills
 * the name, avatar, time and state icon. It also attaches three handlers: the call button places a
 * call, a tap opens HistoryDetailsActivity, and a long press shows a dialog chosen by whether a
 * contact was found.
 */
package com.miveria.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.miveria.HistoryDetailsActivity;
import com.miveria.R;
import com.miveria.fragments.ContactActionDialog;
import com.miveria.fragments.RecentActionDialog;
import com.miveria.models.SecureCallContext;
import com.miveria.models.storage.CallHistory;
import com.miveria.models.storage.Contact;
import com.miveria.ui.AvatarView;
import com.miveria.ui.CallHistoryFilter;
import com.miveria.ui.ColorHelper;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.Utils;

import java.util.List;

public class HistoryItemAdapter extends RecyclerView.Adapter<HistoryItemAdapter.HistoryViewHolder> {
    /**
     * Replaced as a whole by bindData, never edited in place; getItemCount, getValueAt and
     * onBindViewHolder all index into it.
     */
    private List<CallHistory> _historyList;
    Context _context;
    private FragmentManager _fragmentManager;

    /**
     * NONE matches no case in bindData, so it falls to the default branch and loads every history
     * entry.
     */
    private int _currentFilter = CallHistoryFilter.NONE;

    /**
     * Set by the long-press handler below to the dialog it last showed; each long press overwrites
     * the previous reference.
     */
    public ContactActionDialog contactActionDialog;
    public RecentActionDialog recentActionDialog;

    public HistoryItemAdapter(Context context, FragmentManager fragmentManager) {
        super();
        _context = context;
        _fragmentManager = fragmentManager;
        // Loading here means the list is non-null before the RecyclerView first asks for
        // getItemCount.
        bindData();
    }



    private void bindData() {

        // Any value other than the three listed constants, including NONE, takes the default
        // branch.
        switch (_currentFilter) {
            case CallHistoryFilter.MISSED:
                _historyList = SCDbHelper.getInstance().getCallHistories().getMissedCalls();
                break;
            case CallHistoryFilter.OUTGOING:
                _historyList = SCDbHelper.getInstance().getCallHistories().getOutgoingCalls();
                break;
            case CallHistoryFilter.INCOMING:
                _historyList = SCDbHelper.getInstance().getCallHistories().getIncomingCalls();
                break;
            default: // all
                _historyList = SCDbHelper.getInstance().getCallHistories().get();
        }




    }

    /**
     * Uses notifyDataSetChanged rather than per-item notifications, because bindData swaps in a
     * new list with no record of what changed.
     */
    public void update() {
        bindData();
        notifyDataSetChanged();
    }




    @Override
    public HistoryItemAdapter.HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_recent_item, parent, false);
        return new HistoryItemAdapter.HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HistoryItemAdapter.HistoryViewHolder holder, int position) {
        final CallHistory history = _historyList.get(position);
        // The contact lookup runs on every bind; a null result means the number is not in the
        // contacts table and selects the unknown-caller look below.
        final Contact contact = SCDbHelper.getInstance().getContacts().findByNumber(history.getNumber());
        long dateFromEpoch  = _historyList.get(position).getDate().getTime();


        // Name and avatar
        if (contact == null) {





            // An unknown caller shows the formatted number, a "?" avatar and a fixed grey fill.
            holder.callerNameTextView.setText(Utils.formatSecureCallNumber(_historyList.get(position).getNumber()));
            holder.avatarImageView.setText("?");
            holder.avatarImageView.setFillColor(Color.parseColor("#cccccc"));
        }
        else {


            // A contact with an empty name falls back to its formatted number; the avatar colour
            // is derived from the history number, not the contact's.
            holder.callerNameTextView.setText(contact.getName().isEmpty() ? Utils.formatSecureCallNumber(contact.getNumber()): contact.getName());
            holder.avatarImageView.setText(contact.getShortName().isEmpty() ? "?" : contact.getShortName());
            holder.avatarImageView.setFillColor(ColorHelper.colorizeNumber(history.getNumber()));
        }
        // The stored Date is turned into epoch milliseconds above and shown as a relative span.
        holder.timeAgoTextView.setText(Utils.getRelativeTimeSpanString(dateFromEpoch));

        // States not listed here leave the image view as it was.
        switch (history.getState()) {
            case CallHistory.STATE_INCOMING_SUCCESS: holder.stateImageView.setImageResource(R.drawable.ic_communication_call_received_success_24dp); break;
            case CallHistory.STATE_OUTGOING_SUCCESS: holder.stateImageView.setImageResource(R.drawable.ic_communication_call_made_success_24dp); break;
            case CallHistory.STATE_MISSED: holder.stateImageView.setImageResource(R.drawable.ic_communication_call_missed_fail_24dp); break;
            case CallHistory.STATE_INCOMING_FAILED: holder.stateImageView.setImageResource(R.drawable.ic_communication_call_received_fail_24dp); break;
            case CallHistory.STATE_OUTGOING_FAILED: holder.stateImageView.setImageResource(R.drawable.ic_communication_call_made_fail_24dp); break;
            default: break;
        }

        // Listeners capture this bind's contact and history, and each rebind of a recycled holder
        // replaces them with the new row's handlers.
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contact != null)
                {
                    Log.d("HISTORY", "Name = " + contact.getName() + " number = " + history.getNumber());

                }
                else{
                    Log.d("HISTORY", "number = " + history.getNumber());
                }

                // Dials the number recorded in the history entry, whether or not a contact
                // matched.
                SecureCallContext.getInstance().makeCallRequest(history.getNumber());
            }
        });

        holder.touchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contact != null)
                {
                    Log.d("HISTORY", "Name = " + contact.getName() + " number = " + history.getNumber());

                }
                else{
                    Log.d("HISTORY", "number = " + history.getNumber());
                }

                Intent in = new Intent(_context, HistoryDetailsActivity.class);
                // The id is sent as a String under "historyId", so the receiving activity must
                // read a string extra.
                in.putExtra("historyId", history.getId().toString());
                _context.startActivity(in);
            }
        });

        // Returning true consumes the long press, so the tap handler above does not also run.
        holder.touchArea.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (contact == null) {
                    recentActionDialog = RecentActionDialog.newInstance(_context, history);
                    recentActionDialog.show(_fragmentManager, "recentActionDialog");
                }
                else {
                    contactActionDialog = ContactActionDialog.newInstance(_context, contact, history);
                    contactActionDialog.show(_fragmentManager, "contactActionDialog");
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return _historyList.size();
    }








    /**
     * Looks up the child views once per inflated row so binding does not repeat findViewById.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView timeAgoTextView;
        public final ImageButton callButton;
        public final ImageView stateImageView;
        public final TextView callerNameTextView;
        public final View touchArea;
        public final AvatarView avatarImageView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            callerNameTextView = (TextView) view.findViewById(R.id.content_recent_item_name);
            timeAgoTextView = (TextView) view.findViewById(R.id.historyItemTimeAgo);
            stateImageView = (ImageView) view.findViewById(R.id.historyItemState);
            avatarImageView = (AvatarView) view.findViewById(R.id.content_recent_item_avatar);
            callButton = (ImageButton) view.findViewById(R.id.content_recent_item_call_button);
            touchArea = view.findViewById(R.id.content_recent_item_container);
        }
    }

    /**
     * Position indexes the currently filtered list, so after a filter change the same position can
     * refer to a different call.
     */
    public CallHistory getValueAt(int position) { return  _historyList.get(position); }


    public int getCurrentFilter() {
        return _currentFilter;
    }

    /**
     * Always reloads and redraws, even when the new filter equals the current one.
     */
    public void setCurrentFilter(int currentFilter) {
        this._currentFilter = currentFilter;
        update();
    }

}
