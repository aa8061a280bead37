/*
 * Feeds a ListView with chat messages held in an in-memory list, in the order they were added.
 * Callers append one message or a batch, and each append tells the list to redraw. getView picks
 * one of two row layouts depending on whether the message is the user's own.
 */
package com.miveria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miveria.models.storage.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
    private List<Message> _messages = new ArrayList<>();
    private Context _context;

    public MessageAdapter(Context context) {
        _context = context;
    }

    public void add(Message message) {
        _messages.add(message);
        notifyDataSetChanged();
    }

    /**
     * Adds the batch in its own order after the existing messages, and one notification covers the
     * whole batch.
     */
    public void add(List<Message> messages) {
        _messages.addAll(messages);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _messages.size();
    }

    @Override
    public Object getItem(int position) {
        return _messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id; since rows are only appended, an existing row keeps
        // its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MessageViewHolder holder = new MessageViewHolder();
        LayoutInflater messageInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Message message = _messages.get(position);

        // Own messages inflate my_message and the others their_message; both fill message_body
        // with the text and tag the new row with its holder.
        if (message.IsOwnMessage()) {
            convertView = messageInflater.inflate(R.layout.my_message, null);
            holder.messageBody = (TextView) convertView.findViewById(R.id.message_body);
            convertView.setTag(holder);
            holder.messageBody.setText(message.getMessage());
        } else {
            convertView = messageInflater.inflate(R.layout.their_message, null);
            holder.messageBody = (TextView) convertView.findViewById(R.id.message_body);
            convertView.setTag(holder);
            holder.messageBody.setText(message.getMessage());

        }

        return convertView;
    }
}
