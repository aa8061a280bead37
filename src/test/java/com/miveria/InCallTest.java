/*
 * Tests the in-call screen over a connected call set up by call(), which starts the app,
 * subscribes and connects to a callee by sending a call request. One test clicks the mute, speaker
 * and Bluetooth buttons. It reads the results from the AudioManager and from the button each
 * ViewSwitcher shows, with a headset connection simulated through the adapter shadow and
 * broadcasts. The other test waits for the quality label from the connection's own stats and
 * checks the logo's drawn colour. It then stops those stats and feeds hand-made reports to move
 * the label across the loss thresholds.
 */
package com.miveria;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.miveria.models.SecureCallContext;
import com.miveria.webrtc.PeerConnectionClient;
import com.miveria.webrtc.PeerConnectionFactoryWrapper;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.webrtc.StatsReport;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: in a call, the mute, speaker and Bluetooth buttons, and the network quality. */
public class InCallTest extends CallTestCase {

    private DialViewActivity call() throws Exception {
        startApp();
        subscribe();
        CallParty callee = party(true);
        // The dial screen that connect returns is handed to each test.
        return connect(callee, () -> SecureCallContext.getInstance().makeCallRequest(callee.number));
    }

    private static int shown(DialViewActivity dial, int switcher) {
        // The id of the child the switcher shows now; each switcher swaps a button for its
        // opposite, for example unmute after mute.
        return ((ViewSwitcher) dial.findViewById(switcher)).getCurrentView().getId();
    }

    private void click(DialViewActivity dial, int button) throws Exception {
        dial.findViewById(button).performClick();
        // The condition holds at once, so the click is followed by one waitFor call before any
        // state is read.
        waitFor(() -> true);
    }

    @Test
    public void muteSpeakerAndBluetoothButtonsRouteTheAudio() throws Exception {
        DialViewActivity dial = call();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        click(dial, R.id.activity_dial_microphone_mute);
        assertTrue(audio.isMicrophoneMute());
        assertEquals(R.id.activity_dial_microphone_unmute, shown(dial, R.id.activity_dial_microphone_switcher));
        click(dial, R.id.activity_dial_microphone_unmute);
        assertFalse(audio.isMicrophoneMute());

        click(dial, R.id.activity_dial_speaker_on);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.id.activity_dial_speaker_off, shown(dial, R.id.activity_dial_speaker_switcher));
        click(dial, R.id.activity_dial_speaker_off);
        assertFalse(audio.isSpeakerphoneOn());

        // Without a headset the Bluetooth buttons are off; a connected one enables them.
        assertFalse(dial.findViewById(R.id.activity_dial_toggle_bluetooth_on).isEnabled());
        // The shadow adapter reports a connected headset, and the broadcast that follows announces
        // the change to the screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        dial.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        // Waited for rather than asserted at once.
        waitFor(() -> dial.findViewById(R.id.activity_dial_toggle_bluetooth_off).isEnabled());
        assertEquals(R.id.activity_dial_toggle_bluetooth_off, shown(dial, R.id.activity_dial_bluetooth_switcher));
        // Clicking off first swaps the switcher to the on button; on then turns Bluetooth SCO on,
        // and off turns it off again.
        click(dial, R.id.activity_dial_toggle_bluetooth_off);
        assertEquals(R.id.activity_dial_toggle_bluetooth_on, shown(dial, R.id.activity_dial_bluetooth_switcher));
        click(dial, R.id.activity_dial_toggle_bluetooth_on);
        assertTrue(audio.isBluetoothScoOn());
        click(dial, R.id.activity_dial_toggle_bluetooth_off);
        assertFalse(audio.isBluetoothScoOn());

        dial.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
        // A disconnect broadcast disables the Bluetooth button again.
        waitFor(() -> !dial.findViewById(R.id.activity_dial_toggle_bluetooth_on).isEnabled());
    }

    /**
     * Native graphics, so the drawable really draws into the bitmap below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void networkQualityFollowsThePacketLossOfEachStatsInterval() throws Exception {
        DialViewActivity dial = call();
        TextView quality = dial.findViewById(R.id.activity_dial_network_quality_text);
        // The connection's own stats: nothing lost.
        String good = app.getString(R.string.call_screen_network_quality_success);
        waitFor(() -> good.equals(quality.getText().toString()));
        // The pulse tints copies of the logo in the quality colours; the logo itself keeps its own.
        Drawable logo = ContextCompat.getDrawable(dial, R.drawable.ic_app_logo_40dp);
        Bitmap drawn = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        logo.setBounds(0, 0, 40, 40);
        logo.draw(new Canvas(drawn));
        // The centre pixel of a freshly drawn logo is compared as hex strings, so a failure reads
        // as colour values.
        assertEquals(Integer.toHexString(0xFF1565C0), Integer.toHexString(drawn.getPixel(20, 20)));

        // Stats stopped, counters from here on: 20% and 70% lost in an interval are the limits.
        PeerConnectionClient.detechStatEvents();
        CountDownLatch statsDone = new CountDownLatch(1);
        // Waits for a no-op task to run on the factory's executor before the hand-made reports are
        // fed in.
        PeerConnectionFactoryWrapper.getInstance().runOnExecutor(statsDone::countDown);
        statsDone.await();
        // Each pair holds cumulative packets received and lost. After the first pair, each
        // interval receives 100 more and loses 19, 20, 69 and 70 more: 19 stays success, 20 turns
        // to warning, 69 stays warning and 70 reaches error.
        long[][] intervals = {{100000, 0}, {100100, 19}, {100200, 39}, {100300, 108}, {100400, 178}};
        int[] expected = {R.string.call_screen_network_quality_success, R.string.call_screen_network_quality_success,
                R.string.call_screen_network_quality_warning, R.string.call_screen_network_quality_warning,
                R.string.call_screen_network_quality_error};
        for (int i = 0; i < intervals.length; i++) {
            // Reports go straight to the screen's stats callback: one send report and one receive
            // report carrying the counters.
            dial.onPeerConnectionStatsReady(new StatsReport[] {
                    new StatsReport("ssrc_1_send", "ssrc", new StatsReport.Value[] {new StatsReport.Value("packetsSent", "1")}),
                    new StatsReport("ssrc_2_recv", "ssrc", new StatsReport.Value[] {
                            new StatsReport.Value("googPacketsReceived", String.valueOf(intervals[i][0])),
                            new StatsReport.Value("packetsLost", String.valueOf(intervals[i][1]))})});
            // The interval index labels a failing assertion.
            assertEquals("interval " + i, app.getString(expected[i]), quality.getText().toString());
        }
    }
}
