package com.miveria;

import android.app.Dialog;
import android.widget.TextView;

import com.miveria.models.SecureCallContext;
import com.miveria.server.SignallingServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Login refusals from the stand-in server (jobs 1 and 18). */
public class ConnectionTest extends AppTestCase {

    @Test
    public void unknownTokenRegistersAgain() throws Exception {
        // The client counts as registered but holds a token the server doesn't know, so connect
        // must register again and store a new token and number rather than only log in.
        SecureCallSettings settings = SecureCallSettings.getInstance();
        settings.setIsClientRegistered(true);
        settings.setAccessToken("unknown-token");
        settings.commit();

        SecureCallContext.getInstance().connect();
        waitFor(SecureCallContext.getInstance()::isLoggedIn);
        assertNotEquals("unknown-token", settings.getAccessToken());
        assertTrue(settings.getLocalSecureCallNumber().matches("[0-9A-F]{8}"));
    }

    @Test
    public void updateNeededLoginShowsItsDialog() throws Exception {
        // A second signalling server; the app is pointed at it through the securecall.port
        // property, using the port read back after start.
        SignallingServer newer = new SignallingServer(0, 2780).start();
        String port = System.getProperty("securecall.port");
        System.setProperty("securecall.port", String.valueOf(newer.getPort()));
        try {
            SecureCallSettings.getInstance().setIsIntroFinished(true);
            SecureCallSettings.getInstance().commit();
            // Resuming the main screen after the intro connects, registers and logs in.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(main.getString(R.string.update_needed),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // A login refused for an update leaves the context logged out.
            assertFalse(SecureCallContext.getInstance().isLoggedIn());
        } finally {
            // Restored in finally, so later tests reach the usual server even when an assert above
            // fails.
            System.setProperty("securecall.port", port);
            newer.stop();
        }
    }
}
