/*
 * Opens from a call history id, loads that entry, and from then on works with its number. The
 * title shows the saved contact's name, or else the formatted number. The list shows every call
 * with that number, and the button places a call to it. The screen listens for database changes
 * and, on each one, rebinds the name and updates the list.
 */
package com.miveria;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.miveria.adapters.HistoryDetailsItemAdapter;
import com.miveria.data.IPersistable;
import com.miveria.data.Repository;
import com.miveria.models.SecureCallContext;
import com.miveria.models.storage.CallHistory;
import com.miveria.models.storage.Contact;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.StringHelper;
import com.miveria.utilities.Utils;

import java.util.UUID;

/**
 * Shows the number of one call history entry, given by the "historyId" extra (the id as a
 * string), or the saved contact's name, with every call made with that number and a call button.
 */
public class HistoryDetailsActivity extends AppCompatActivity implements Repository.DataChangeListener {

    /**
     * Extra key under which the caller passes the history entry id as a string.
     */
    private static final String HISTORY_ID = "historyId";

    /**
     * Taken from the entry once; the entry itself is not kept, so later changes to it are not
     * followed.
     */
    private String _number;
    private TextView _nameTextView;
    private HistoryDetailsItemAdapter _dataAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String historyId = getIntent().getStringExtra(HISTORY_ID);
        // A missing id, or an id with no stored entry, closes the screen; an id not in UUID form
        // makes UUID.fromString throw.
        CallHistory history = StringHelper.isNullOrEmpty(historyId)
                ? null
                : SCDbHelper.getInstance().getCallHistories().findById(UUID.fromString(historyId));
        if (history == null) {
            finish();
            return;
        }
        _number = history.getNumber();

        _nameTextView = (TextView) findViewById(R.id.history_details_name);
        // Bound before listening starts, so the title is filled even if no change ever arrives.
        bindName();

        findViewById(R.id.history_details_call_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureCallContext.getInstance().makeCallRequest(_number);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.history_details_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is kept so onDataChange can update it in place instead of replacing it.
        _dataAdapter = new HistoryDetailsItemAdapter(this, _number);
        recyclerView.setAdapter(_dataAdapter);

        // Matched by unbindListener in onDestroy.
        SCDbHelper.getInstance().bindListener(this);
    }

    @Override
    protected void onDestroy() {
        SCDbHelper.getInstance().unbindListener(this);
        super.onDestroy();
    }

    /**
     * A saved contact with a name shows its name, any other number the formatted number.
     */
    private void bindName() {
        // Looks the number up among contacts each time, so a contact saved or renamed later shows
        // up after the next change.
        Contact contact = SCDbHelper.getInstance().getContacts().findByNumber(_number);
        if (contact != null && !contact.getName().isEmpty()) {
            _nameTextView.setText(contact.getName());
        } else {
            _nameTextView.setText(Utils.formatSecureCallNumber(_number));
        }
    }

    @Override
    public <T extends IPersistable> void onDataChange(Repository<T> repository) {
        // Changes may be reported off the UI thread, and both steps touch views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindName();
                _dataAdapter.update();
            }
        });
    }
}
