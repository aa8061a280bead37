/*
 * Shows contacts from SCDbHelper in a RecyclerView: all of them, or only those matching the
 * current search text. setSearchText reloads only when the text actually changes, while update
 * always reloads; both then redraw every row. Each row shows the contact's name, or its formatted
 * number when the name is empty, followed by the blocked label when the number is on the blocked
 * list, plus an avatar colored from the number. The call button sends a call request, tapping the
 * row opens ContactDetailsActivity with the contact id, and a long press opens
 * ContactActionDialog.
 */
package com.miveria.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miveria.ContactDetailsActivity;
import com.miveria.R;
import com.miveria.fragments.ContactActionDialog;
import com.miveria.models.SecureCallContext;
import com.miveria.models.storage.BlockedNumber;
import com.miveria.models.storage.Contact;
import com.miveria.ui.AvatarView;
import com.miveria.ui.ColorHelper;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.StringHelper;
import com.miveria.utilities.Utils;

import java.util.List;

public class ContactItemAdapter extends RecyclerView.Adapter<ContactItemAdapter.ContactViewHolder> {

    private Context                   _context;
    private FragmentManager           _fragmentManager;
    private ContactActionDialog       _contactActionDialog;
    private List<Contact>             _contactList;
    /**
     * Null or empty means no filter, and bindData then loads every contact.
     */
    private String                    _searchText;

    public ContactItemAdapter(Context context, FragmentManager fragmentManager) {
        _context = context;
        _fragmentManager = fragmentManager;
        this.bindData();
    }

    /**
     * The query is chosen from _searchText, so any change to that field needs this call to keep
     * the list in step.
     */
    private void bindData() {
        _contactList = this.hasSearchText()
                ? SCDbHelper.getInstance().getContacts().getBySearchText(_searchText)
                : SCDbHelper.getInstance().getContacts().get();
    }

    public void update() {
        this.bindData();
        this.notifyDataSetChanged();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        // Only a safeguard: an empty list gives getItemCount 0, so no row should be bound.
        if (_contactList.size() == 0) {
            return;
        }

        final Contact contact = _contactList.get(position);
        // The blocked list is checked on every bind, so a number blocked elsewhere shows its label
        // after the next redraw.
        BlockedNumber blockedNumber = SCDbHelper.getInstance().getBlockedNumbers().findByNumber(contact.getNumber());
        // There are four cases, named or unnamed and blocked or not; for example, an unnamed
        // blocked contact shows its formatted number, a space, then the blocked string.
        if (contact.getName().length() > 0) {
            if (blockedNumber == null) {
                holder.nameTextView.setText(contact.getName());
            } else {
                holder.nameTextView.setText(contact.getName() + " " + _context.getResources().getString(R.string.blocked));
            }
        } else if (blockedNumber == null) {
            holder.nameTextView.setText(Utils.formatSecureCallNumber(contact.getNumber()));
        } else {
            holder.nameTextView.setText(Utils.formatSecureCallNumber(contact.getNumber()) + " " + _context.getResources().getString(R.string.blocked));
        }

        String shortName = contact.getShortName();
        if (shortName == null || shortName.isEmpty()) {
            // Fallback initials keep the avatar from being blank when a contact has no short name.
            shortName = "??";
        }

        // The fill color is taken from the number through ColorHelper, not from the name.
        holder.avatarView.setFillColor(ColorHelper.colorizeNumber(contact.getNumber()));
        holder.avatarView.setText(shortName);

        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureCallContext.getInstance().makeCallRequest(contact.getNumber());
                Log.d("CALL_BUTTON", "Name = " + contact.getName() + " number = " + contact.getNumber());
            }
        });

        holder.contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("NAME", "Name = " + contact.getName() + " number = " + contact.getNumber());
                Intent intent = new Intent(_context, ContactDetailsActivity.class);
                // The id is passed as a string under the key contactId, so the receiving screen
                // must read it under the same key.
                intent.putExtra("contactId", contact.getId().toString());
                _context.startActivity(intent);
            }
        });

        holder.contactLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Every long press builds a new dialog and stores it in _contactActionDialog,
                // replacing any earlier one.
                _contactActionDialog = ContactActionDialog.newInstance(_context, contact, null);
                _contactActionDialog.show(_fragmentManager, "contactActionDialog");
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return _contactList.size();
    }

    public boolean hasSearchText() {
        return !StringHelper.isNullOrEmpty(_searchText);
    }

    public void setSearchText(String searchText) {
        // Comparing the old and new text first means repeating the same text skips both the
        // database query and the redraw.
        if(!StringHelper.isEqual(_searchText, searchText)) {
            _searchText = searchText;
            this.bindData();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Static holder caching one row's views, with mView keeping the whole row.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView nameTextView;
        public final AvatarView avatarView;
        public final ImageButton callButton;
        public final View contactLayout;

        public ContactViewHolder(View view) {
            super(view);
            mView = view;
            nameTextView = (TextView) view.findViewById(R.id.content_contact_item_name);
            avatarView = (AvatarView) view.findViewById(R.id.content_contact_item_avatar);
            callButton = (ImageButton) view.findViewById(R.id.content_contact_item_call_button);
            contactLayout = view.findViewById(R.id.content_contact_item_container);
        }
    }
}
