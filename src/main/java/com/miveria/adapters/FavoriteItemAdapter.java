/*
 * Lists favorite contacts from SCDbHelper in a RecyclerView, reusing the contact_item row layout.
 * Rows are built as in ContactItemAdapter: the name or formatted number with the blocked label
 * when the number is on the blocked list, an avatar colored from the number, and a call button.
 * Tapping the row opens ContactDetailsActivity and a long press opens ContactActionDialog. There
 * is no search, and update reloads the favorites and redraws every row.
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
import com.miveria.utilities.Utils;

import java.util.List;

public class FavoriteItemAdapter extends RecyclerView.Adapter<FavoriteItemAdapter.FavoriteViewHolder> {

    private Context                   _context;
    private FragmentManager           _fragmentManager;
    private ContactActionDialog       _contactActionDialog;
    private List<Contact>             _contactList;

    public FavoriteItemAdapter(Context context, FragmentManager fragmentManager) {
        _context = context;
        _fragmentManager = fragmentManager;
        this.bindData();
    }

    private void bindData() {
        // There is no filter state; the list comes only from getFavorites, and update is how it
        // gets refreshed.
        _contactList = SCDbHelper.getInstance().getContacts().getFavorites();
    }

    public void update() {
        this.bindData();
        this.notifyDataSetChanged();
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);
        return new FavoriteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {
        // Only a safeguard: an empty list gives getItemCount 0, so no row should be bound.
        if (_contactList.size() == 0) {
            return;
        }

        final Contact contact = _contactList.get(position);
        // Checked on every bind, so the blocked label follows the current blocked list after each
        // redraw.
        BlockedNumber blockedNumber = SCDbHelper.getInstance().getBlockedNumbers().findByNumber(contact.getNumber());
        if (contact.getName().length() > 0) {
            if (blockedNumber == null) {
                holder.nameTextView.setText(contact.getName());
            } else {
                // String.format joins the name and the blocked label with a single space, giving
                // name + " " + label.
                holder.nameTextView.setText(String.format("%s %s", contact.getName(), _context.getResources().getString(R.string.blocked)));
            }
        } else if (blockedNumber == null) {
            holder.nameTextView.setText(Utils.formatSecureCallNumber(contact.getNumber()));
        } else {
            holder.nameTextView.setText(String.format("%s %s", Utils.formatSecureCallNumber(contact.getNumber()), _context.getResources().getString(R.string.blocked)));
        }

        String shortName = contact.getShortName();
        if (shortName == null || shortName.isEmpty()) {
            // Fallback initials keep the avatar from being blank when a contact has no short name.
            shortName = "??";
        }

        holder.avatarView.setFillColor(ColorHelper.colorizeNumber(contact.getNumber()));
        holder.avatarView.setText(shortName);

        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call request uses the raw stored number, not the formatted text shown in the
                // row.
                SecureCallContext.getInstance().makeCallRequest(contact.getNumber());
                Log.d("CALL_BUTTON", "Name = " + contact.getName() + " number = " + contact.getNumber());
            }
        });

        holder.contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("NAME", "Name = " + contact.getName() + " number = " + contact.getNumber());
                Intent intent = new Intent(_context, ContactDetailsActivity.class);
                // The id goes as a string under the key contactId, the same key ContactItemAdapter
                // uses.
                intent.putExtra("contactId", contact.getId().toString());
                _context.startActivity(intent);
            }
        });

        holder.contactLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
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

    /**
     * Static holder caching the name, avatar, call button and clickable container of one row.
     */
    public static class FavoriteViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameTextView;
        public final AvatarView avatarView;
        public final ImageButton callButton;
        public final View contactLayout;

        public FavoriteViewHolder(View view) {
            super(view);
            nameTextView = (TextView) view.findViewById(R.id.content_contact_item_name);
            avatarView = (AvatarView) view.findViewById(R.id.content_contact_item_avatar);
            callButton = (ImageButton) view.findViewById(R.id.content_contact_item_call_button);
            contactLayout = view.findViewById(R.id.content_contact_item_container);
        }
    }
}
