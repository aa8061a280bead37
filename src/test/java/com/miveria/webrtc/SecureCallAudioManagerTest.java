/*
 * Drives SecureCallAudioManager against Robolectric's audio, package manager and Bluetooth
 * shadows. The tests switch output devices and simulate a headset connecting and disconnecting.
 * They then check the flags the manager leaves on the system AudioManager. The static event
 * listener and call status are reset after each test, along with closing the manager.
 */
package com.miveria.webrtc;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import com.miveria.AppTestCase;
import com.miveria.webrtc.SecureCallAudioManager.AudioDevice;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SecureCallAudioManagerTest extends AppTestCase {

    private final Application _app = RuntimeEnvironment.getApplication();
    private final AudioManager _system = (AudioManager) _app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Counts of headset connected and disconnected callbacks, in that order.
     */
    private final int[] _headsetEvents = new int[2];
    private final SecureCallAudioManager _manager = SecureCallAudioManager.create(_app, () -> { });

    @After
    public void closeManager() {
        _manager.close();
        // The listener and call status are static, so they would otherwise carry into the next
        // test.
        SecureCallAudioManager.AttachSecureCallAudioManagerEvents(null);
        SecureCallAudioManager.SetCallStatus(false);
    }

    @Test
    public void switchesSpeakerEarpieceAndHeadset() {
        SecureCallAudioManager.AttachSecureCallAudioManagerEvents(new SecureCallAudioManager.SecureCallAudioManagerEvents() {
            public void onProximityNearState() { }
            public void onProximityFarState() { }
            public void onBluetoothDeviceConnected() { _headsetEvents[0]++; }
            public void onBluetoothDeviceDisconnected() { _headsetEvents[1]++; }
        });
        _manager.init();

        _manager.setAudioDevice(AudioDevice.SPEAKER_PHONE);
        // Without the telephony feature there is no earpiece. Asking for it leaves the speaker on,
        // and the speaker is the only device offered.
        _manager.setAudioDevice(AudioDevice.EARPIECE);
        assertEquals(EnumSet.of(AudioDevice.SPEAKER_PHONE), _manager.getAudioDevices());
        assertTrue(_system.isSpeakerphoneOn());

        // Once the device reports telephony, the same request for the earpiece turns the speaker
        // off.
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        _manager.setAudioDevice(AudioDevice.EARPIECE);
        assertFalse(_system.isSpeakerphoneOn());

        headset(BluetoothProfile.STATE_CONNECTED);
        // A connected headset makes every AudioDevice available.
        assertEquals(EnumSet.allOf(AudioDevice.class), _manager.getAudioDevices());
        _manager.setAudioDevice(AudioDevice.DEVICE_BLUETOOTH_HEADSET);
        assertTrue(_system.isBluetoothScoOn());

        // Losing the headset stops Bluetooth audio and falls back to the earpiece, not the
        // speaker. Each change is reported once.
        headset(BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(_system.isBluetoothScoOn());
        assertFalse(_system.isSpeakerphoneOn());
        assertEquals(1, _headsetEvents[0]);
        assertEquals(1, _headsetEvents[1]);
    }

    @Test
    public void muteAndAnsweredCallModeAreUndoneOnClose() {
        // The call status is true while the manager starts. The communication mode set then
        // survives resetting the status to false, and only close restores normal mode and unmutes
        // the microphone.
        SecureCallAudioManager.SetCallStatus(true);
        _manager.init();
        _manager.toggleMicrophone(true);
        assertTrue(_system.isMicrophoneMute());
        SecureCallAudioManager.SetCallStatus(false);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, _system.getMode());

        _manager.close();
        assertFalse(_system.isMicrophoneMute());
        assertEquals(AudioManager.MODE_NORMAL, _system.getMode());
    }

    private void headset(int state) {
        // Sets the state the adapter reports and broadcasts the same change. It then idles the
        // main looper so the manager's receiver runs before the assertions.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, state);
        _app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
