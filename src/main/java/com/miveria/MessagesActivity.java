/*
 * Shows one conversation with the contact whose number comes in the launching intent, first
 * loading the stored messages for that number. Sending a message puts it on screen, stores it
 * through SCDbHelper and hands it to SecureCallContext. Incoming messages reach onMessageReceived
 * once the activity has registered itself at the end of onCreate, and only those for the same
 * number are added. The header shows the contact's name and formatted number, and tapping it opens
 * the contact's details when a stored contact matched.
 */
package com.miveria;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miveria.models.SecureCallContext;
import com.miveria.models.storage.Contact;
import com.miveria.models.storage.Message;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.StringHelper;
import com.miveria.utilities.Utils;

import java.util.List;
import java.util.Random;

public class MessagesActivity extends AppCompatActivity implements SecureCallContext.SecureCallContextMessageEvent {

    /**
     * Intent extra keys: CONTACT_NUMBER is read when this screen starts, and CONTACT_ID is written
     * for ContactDetailsActivity.
     */
    public static final String CONTACT_NUMBER = "contactNumber";
    public static final String CONTACT_NAME = "contactName";
    public static final String CONTACT_ID = "contactId";

    private Random _random = new Random();
    private MessageAdapter _messageAdapter;
    private ListView _messagesView;
    /**
     * Unformatted form of the contact number, used only to pick out incoming messages for this
     * conversation.
     */
    private String _contactNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        final Handler handler = new Handler();
        _messageAdapter = new MessageAdapter(this);
        _messagesView = (ListView) findViewById(R.id.messages_view);
        _messagesView.setAdapter(_messageAdapter);


        Intent i = getIntent();

        String contactNumber = i.getStringExtra(CONTACT_NUMBER);
        // The raw extra is still used for the database lookups and for new messages; only this
        // unformatted copy is used for filtering.
        _contactNumber = Utils.unformatFormattedSecureCallNumber(contactNumber);
        String contactName = "";
        String id = "";

        // Without a matching contact the name and id stay empty, so the header shows just the
        // number and tapping it does nothing.
        Contact contact = SCDbHelper.getInstance().getContacts().findByNumber(contactNumber);

        if (null != contact) {
            contactName = contact.getName();
        }

        if (null != contact) {
            id = contact.getId().toString();
        }


        String number = Utils.formatSecureCallNumber(contactNumber);
        String name = "";

        // With a contact named "Home", the header reads "Home (N)", where N is the formatted
        // number; otherwise it reads just N.
        if (!StringHelper.isNullOrEmpty(contactName)) {
            name = String.format("%s (%s)", contactName, number);
        } else {
            name = number;
        }

        ImageButton sendButton = (ImageButton) findViewById(R.id.messages_activity_send_button);
        final EditText messageEditText = (EditText) findViewById(R.id.messages_activity_message_edit_text);

        // Copy captured by the send listener, so sent messages carry the number exactly as it came
        // in the intent.
        final String finalContactNumber = contactNumber;
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String messageBody = messageEditText.getText().toString();
                // An empty field has nothing to send.
                if (StringHelper.isNullOrEmpty(messageBody))
                    return;
                messageEditText.getText().clear();

                // The true flag marks the message as the user's own, which makes the adapter draw
                // it with the my_message layout.
                Message message = new Message(messageBody, finalContactNumber, true);
                _messageAdapter.add(message);
                // The message is shown and scrolled into view first, then stored, then sent.
                _messagesView.setSelection(_messagesView.getCount() - 1);

                SCDbHelper.getInstance().getMessages().add(message);

                SecureCallContext.getInstance().sendMessage(message);
            }
        });

        // Scroll to the latest message once the soft keyboard has had time to open
        messageEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _messagesView.setSelection(_messagesView.getCount() - 1);
                    }
                }, 300);

                return false;
            }
        });

        TextView numberText = (TextView) findViewById(R.id.activity_messages_number_text);
        numberText.setText(name);

        RelativeLayout numberLayout = (RelativeLayout) findViewById(R.id.activity_messages_number_layout);
        // Captured by the header listener; an empty id means no contact matched, and the tap is
        // ignored.
        final String contactId = id;
        numberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StringHelper.isNullOrEmpty(contactId))
                    return;

                Intent intent = new Intent(getApplicationContext(), ContactDetailsActivity.class);
                intent.putExtra(CONTACT_ID, contactId);
                startActivity(intent);
            }
        });

        // Stored history is loaded only when a number was passed; an empty result leaves the list
        // unchanged.
        if (!StringHelper.isNullOrEmpty(finalContactNumber)) {
            List<Message> messages = SCDbHelper.getInstance().getMessages().findByNumber(finalContactNumber);

            if (!messages.isEmpty()) {
                _messageAdapter.add(messages);
                _messagesView.setSelection(_messagesView.getCount() - 1);
            }
        }

        // Registration comes last, so callbacks only arrive once the adapter and list are set up.
        SecureCallContext.getInstance().attachMessageEvents(this);
    }

    /**
     * Called by SecureCallContext for messages from any contact; the incoming number is
     * unformatted and compared case-insensitively with _contactNumber, so different formattings of
     * the same number still match.
     */
    @Override
    public void onMessageReceived(final Message message) {
        // Only this conversation's messages are shown here; the others are stored and notified.
        if (_contactNumber == null || !_contactNumber.equalsIgnoreCase(Utils.unformatFormattedSecureCallNumber(message.getContactNumber()))) {
            return;
        }
        // Adapter changes must happen on the UI thread; runOnUiThread posts the update there, or
        // runs it at once if already on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _messageAdapter.add(message);
                _messagesView.setSelection(_messagesView.getCount() - 1);
            }
        });
    }
}
