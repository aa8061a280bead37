/*
 * Tests text messaging end to end against the test server and through local storage. The first
 * test connects a second socket client as the other party, registers and logs it in, and adds it
 * as a contact so the messages list can open a conversation with it. A sent message must reach
 * that client, a message from a third party must be stored but not shown, and the reply must
 * follow in time order, both live and after reopening. The second test sends to a number with a
 * space and lower-case letters and checks that it is stored and reloaded under the normalised
 * number.
 */
package com.miveria;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miveria.concurrency.Task;
import com.miveria.models.LoginRequest;
import com.miveria.models.ObjectMapper;
import com.miveria.models.RegisterRequest;
import com.miveria.models.RegisterResponse;
import com.miveria.models.SecureCallContext;
import com.miveria.models.SendMessageRequest;
import com.miveria.models.storage.Contact;
import com.miveria.models.storage.Message;
import com.miveria.networking.ClientConnection;
import com.miveria.networking.RemoteEventAcknowledgement;
import com.miveria.networking.SocketClientConnection;
import com.miveria.utilities.SCDbHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ConcurrentLinkedQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTestCase {

    @Test
    public void aConversationSendsToTheOtherPartyAndShowsItsReplyInOrder() throws Exception {
        MainActivity main = Screens.openMain(4);
        // Messages need the app logged in; the own number read next is the sender number the other
        // party must see.
        waitFor(() -> SecureCallContext.getInstance().isLoggedIn());
        String myNumber = SecureCallSettings.getInstance().getLocalSecureCallNumber();

        // The other party: a second client of the server.
        final ConcurrentLinkedQueue<String> received = new ConcurrentLinkedQueue<>();
        SocketClientConnection other = new SocketClientConnection("127.0.0.1", server.getPort(), new ClientConnection.ClientConnectionEventHandler() {
            public void OnConnect(ClientConnection connection) { }
            public void OnDisconnect(ClientConnection connection) { }
            public void OnRemoteEventReceive(ClientConnection connection, int type, int id, Object[] args, RemoteEventAcknowledgement ack) {
                // Only events of type 11 are collected; their first argument is the message as
                // JSON text.
                if (type == 11) {
                    received.add(args[0].toString());
                }
            }
        });
        try {
            other.Connect();
            // Requests are sent only once the connection state reads 2.
            waitFor(() -> other.GetConnectionState().get() == 2);
            // Registers a fresh client, then logs in with its access token so the server gives the
            // new number a live connection.
            RegisterResponse otherClient = ObjectMapper.mapTo(result(other.SendAsync(2, new RegisterRequest())), RegisterResponse.class);
            result(other.SendAsync(3, new LoginRequest(otherClient.getAccessToken(), "", 2779, "en-US", "35", "d", "m", "m", "WIFI")));
            // Adding the other client as a contact gives the messages list a row to click; settle
            // lets the list refresh.
            SCDbHelper.getInstance().getContacts().add(new Contact("Other", otherClient.getSecureCallNumber(), ""));
            Screens.settle();

            RecyclerView contacts = (RecyclerView) Screens.shown(main).getView().findViewById(R.id.messages_recycler_view);
            // Clicking the first row must start a conversation intent carrying the other client's
            // number.
            contacts.getChildAt(0).performClick();
            Intent conversation = shadowOf(main).getNextStartedActivity();
            assertEquals(otherClient.getSecureCallNumber(), conversation.getStringExtra(MessagesActivity.CONTACT_NUMBER));
            // The started intent is only recorded, so the test builds the conversation activity
            // from it itself.
            MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class, conversation).setup().get();
            ((EditText) chat.findViewById(R.id.messages_activity_message_edit_text)).setText("hello");
            chat.findViewById(R.id.messages_activity_send_button).performClick();

            waitFor(() -> !received.isEmpty());
            JSONObject event = new JSONObject(received.poll());
            // The other party must see this app's own number as sender, along with the exact text.
            assertEquals(myNumber, event.getString("Number"));
            assertEquals("hello", event.getString("Message"));

            // A message from someone else is stored, not shown in this conversation.
            SecondParty someoneElse = new SecondParty(server.getPort());
            someoneElse.sendMessage(myNumber, "not for this chat");
            waitFor(() -> !SCDbHelper.getInstance().getMessages().findByNumber(someoneElse.number).isEmpty());
            someoneElse.close();

            Screens.settle(); // the reply comes a moment later
            // The reply travels from the other client through the server to this app's number.
            other.SendAsync(16, new SendMessageRequest(myNumber, "hi back"));
            final ListAdapter shown = ((ListView) chat.findViewById(R.id.messages_view)).getAdapter();
            // Waits for the reply to appear. assertConversation then requires exactly two items,
            // so the third party's message must not have been added here.
            waitFor(() -> shown.getCount() >= 2);
            Screens.settle();
            assertConversation(shown);

            // Opened again, the conversation comes from storage, times kept, in the same order.
            chat = Robolectric.buildActivity(MessagesActivity.class, conversation).setup().get();
            ListAdapter stored = ((ListView) chat.findViewById(R.id.messages_view)).getAdapter();
            assertConversation(stored);
            // Times are compared item by item, so storage must keep each message's time unchanged.
            for (int i = 0; i < 2; i++) {
                assertEquals(((Message) shown.getItem(i)).getTime(), ((Message) stored.getItem(i)).getTime());
            }
        } finally {
            // Closes the second client even when an assertion fails.
            other.Disconnect();
        }
    }

    @Test
    public void aMessageSentToAFormattedNumberStaysInItsConversation() {
        // The number has a space and lower-case letters, the way a formatted number might arrive.
        Intent conversation = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class)
                .putExtra(MessagesActivity.CONTACT_NUMBER, "1234 abcd");
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class, conversation).setup().get();
        ((EditText) chat.findViewById(R.id.messages_activity_message_edit_text)).setText("hello");
        chat.findViewById(R.id.messages_activity_send_button).performClick();

        // Reopened from storage, the conversation must hold the sent message under the normalised
        // number. "1234 abcd" loses its space and is upper-cased to "1234ABCD".
        chat = Robolectric.buildActivity(MessagesActivity.class, conversation).setup().get();
        ListAdapter stored = ((ListView) chat.findViewById(R.id.messages_view)).getAdapter();
        assertEquals(1, stored.getCount());
        assertEquals("1234ABCD", ((Message) stored.getItem(0)).getContactNumber());
    }

    /**
     * Requires exactly two messages: the own "hello" first, then the received "hi back", with
     * strictly increasing times.
     */
    private static void assertConversation(ListAdapter messages) {
        assertEquals(2, messages.getCount());
        assertEquals("hello", ((Message) messages.getItem(0)).getMessage());
        assertTrue(((Message) messages.getItem(0)).IsOwnMessage());
        assertEquals("hi back", ((Message) messages.getItem(1)).getMessage());
        assertFalse(((Message) messages.getItem(1)).IsOwnMessage());
        assertTrue(((Message) messages.getItem(0)).getTime() < ((Message) messages.getItem(1)).getTime());
    }

    /**
     * Waits for a request task, then returns the first value of its result, which the callers map
     * to a response type.
     */
    private static Object result(final Task<Object[]> task) throws Exception {
        waitFor(task::IsCompleted);
        return task.Result()[0];
    }
}
