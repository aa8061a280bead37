/*
 * create makes a new manager current. init records the audio mode, speakerphone and mute state,
 * takes transient audio focus and starts following Bluetooth headsets. setAudioDevice routes
 * output after checking it is available, starting or stopping SCO and then running the
 * state-change runnable. Headset broadcasts and proximity readings go to one static events
 * receiver. SetCallStatus ties an incoming call's ringing and answered phases to the audio mode.
 */
package com.miveria.webrtc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.miveria.common.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * A call's audio over Android's AudioManager: the output device (speakerphone, earpiece or a
 * Bluetooth headset), microphone mute, audio focus and mode, and the proximity sensor. The last
 * manager created is the current one, which the static members act on. init() keeps the audio
 * settings it finds and close() puts them back.
 */
public class SecureCallAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE,
        DEVICE_BLUETOOTH_HEADSET
    }

    public interface SecureCallAudioManagerEvents {
        void onProximityNearState();

        void onProximityFarState();

        void onBluetoothDeviceConnected();

        void onBluetoothDeviceDisconnected();
    }

    /**
     * Replaced by every create. close clears it only when it still points to the closing manager,
     * so closing an older manager leaves a newer one current.
     */
    private static SecureCallAudioManager _instance;
    /**
     * Static, so one receiver serves whichever manager is current and outlives any single manager.
     */
    private static SecureCallAudioManagerEvents _events;
    /**
     * Kept across managers. init uses it to choose the ring or voice-call stream for focus, and
     * SetCallStatus uses it to detect answering.
     */
    private static boolean _isIncomingCall;

    private final Context _context;
    private final Runnable _onStateChange;
    private final AudioManager _audioManager;
    private final SensorManager _sensorManager;
    /**
     * Guards init and close, so the settings are saved once and restored once.
     */
    private boolean _isInitialized;
    /**
     * Tracked because unregistering a receiver that was never registered throws.
     */
    private boolean _isBluetoothReceiverRegistered;
    /**
     * The state found by init, which close puts back.
     */
    private int _savedAudioMode;
    private boolean _savedIsSpeakerPhoneOn;
    private boolean _savedIsMicrophoneMute;
    /**
     * Null until a device is chosen and again after close. close and setAudioDevice check it to
     * stop SCO only when the headset was in use.
     */
    private AudioDevice _selectedAudioDevice;

    private final AudioManager.OnAudioFocusChangeListener _audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.Info("Audio focus change: %d", focusChange);
        }
    };

    private final SensorEventListener _proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Readings that arrive with no receiver attached are dropped.
            if (_events == null) {
                return;
            }

            // The sensor gives a distance; anything below its maximum range is near.
            if (event.values[0] < event.sensor.getMaximumRange()) {
                _events.onProximityNearState();
            } else {
                _events.onProximityFarState();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final BroadcastReceiver _bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state counts as disconnected. Intermediate states such as connecting match
            // neither branch and are ignored.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                bluetoothConnected();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                bluetoothDisconnected();
            }
        }
    };

    private SecureCallAudioManager(Context context, Runnable onStateChange) {
        // The application context, so the registered receiver and system services are tied to the
        // application rather than to one screen.
        _context = context.getApplicationContext();
        _onStateChange = onStateChange;
        _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        _sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * The runnable is run whenever the devices or the chosen device change.
     */
    public static SecureCallAudioManager create(Context context, Runnable onStateChange) {
        // Any previous manager is not closed here. Its saved settings and listeners stay until its
        // own close.
        _instance = new SecureCallAudioManager(context, onStateChange);
        return _instance;
    }

    public static void AttachSecureCallAudioManagerEvents(SecureCallAudioManagerEvents events) {
        _events = events;
    }

    /**
     * While an incoming call rings, the manager keeps the ringing audio; once it is answered
     * (true then false) the current manager turns to the call's audio mode.
     */
    public static void SetCallStatus(boolean isIncomingCall) {
        // Answered means the status goes from incoming to not incoming, that is true then false.
        // Both false then false and false then true leave the mode alone.
        boolean isAnswered = _isIncomingCall && !isIncomingCall;
        _isIncomingCall = isIncomingCall;

        // Only an initialized current manager switches to communication mode.
        if (isAnswered && _instance != null && _instance._isInitialized) {
            _instance.setAudioModeInCommunication();
        }
    }

    public static boolean isBluetoothDeviceConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Near and far states of the proximity sensor go to the events; nothing happens on a device
     * without the sensor.
     */
    public static void AttachProximityEvents() {
        if (_instance == null) {
            return;
        }

        Sensor sensor = _instance._sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor != null) {
            _instance._sensorManager.registerListener(_instance._proximityListener, sensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public static void RemoveProximityEvents() {
        if (_instance != null) {
            _instance._sensorManager.unregisterListener(_instance._proximityListener);
        }
    }

    public void init() {
        if (_isInitialized) {
            return;
        }

        // Saved before anything is changed, so close restores the state from before the call.
        _savedAudioMode = _audioManager.getMode();
        _savedIsSpeakerPhoneOn = _audioManager.isSpeakerphoneOn();
        _savedIsMicrophoneMute = _audioManager.isMicrophoneMute();

        // While ringing, focus is requested on the ring stream, otherwise on the voice-call
        // stream. It is held as transient until close abandons it.
        _audioManager.requestAudioFocus(_audioFocusListener,
                _isIncomingCall ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // The microphone starts unmuted whatever its state was. close restores the saved value.
        _audioManager.setMicrophoneMute(false);
        _isInitialized = true;

        initBluetooth();
    }

    public void close() {
        if (_isInitialized) {
            // SCO is stopped before the saved mode and speakerphone state are put back.
            if (_selectedAudioDevice == AudioDevice.DEVICE_BLUETOOTH_HEADSET) {
                stopBluetoothSco();
            }
            _audioManager.setMode(_savedAudioMode);
            _audioManager.setSpeakerphoneOn(_savedIsSpeakerPhoneOn);
            _audioManager.setMicrophoneMute(_savedIsMicrophoneMute);
            _audioManager.abandonAudioFocus(_audioFocusListener);
            _isInitialized = false;
        }

        if (_isBluetoothReceiverRegistered) {
            _context.unregisterReceiver(_bluetoothReceiver);
            _isBluetoothReceiverRegistered = false;
        }

        // Unregistered on every close, so proximity events attached through the static method stop
        // with the manager.
        _sensorManager.unregisterListener(_proximityListener);
        _selectedAudioDevice = null;

        if (_instance == this) {
            _instance = null;
        }
    }

    /**
     * The speakerphone always; the earpiece on a phone; a Bluetooth headset while one is connected.
     */
    public Set<AudioDevice> getAudioDevices() {
        Set<AudioDevice> devices = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        // The earpiece is offered only with the telephony feature. A device without it lists the
        // speakerphone and, if one is connected, a headset.
        if (_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            devices.add(AudioDevice.EARPIECE);
        }
        if (isBluetoothDeviceConnected()) {
            devices.add(AudioDevice.DEVICE_BLUETOOTH_HEADSET);
        }
        return devices;
    }

    public void setAudioDevice(AudioDevice audioDevice) {
        // Checked against the current list, so choosing a headset that has just disconnected is
        // refused and nothing changes.
        if (!getAudioDevices().contains(audioDevice)) {
            Log.Error("Audio device %s is not available.", audioDevice);
            return;
        }

        // Leaving the headset ends SCO first, so audio does not stay on the Bluetooth route.
        if (_selectedAudioDevice == AudioDevice.DEVICE_BLUETOOTH_HEADSET
                && audioDevice != AudioDevice.DEVICE_BLUETOOTH_HEADSET) {
            stopBluetoothSco();
        }

        switch (audioDevice) {
            case SPEAKER_PHONE:
                _audioManager.setSpeakerphoneOn(true);
                break;
            case EARPIECE:
                _audioManager.setSpeakerphoneOn(false);
                break;
            case DEVICE_BLUETOOTH_HEADSET:
                _audioManager.setSpeakerphoneOn(false);
                _audioManager.startBluetoothSco();
                _audioManager.setBluetoothScoOn(true);
                break;
        }

        _selectedAudioDevice = audioDevice;
        // Runs after every successful choice, including the fallback made by
        // bluetoothDisconnected.
        _onStateChange.run();
    }

    public AudioManager getSystemAudioManager() {
        return _audioManager;
    }

    public void toggleMicrophone(boolean isMute) {
        _audioManager.setMicrophoneMute(isMute);
    }

    /**
     * Follows the headset's connection from now on and reports a headset already connected.
     */
    public void initBluetooth() {
        if (!_isBluetoothReceiverRegistered) {
            _context.registerReceiver(_bluetoothReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
            _isBluetoothReceiverRegistered = true;
        }

        // A headset that was connected before the receiver was registered sends no broadcast, so
        // it is reported here directly.
        if (isBluetoothDeviceConnected()) {
            bluetoothConnected();
        }
    }

    public void setAudioModeInCommunication() {
        _audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    private void bluetoothConnected() {
        if (_events != null) {
            _events.onBluetoothDeviceConnected();
        }
        _onStateChange.run();
    }

    /**
     * Audio that went to the headset falls back to the earpiece, or the speakerphone without one.
     */
    private void bluetoothDisconnected() {
        if (_selectedAudioDevice == AudioDevice.DEVICE_BLUETOOTH_HEADSET) {
            // On a phone the fallback is EARPIECE. setAudioDevice then stops SCO and runs the
            // state-change runnable, which runs once more below.
            setAudioDevice(getAudioDevices().contains(AudioDevice.EARPIECE)
                    ? AudioDevice.EARPIECE
                    : AudioDevice.SPEAKER_PHONE);
        }

        if (_events != null) {
            _events.onBluetoothDeviceDisconnected();
        }
        _onStateChange.run();
    }

    private void stopBluetoothSco() {
        // The SCO route is switched off before SCO is stopped, the reverse of the order
        // setAudioDevice uses to start it.
        _audioManager.setBluetoothScoOn(false);
        _audioManager.stopBluetoothSco();
    }
}
