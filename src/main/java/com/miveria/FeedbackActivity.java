/*
 * Builds a mail draft from the typed feedback and hands it to a mail app. The send button trims
 * the text, ignores empty input, and builds an ACTION_SENDTO intent with a mailto address plus
 * subject and body extras. If no app can handle it, a toast says so.
 */
package com.miveria;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miveria.utilities.StringHelper;

/**
 * Takes a feedback text and hands it to a mail app, addressed to the feedback address.
 */
public class FeedbackActivity extends AppCompatActivity {

    private EditText _feedbackEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        _feedbackEdit = (EditText) findViewById(R.id.feedback_text_edit);

        findViewById(R.id.feedback_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that is empty after trimming sends nothing.
                String text = _feedbackEdit.getText().toString().trim();
                if (StringHelper.isNullOrEmpty(text)) {
                    return;
                }

                // ACTION_SENDTO with a mailto Uri asks for apps that handle that scheme, so only
                // mail apps are offered.
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + getResources().getString(R.string.feedback_email_address)));
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_subject));
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // startActivity throws ActivityNotFoundException when no installed app accepts the
                // intent; the toast replaces a crash.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_no_mail_app, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
