/*
 * Edits the three reject messages held in SecureCallSettings. onCreate fills each field from the
 * stored message, and the save item writes all three trimmed texts back, commits them and closes
 * the screen. Leaving by other routes discards the edits.
 */
package com.miveria;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * Edits the three messages offered when an incoming call is denied with a message. A field left
 * empty keeps the built-in message, which the field shows as its hint.
 */
public class CallRejectMessageActivity extends AppCompatActivity {

    private EditText _firstMessageEdit;
    private EditText _secondMessageEdit;
    private EditText _thirdMessageEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_reject_message);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        SecureCallSettings settings = SecureCallSettings.getInstance();
        _firstMessageEdit = (EditText) findViewById(R.id.call_reject_message_first_edit);
        _secondMessageEdit = (EditText) findViewById(R.id.call_reject_message_second_edit);
        _thirdMessageEdit = (EditText) findViewById(R.id.call_reject_message_third_edit);
        // Each field starts with the stored message, so saving unchanged fields writes the same
        // values back.
        _firstMessageEdit.setText(settings.getFirstRejectMessage());
        _secondMessageEdit.setText(settings.getSecondRejectMessage());
        _thirdMessageEdit.setText(settings.getThirdRejectMessage());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.call_reject_message_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            SecureCallSettings settings = SecureCallSettings.getInstance();
            // Trimming turns a field holding only spaces into an empty message.
            settings.setFirstRejectMessage(_firstMessageEdit.getText().toString().trim());
            settings.setSecondRejectMessage(_secondMessageEdit.getText().toString().trim());
            settings.setThirdRejectMessage(_thirdMessageEdit.getText().toString().trim());
            // Commit comes before finish so the messages are stored before the screen closes.
            settings.commit();
            finish();
            return true;
        }

        // Other items, such as the up arrow, go to the base class.
        return super.onOptionsItemSelected(item);
    }
}
