/*
 * Exercises the contact, call history, blocked number and message repositories that the SCDbHelper
 * singleton hands out. Each test adds rows and reads them back through that repository's queries.
 * Numbers are looked up with spaces and letter case that differ from the stored form. The contact
 * test also checks that a bound DataChangeListener hears a favourite change and stops hearing
 * changes once it is unbound.
 */
package com.miveria.utilities;

import com.miveria.AppTestCase;
import com.miveria.data.IPersistable;
import com.miveria.data.Repository;
import com.miveria.models.storage.BlockedNumber;
import com.miveria.models.storage.CallHistory;
import com.miveria.models.storage.Contact;
import com.miveria.models.storage.Message;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RepositoryTest extends AppTestCase {

    @Test
    public void contactsAreSearchedByNameOrNumberAndFavouritesChangeWithNotice() {
        ContactRepository contacts = SCDbHelper.getInstance().getContacts();
        Contact alice = new Contact("Alice", "1234ABCD", "");
        contacts.add(alice);
        contacts.add(new Contact("Bob", "5678EF01", ""));

        // Search text can match part of a name ("lic" in Alice) or part of a number. "78 ef"
        // matching 5678EF01 shows that spaces and case are set aside.
        assertEquals("Alice", contacts.getBySearchText("lic").get(0).getName());
        assertEquals(1, contacts.getBySearchText("lic").size());
        assertEquals("Bob", contacts.getBySearchText("78 ef").get(0).getName());
        assertEquals(1, contacts.getBySearchText("78 ef").size());
        assertEquals("Alice", contacts.findByNumber("1234 abcd").getName());
        // A number one character off finds nothing; the result is null, not a near match.
        assertNull(contacts.findByNumber("1234ABCE"));

        final List<Repository> changed = new ArrayList<>();
        Repository.DataChangeListener listener = new Repository.DataChangeListener() {
            @Override
            public <T extends IPersistable> void onDataChange(Repository<T> repository) {
                changed.add(repository);
            }
        };
        SCDbHelper.getInstance().bindListener(listener);
        contacts.addFavorite(alice.getId());
        // Exactly one notice, and it names the contacts repository itself.
        assertEquals(1, changed.size());
        assertEquals(contacts, changed.get(0));
        assertEquals("Alice", contacts.getFavorites().get(0).getName());
        assertEquals(1, contacts.getFavorites().size());

        SCDbHelper.getInstance().unbindListener(listener);
        contacts.removeFavorite(alice.getId());
        assertTrue(contacts.getFavorites().isEmpty());
        // Still one notice: after unbindListener the removal is not reported.
        assertEquals(1, changed.size());
    }

    @Test
    public void callHistoriesAreFilteredByStateNewestFirst() {
        CallHistoryRepository histories = SCDbHelper.getInstance().getCallHistories();
        // state i at time i: the newest entry has the highest state
        for (int state = 1; state <= 5; state++) {
            // Entry n has state n at n seconds. The expected lists below imply that STATE_MISSED
            // is 1, that states 3 and 5 are outgoing and that states 2 and 4 are incoming.
            histories.add(new CallHistory(new Date(1000L * state), "1234ABCD", state, 0));
        }
        // Time 0 makes this the oldest entry, so it comes last in every list it appears in.
        histories.add(new CallHistory(new Date(0), "5678EF01", CallHistory.STATE_MISSED, 0));

        assertStates(histories.get(), 5, 4, 3, 2, 1, 1);
        assertStates(histories.getMissedCalls(), 1, 1);
        assertStates(histories.getOutgoingCalls(), 5, 3);
        assertStates(histories.getIncomingCalls(), 4, 2);
        // Only the other number's single entry, found from a spaced, lower-case form of its
        // number.
        assertStates(histories.getByNumber("5678 ef01"), 1);
    }

    private static void assertStates(List<CallHistory> histories, int... states) {
        // Size is checked first, so a shorter list fails on the count instead of with an index
        // error.
        assertEquals(states.length, histories.size());
        for (int i = 0; i < states.length; i++) {
            assertEquals(states[i], histories.get(i).getState());
        }
    }

    @Test
    public void blockedNumbersAreFoundFormattedOrNot() {
        BlockedNumberRepository blocked = SCDbHelper.getInstance().getBlockedNumbers();
        blocked.add(new BlockedNumber("1234ABCD", "spam"));

        assertEquals("spam", blocked.findByNumber("1234 abcd").getReason());
        assertTrue(blocked.isNumberBlocked("1234ABCD"));
        assertFalse(blocked.isNumberBlocked("5678EF01"));
        // A null number counts as not blocked rather than causing an error.
        assertFalse(blocked.isNumberBlocked(null));
    }

    @Test
    public void conversationKeepsStoredTimesInOrder() {
        MessageRepository messages = SCDbHelper.getInstance().getMessages();
        // Added out of time order; findByNumber must return the messages sorted by time as 1000,
        // 2000, 3000.
        long[] times = { 3000, 1000, 2000 };
        for (long time : times) {
            // Only the message at 2000 is marked as the user's own, so the flag check below also
            // proves each flag stays with its message after sorting.
            Message message = new Message("at " + time, "1234ABCD", time == 2000);
            message.setTime(time);
            messages.add(message);
        }
        // A message for another number, which must not appear in the conversation.
        messages.add(new Message("other", "5678EF01", false));

        List<Message> conversation = messages.findByNumber("1234 ABCD");
        assertEquals(3, conversation.size());
        for (int i = 0; i < 3; i++) {
            long time = 1000L * (i + 1);
            assertEquals(time, conversation.get(i).getTime());
            assertEquals("at " + time, conversation.get(i).getMessage());
            assertEquals(time == 2000, conversation.get(i).IsOwnMessage());
        }
    }
}
