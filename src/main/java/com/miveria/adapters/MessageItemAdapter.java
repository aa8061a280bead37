/*
 * Lists every stored contact as a row in a RecyclerView. bindData loads the full contact list, and
 * update reloads it and redraws all rows. Each bind checks the blocked-number table for the
 * contact's number and adds a "blocked" label to the shown name when a match exists. Each row gets
 * a coloured avatar, and tapping a row opens MessagesActivity for that contact's number.
 */
package com.miveria.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miveria.MessagesActivity;
import com.miveria.R;
import com.miveria.models.storage.BlockedNumber;
import com.miveria.models.storage.Contact;
import com.miveria.ui.AvatarView;
import com.miveria.ui.ColorHelper;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.Utils;

import java.util.List;

public class MessageItemAdapter extends RecyclerView.Adapter<MessageItemAdapter.ContactViewHolder> {

    private List<Contact> _contactList;
    private Context _context;
    private FragmentManager _fragmentManager;

    public MessageItemAdapter(Context context, FragmentManager fragmentManager)
    {
        _context = context;
        _fragmentManager = fragmentManager;
        bindData();
    }

    /**
     * Unfiltered: every contact becomes a row, blocked ones included, since blocking only changes
     * the label.
     */
    private void bindData() {
        _contactList = SCDbHelper.getInstance().getContacts().get();
    }

    public void update() {
        bindData();
        notifyDataSetChanged();
    }



    @Override
    public MessageItemAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_item, parent, false);
        return new MessageItemAdapter.ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageItemAdapter.ContactViewHolder holder, final  int position) {




        // With an empty list the holder is left untouched instead of calling get(position).
        if (_contactList.size() == 0) { return; }
        final Contact contact = _contactList.get(position);
        // Looked up per bind; a non-null result marks the contact as blocked.
        final BlockedNumber blockedNumber = SCDbHelper.getInstance().getBlockedNumbers().findByNumber(contact.getNumber());
        // Name
        if (contact.getName().length() > 0) {
            // A named, blocked contact shows its name, a space and the blocked string resource.
            if (blockedNumber == null)
                holder.nameTextView.setText(contact.getName());
            else
                holder.nameTextView.setText(contact.getName() + " " +_context.getResources().getString(R.string.blocked) );
        } else {
            // With no name, the formatted number stands in, and the blocked suffix is added the
            // same way.
            if (blockedNumber == null)
                holder.nameTextView.setText(Utils.formatSecureCallNumber(contact.getNumber()));
            else
                holder.nameTextView.setText(Utils.formatSecureCallNumber(contact.getNumber()) + " " +_context.getResources().getString(R.string.blocked));
        }


        // Avatar
        String shortName = contact.getShortName();
        // Null or empty short names fall back to "??" so the avatar never shows blank text.
        if (shortName == null || shortName.isEmpty()) { shortName = "??"; }
        holder.avatarView.setFillColor(ColorHelper.colorizeNumber(contact.getNumber()));
        holder.avatarView.setText(shortName);

        holder.contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The conversation is keyed by the contact's number, passed under "contactNumber".
                Intent in = new Intent(_context, MessagesActivity.class);
                in.putExtra("contactNumber", contact.getNumber());
                _context.startActivity(in);
            }
        });


    }

    @Override
    public int getItemCount() {
        return _contactList.size();
    }






    /**
     * Caches the row's name, avatar and clickable container so each bind reuses them.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView nameTextView;
        public final AvatarView avatarView;
        public final View contactLayout;

        public ContactViewHolder(View view) {
            super(view);
            mView = view;
            nameTextView = (TextView) mView.findViewById(R.id.content_message_item_name);

            avatarView = (AvatarView) mView.findViewById(R.id.content_message_item_avatar);
            contactLayout = mView.findViewById(R.id.content_message_item_container);
        }
    }

}
