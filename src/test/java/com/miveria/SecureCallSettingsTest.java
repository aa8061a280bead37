/*
 * Checks that setters on the shared settings only stage values: no bound listener hears anything
 * until commit. Commit notifies each bound listener once, and a newly constructed instance then
 * reads the committed values back. After unbinding, a further commit leaves the count unchanged.
 */
package com.miveria;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SecureCallSettingsTest extends AppTestCase {

    @Test
    public void commitStoresValuesAndNotifiesBoundListeners() {
        // A one-element array, so the anonymous listener can increment it.
        final int[] notices = { 0 };
        SecureCallSettings.SettingsChangeListener listener = new SecureCallSettings.SettingsChangeListener() {
            @Override
            public void onSecureCallSettingsChanged() {
                notices[0]++;
            }
        };
        SecureCallSettings settings = SecureCallSettings.getInstance();
        settings.bindListener(listener);
        settings.setLocalSecureCallNumber("1234ABCD");
        settings.setAccessToken("token");
        settings.setIsClientRegistered(true);
        settings.setCallRejectionBehaviour(SecureCallSettings.CALL_REJECTION_BEHAVIOUR_ALLOW_CONTACTS);
        settings.setSecondRejectMessage("Busy");
        assertEquals(0, notices[0]);

        settings.commit();
        assertEquals(1, notices[0]);

        // A new instance rather than getInstance, so the values must come from storage and not
        // from the in-memory object.
        SecureCallSettings fresh = new SecureCallSettings();
        assertEquals("1234ABCD", fresh.getLocalSecureCallNumber());
        assertEquals("token", fresh.getAccessToken());
        assertTrue(fresh.getIsClientRegistered());
        assertEquals(SecureCallSettings.CALL_REJECTION_BEHAVIOUR_ALLOW_CONTACTS, fresh.getCallRejectionBehaviour());
        assertEquals("Busy", fresh.getSecondRejectMessage());
        assertEquals("", fresh.getFirstRejectMessage());

        settings.unbindListener(listener);
        settings.commit();
        assertEquals(1, notices[0]);
    }
}
