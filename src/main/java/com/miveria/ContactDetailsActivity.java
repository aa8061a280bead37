/*
 * Shows one contact with its call history and offers call, message and edit actions. onCreate
 * reads the id from the intent, binds the views and registers with the database helper as a
 * data-change listener; onDestroy unregisters. bindContact reloads the contact on every database
 * change and keeps _contact current for the click handlers, which read its number at click time.
 * If the contact disappears, the screen finishes.
 */
package com.miveria;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.miveria.adapters.HistoryDetailsItemAdapter;
import com.miveria.data.IPersistable;
import com.miveria.data.Repository;
import com.miveria.models.SecureCallContext;
import com.miveria.models.storage.Contact;
import com.miveria.ui.AvatarView;
import com.miveria.ui.ColorHelper;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.StringHelper;
import com.miveria.utilities.Utils;

import java.util.UUID;

/**
 * Shows one contact, given by the "contactId" extra (the id as a string), with the calls made
 * with its number. It can call, open the conversation or edit the contact, and refreshes when the
 * database changes; a contact that no longer exists closes the screen.
 */
public class ContactDetailsActivity extends AppCompatActivity implements Repository.DataChangeListener {

    /**
     * Extra key under which the caller passes the contact id as a string.
     */
    private static final String CONTACT_ID = "contactId";

    /**
     * Parsed once in onCreate; each refresh looks the contact up again by this id.
     */
    private UUID _contactId;
    /**
     * Reloaded by bindContact, so the buttons always use the latest stored number.
     */
    private Contact _contact;

    private AvatarView _avatarView;
    private TextView _nameTextView;
    private TextView _numberTextView;
    private TextView _notesTextView;
    private RecyclerView _historyRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A missing or empty id closes the screen before any view is bound.
        String contactId = getIntent().getStringExtra(CONTACT_ID);
        if (StringHelper.isNullOrEmpty(contactId)) {
            finish();
            return;
        }
        // UUID.fromString throws IllegalArgumentException if the extra is not in UUID form.
        _contactId = UUID.fromString(contactId);

        _avatarView = (AvatarView) findViewById(R.id.contact_details_avatar);
        _nameTextView = (TextView) findViewById(R.id.contact_details_name);
        _numberTextView = (TextView) findViewById(R.id.contact_details_number);
        _notesTextView = (TextView) findViewById(R.id.contact_details_notes);

        _historyRecyclerView = (RecyclerView) findViewById(R.id.contact_details_history_recycler_view);
        _historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.contact_details_call_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureCallContext.getInstance().makeCallRequest(_contact.getNumber());
            }
        });

        findViewById(R.id.contact_details_message_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactDetailsActivity.this, MessagesActivity.class);
                intent.putExtra(MessagesActivity.CONTACT_NUMBER, _contact.getNumber());
                startActivity(intent);
            }
        });

        // The first bind comes before listening, so the views are filled before any change
        // arrives.
        bindContact();
        SCDbHelper.getInstance().bindListener(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the database helper no longer calls back into a destroyed screen.
        SCDbHelper.getInstance().unbindListener(this);
        super.onDestroy();
    }

    /**
     * Reads the contact again and shows it; the call list is reloaded for its (maybe edited)
     * number.
     */
    private void bindContact() {
        // findById returning null means the contact was deleted, for example while this screen was
        // open.
        _contact = SCDbHelper.getInstance().getContacts().findById(_contactId);
        if (_contact == null) {
            finish();
            return;
        }

        String number = Utils.formatSecureCallNumber(_contact.getNumber());
        // An unnamed contact shows its formatted number as its name.
        _nameTextView.setText(_contact.getName().isEmpty() ? number : _contact.getName());
        _numberTextView.setText(number);
        _notesTextView.setText(_contact.getNotes());
        // An empty short name shows a question mark in the avatar.
        _avatarView.setText(_contact.getShortName().isEmpty() ? "?" : _contact.getShortName());
        _avatarView.setFillColor(ColorHelper.colorizeNumber(_contact.getNumber()));

        // A new adapter on each bind so the history follows the contact's number if an edit
        // changed it.
        _historyRecyclerView.setAdapter(new HistoryDetailsItemAdapter(this, _contact.getNumber()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_details_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            Intent intent = new Intent(this, AddContactActivity.class);
            // The contact's name, number and notes go to the edit screen as extras keyed by these
            // names.
            intent.putExtra("name", _contact.getName());
            intent.putExtra("number", _contact.getNumber());
            intent.putExtra("notes", _contact.getNotes());
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public <T extends IPersistable> void onDataChange(Repository<T> repository) {
        // The change may be reported off the UI thread; views are only touched on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A refresh after finishing has begun could call finish again or touch torn-down
                // views, so it is skipped.
                if (!isFinishing()) {
                    bindContact();
                }
            }
        });
    }
}
