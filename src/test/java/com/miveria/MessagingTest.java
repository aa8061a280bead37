package com.miveria;

import com.miveria.models.SecureCallContext;
import com.miveria.models.SendMessageRequest;
import com.miveria.models.storage.Message;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.Utils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Text messages through the stand-in server (job 14): sent by the app, received from the other party. */
public class MessagingTest extends AppTestCase {

    @Test
    public void messagesGoBothWays() throws Exception {
        SecureCallContext context = connected();
        String me = SecureCallSettings.getInstance().getLocalSecureCallNumber();
        Party party = new Party();
        try {
            context.sendMessage(new Message("hello", Utils.formatSecureCallNumber(party.number), true));
            Object[] event = party.events.poll(10, TimeUnit.SECONDS);
            assertEquals(11, event[0]);
            JSONObject sent = new JSONObject(event[1].toString());
            assertEquals(me, sent.getString("Number"));
            assertEquals("hello", sent.getString("Message"));

            final List<Message> received = new CopyOnWriteArrayList<>();
            context.attachMessageEvents(received::add);
            party.call(16, new SendMessageRequest(me, "hi there"));
            waitFor(() -> received.size() == 1);
            assertEquals("hi there", received.get(0).getMessage());
            assertEquals(party.number, received.get(0).getContactNumber());
            assertFalse(received.get(0).IsOwnMessage());
            List<Message> stored = SCDbHelper.getInstance().getMessages().findByNumber(party.number);
            assertEquals(1, stored.size());
            assertEquals("hi there", stored.get(0).getMessage());
        } finally {
            party.close();
        }
    }
}
