/*
 * Lists the call history for one number, fixed at construction, in a RecyclerView. Each row shows
 * how long ago the call happened and an icon for its state. Answered calls also show their
 * formatted duration, while missed and failed calls hide the duration view. update re-queries the
 * history for the same number and redraws every row.
 */
package com.miveria.adapters;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miveria.R;
import com.miveria.models.storage.CallHistory;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.Utils;

import java.util.List;

public class HistoryDetailsItemAdapter extends RecyclerView.Adapter<HistoryDetailsItemAdapter.ContactDetailViewHolder>{

    private Context                   _context;
    private List<CallHistory>         _historyList;
    /**
     * Fixed for the adapter's lifetime; every reload queries the history by this number.
     */
    private final String              _number;

    public HistoryDetailsItemAdapter(Context context, String number) {
        _context = context;
        _number = number;
        this.bindData();
    }

    private void bindData() {
        // getItemCount treats a null result as zero rows, so onBindViewHolder is never reached
        // with a null list.
        _historyList = SCDbHelper.getInstance().getCallHistories().getByNumber(_number);
    }

    public void update() {
        this.bindData();
        this.notifyDataSetChanged();
    }

    @Override
    public ContactDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_content_history_details, parent, false);
        return new ContactDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactDetailViewHolder holder, int position) {
        CallHistory callHistory = _historyList.get(position);
        // The call date is passed as epoch milliseconds to the relative-time formatter, not shown
        // as a full timestamp.
        long dateMillis = callHistory.getDate().getTime();
        holder.dateTextView.setText(Utils.getRelativeTimeSpanString(dateMillis));
        // A state other than these five sets nothing, so a recycled row keeps the icon and
        // duration it last showed.
        switch (callHistory.getState()) {
            // missed
            case CallHistory.STATE_MISSED: {
                holder.stateImageView.setImageResource(R.drawable.ic_communication_call_missed_fail_24dp);
                // The text is cleared as well as hidden, so a recycled row cannot carry an old
                // duration.
                holder.durationTextView.setText("");
                holder.durationTextView.setVisibility(View.GONE);
                break;
            }

            // incoming, answered
            case CallHistory.STATE_INCOMING_SUCCESS: {
                holder.stateImageView.setImageResource(R.drawable.ic_communication_call_received_success_24dp);
                // Only answered calls show a duration; the adapter's context is passed along to
                // the formatter.
                holder.durationTextView.setText(Utils.getFormattedDuration(callHistory.getDuration(), _context));
                holder.durationTextView.setVisibility(View.VISIBLE);
                break;
            }

            // outgoing, answered
            case CallHistory.STATE_OUTGOING_SUCCESS: {
                holder.stateImageView.setImageResource(R.drawable.ic_communication_call_made_success_24dp);
                holder.durationTextView.setText(Utils.getFormattedDuration(callHistory.getDuration(), _context));
                holder.durationTextView.setVisibility(View.VISIBLE);
                break;
            }

            // incoming, failed
            case CallHistory.STATE_INCOMING_FAILED: {
                holder.stateImageView.setImageResource(R.drawable.ic_communication_call_received_fail_24dp);
                holder.durationTextView.setText("");
                holder.durationTextView.setVisibility(View.GONE);
                break;
            }

            // outgoing, failed
            case CallHistory.STATE_OUTGOING_FAILED: {
                holder.stateImageView.setImageResource(R.drawable.ic_communication_call_made_fail_24dp);
                holder.durationTextView.setText("");
                holder.durationTextView.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null history from the query yields an empty list rather than a failure.
        return _historyList == null ? 0 :_historyList.size();
    }

    /**
     * Holds the state icon, date and duration views of one row, looked up once per inflated row.
     */
    public class ContactDetailViewHolder extends RecyclerView.ViewHolder {

        public final AppCompatImageView stateImageView;
        public final TextView dateTextView;
        public final TextView durationTextView;

        public ContactDetailViewHolder(View view) {
            super(view);
            stateImageView = (AppCompatImageView) view.findViewById(R.id.history_detail_item_state_image);
            dateTextView = (TextView) view.findViewById(R.id.history_detail_item_date);
            durationTextView = (TextView) view.findViewById(R.id.history_detail_item_duration);
        }
    }
}
