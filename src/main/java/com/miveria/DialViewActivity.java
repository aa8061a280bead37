/*
 * Runs the full-screen screen for one voice call, either incoming or outgoing. The two static
 * launchers start it with mode, session id, number and push flag; it reads them back from extras
 * or saved state and registers for events from the SecureCallContext singleton,
 * PeerConnectionClient and SecureCallAudioManager. Signaling callbacks drive the WebRTC
 * offer/answer and ICE exchange, while ringing, dial tones, vibration, a duration timer, reconnect
 * attempts, a 60-second connection watchdog and a network-quality display run alongside. UI and
 * call-state changes are moved onto the main thread, every ending path goes through closeDialView,
 * and onDestroy releases the shared audio and call-session state.
 */
package com.miveria;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.miveria.common.Log;
import com.miveria.fcm.NotificationIntentService;
import com.miveria.models.SecureCallContext;
import com.miveria.models.storage.Contact;
import com.miveria.ui.PulseWaveView;
import com.miveria.ui.TypefaceHelper;
import com.miveria.ui.VectorGraphic;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.StringHelper;
import com.miveria.utilities.Utils;
import com.miveria.webrtc.PeerConnectionClient;
import com.miveria.webrtc.SecureCallAudioManager;
import com.miveria.webrtc.SignalingParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class DialViewActivity
        extends AppCompatActivity
        implements SecureCallContext.SecureCallContextEvents,
                   PeerConnectionClient.PeerConnectionEvents,
                   SecureCallAudioManager.SecureCallAudioManagerEvents {

    /**
     * Used twice: as the ToneGenerator volume on its 0–100 scale, and divided by 100 to scale the
     * ringtone, so 80 plays the ringtone at 0.8 of the stream's current relative level.
     */
    private static final int TONE_RELATIVE_VOLUME = 80;
    private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_DTMF;
    /**
     * Each tone burst lasts 1750 ms, and the repeating dial and reconnecting tones re-post
     * themselves every 3500 ms, which gives 1.75 s of tone followed by 1.75 s of silence.
     */
    private static final int TONE_LENGTH_MS = 1750;
    private static final int TONE_LENGTH_INFINITE = -1;

    /**
     * Guards only the startTone and stopTone calls on _mToneGenerator, so calls made from
     * different callbacks do not interleave on the generator.
     */
    private final Object _mToneGeneratorLock = new Object();
    private ToneGenerator _mToneGenerator;
    /**
     * Filled by restoreStates and written back by onSaveInstanceState; _number is also the key for
     * the contact lookups and the missed-call notification.
     */
    private String _number;
    private UUID _callSessionId;
    private boolean _isPushInitiated;
    private SoundPool _soundPool;
    private Vibrator _vibrator;
    private PowerManager.WakeLock _wakeLock;

    private PulseWaveView _pulseView;
    private TextView _networkQualityText;

    private int _ringingStreamType;
    /**
     * _callMode is fixed at creation and decides ringing versus dialing behavior, while _mode
     * tracks which layout is shown, moves to MODE_CALL_STARTED on accept, and is the value saved
     * in onSaveInstanceState.
     */
    private int _callMode;
    private int _mode;
    private View _ringLayout;
    private View _dialLayout;
    private TextView _durationTextView;
    private Handler _toneHandler;
    private Runnable _toneRunnable;
    /**
     * Set to true once ICE connects and never set back to false here; onCallEnd reason 5 uses it
     * to choose between a silent close and the busy message.
     */
    private boolean _iceConnected;
    private Handler _reconnectingToneHandler;
    private Runnable _reconnectingToneRunnable;
    private TextView _failMessage;
    private Handler _dialViewCloseHandler;

    /**
     * Values stored under EXTRA_MODE. The launchers only ever pass incoming or outgoing;
     * MODE_CALL_STARTED is reached through changeMode on accept, or by restoring a saved state
     * written after an accept.
     */
    private static final int MODE_INCOMING_CALL = 0;
    private static final int MODE_OUTGOING_CALL = 1;
    private static final int MODE_CALL_STARTED = 2;
    /**
     * Lifecycle of _iceState: it starts at CONNECTING, onIceFailed sets RECONNECTING_NEEDED, the
     * next duration-timer tick turns that into reconnect(), which sets RECONNECTING, and
     * onIceConnected sets CONNECTED only for calls that are not incoming.
     */
    private static final int ICE_STATE_CONNECTING = 0;
    private static final int ICE_STATE_CONNECTED = 1;
    private static final int ICE_STATE_RECONNECTING_NEEDED = 2;
    private static final int ICE_STATE_RECONNECTING = 3;
    private static final String EXTRA_MODE = "Mode";
    private static final String EXTRA_CALL_SESSION_ID = "CallSessionId";
    private static final String EXTRA_NUMBER = "Number";
    private static final String EXTRA_IS_PUSH_INITIATED = "IsPushInitiated";
    private ViewSwitcher _toggleMicrophoneButtonSwitcher;
    private ViewSwitcher _toggleSpeakerButtonSwitcher;
    private ViewSwitcher _toggleBluetoothButtonSwitcher;
    private AppCompatImageButton _bluetoothOnButton;
    private AppCompatImageButton _bluetoothOffButton;
    private Timer _timer;
    private TimerTask _timerTask;
    private final Handler _durationHandler = new Handler();
    /**
     * _ringingSoundId is the sample handle returned by load, while _ringingStreamId is the
     * playing-stream handle returned by play, which stopRinging needs.
     */
    private int _ringingSoundId;
    private int _ringingStreamId;


    private int _iceState = ICE_STATE_CONNECTING;
    private PeerConnectionClient _peerConnectionClient = null;

    private SignalingParameters _signalingParameters = null;
    /**
     * True once the user or a push action answered or rejected; onCallEnd and onCallFail use it to
     * tell a missed incoming call from one that was already handled.
     */
    private boolean _isCallResponsed = false;
    private SecureCallAudioManager _secureCallAudioManager = null;
    /**
     * This default stays in place unless the reflective field lookup in onCreate succeeds.
     */
    private int _wakeLockFlag = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    private SecureCallAudioManager _audioManager;
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Set by endCurrentCall; the next turn of the repeating dial tone sees it, stops the tone and
     * does not re-post itself.
     */
    private boolean _isRingingMustClose = false;
    /**
     * Running totals from the previous stats report, so each new report can be turned into
     * per-interval deltas rather than lifetime counts.
     */
    private long _receivedPackets = 0;
    private long _lostPackets = 0;
    /**
     * Seconds counted by the connection-check timer since ICE failed; it is reset to 0 whenever
     * that timer is stopped.
     */
    private int _connectionCheckTimerTick;
    private Handler _connectionCheckHandler = new Handler();
    private Timer _timerConnectionCheck;
    private TimerTask _timerTaskConnectionCheck;
    /**
     * Set on the main thread by onCallEnd on every path except the missed incoming call. The
     * connection-check task stops itself and clears this flag when it sees it, and onIceFailed
     * does not start a watchdog while it is true.
     */
    private boolean _isCallEnded;
    private boolean _isSilent;
    /**
     * Whether audio is meant to go to the bluetooth headset. It is flipped by
     * changeBluetoothStatus, forced by the device connect and disconnect events, and read when a
     * device is picked in toggleSpeaker, onSpeakerStatusChanged and onIceConnected.
     */
    private boolean _isBluetoothActive = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; it reacts only to adapter
     * connection-state changes.
     */
    private final BroadcastReceiver _bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing extra reads as BluetoothAdapter.ERROR, which matches no case and is
                // ignored, as are the connecting and disconnecting states.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_CONNECTED:
                        // If the audio manager already exists, only its bluetooth setup is run
                        // again; otherwise setAudioManager creates and stores a new one.
                        if(_secureCallAudioManager != null){
                            _secureCallAudioManager.initBluetooth();
                        }else{
                            setAudioManager();
                        }


                        break;
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        // Goes through the same main-thread handler as
                        // onBluetoothDeviceDisconnected, so both sources of the event update the
                        // buttons identically.
                        bluetoothDisconnected();
                        break;
                }

            }
        }
    };
    /**
     * Set by onSubscriptionNeeded; closeDialView then opens BillingActivity before finishing.
     */
    private boolean _isSubscriptionNeeded = false;

    /**
     * Starts the screen in incoming mode. For a push-initiated call it also sets up the call
     * session in the singleton before launching, giving it callSessionId only when the session has
     * no id yet, and adds NEW_TASK so the start works from a context that is not an activity.
     */
    public static void launchForIncomingCall(Context context, UUID callSessionId, String number, boolean isPushInitiated) {
        Intent intent = new Intent(context, DialViewActivity.class);
        intent.putExtra(EXTRA_MODE, MODE_INCOMING_CALL);
        intent.putExtra(EXTRA_CALL_SESSION_ID, callSessionId.toString());
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(EXTRA_IS_PUSH_INITIATED, isPushInitiated);
        if (isPushInitiated) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SecureCallContext secureCallContext = SecureCallContext.getInstance();
            secureCallContext.initCallSession(false, number);
            if(secureCallContext.getCallSession().getId() == null){
                secureCallContext.getCallSession().setSessionId(callSessionId);
            }
        }
        context.startActivity(intent);
    }

    /**
     * Starts the screen in outgoing mode. EXTRA_IS_PUSH_INITIATED is always stored as false here;
     * the isPushInitiated argument only decides whether NEW_TASK is added.
     */
    public static void launchForOutgoingCall(Context context, String number, boolean isPushInitiated) {
        Intent intent = new Intent(context, DialViewActivity.class);
        intent.putExtra(EXTRA_MODE, MODE_OUTGOING_CALL);
        intent.putExtra(EXTRA_CALL_SESSION_ID, new UUID(0, 0).toString());
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(EXTRA_IS_PUSH_INITIATED, false);
        if (isPushInitiated) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

   /**
    * Prefers the saved state and falls back to the launch intent's extras. The bundle must carry
    * all four keys, because UUID.fromString fails on a missing session id. changeMode runs here,
    * so _ringLayout and _dialLayout must already be looked up before this is called.
    */
   private void restoreStates(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }
        _callMode = savedInstanceState.getInt(EXTRA_MODE);
        changeMode(_callMode);
        _callSessionId = UUID.fromString(savedInstanceState.getString(EXTRA_CALL_SESSION_ID));
        _number = savedInstanceState.getString(EXTRA_NUMBER);
        _isPushInitiated = savedInstanceState.getBoolean(EXTRA_IS_PUSH_INITIATED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the call screen appear over the lock screen, wake the display and keep it on for as
        // long as the activity is shown.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_dial_view);

        _toneHandler = new Handler();
        _reconnectingToneHandler = new Handler();
        _ringLayout = findViewById(R.id.layout_ring);
        _dialLayout = findViewById(R.id.layout_dial);
        // Placed after the two layouts are looked up, because changeMode shows and hides them.
        restoreStates(savedInstanceState);

        SecureCallContext secureCallContext = SecureCallContext.getInstance();
        secureCallContext.attachEvents(this);
        secureCallContext.isConnectionEstablished = true;
        // Passes true only for an incoming call; acceptCallRequest and onDestroy set it back to
        // false.
        SecureCallAudioManager.SetCallStatus(_callMode == MODE_INCOMING_CALL);
        // Created before the button setup and the incoming branch below, which reach the audio
        // manager through changeAudioDevice and getSystemAudioManager.
        if(_secureCallAudioManager == null){
            setAudioManager();
        }
        SecureCallAudioManager.AttachSecureCallAudioManagerEvents(this);
        _peerConnectionClient = PeerConnectionClient.getInstance();
        // Only the factory is created here; the peer connection itself is built in
        // onCallAcceptedInternal once signaling parameters arrive.
        _peerConnectionClient.createPeerConnectionFactory(this, this);

        try {
            // Reflective lookup of the wake-lock flag; any failure is swallowed and the default
            // from the field declaration is kept.
            _wakeLockFlag = PowerManager.class
                    .getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable ignored) {
        }

        final PowerManager powerManager =
                (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The wake lock is only created here, not acquired; onProximityNearState acquires it
            // and onProximityFarState and closeDialView release it.
            _wakeLock = powerManager.newWakeLock(_wakeLockFlag, getLocalClassName());
        }
        // One lookup decides both labels: with a contact, the name is shown on top and the
        // formatted number below; without one, the formatted number goes on top and the
        // unregistered-number text below.
        final Contact contact = SCDbHelper.getInstance().getContacts().findByNumber(this._number);
        try {
            // If the generator cannot be created the failure is only logged and _mToneGenerator
            // stays null, which playTone and stopTone then check for.
            _mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE, TONE_RELATIVE_VOLUME);
        } catch (Exception e) {
            Log.Info(e.getMessage());
        }

        TextView textview = (TextView) findViewById(R.id.textviewDialNumber);
        textview.setTypeface(TypefaceHelper.SANS_SERIF_LIGHT);
        textview.setText(contact != null ? contact.getName() : Utils.formatSecureCallNumber(this._number));

        textview = (TextView) findViewById(R.id.activity_dial_contact_info_text);
        textview.setTypeface(TypefaceHelper.SANS_SERIF_LIGHT);
        textview.setText(contact != null ?
                Utils.formatSecureCallNumber(this._number) : getResources().getString(R.string.unregistered_number));

        _durationTextView = (TextView) findViewById(R.id.textviewDialDuration);
        _durationTextView.setTypeface(TypefaceHelper.SANS_SERIF_LIGHT);
        // Only outgoing calls get a status line before connecting; for other modes the text view
        // stays as laid out until the duration timer or a failure writes into it.
        if (_callMode == MODE_OUTGOING_CALL) {
            _durationTextView.setText(_iceConnected
                    ? getResources().getString(R.string.waiting_for_response)
                    : getResources().getString(R.string.connection_initializing));
        }

        _failMessage = (TextView) findViewById(R.id.textviewDialFailText);
        _failMessage.setTypeface(TypefaceHelper.SANS_SERIF_LIGHT);
        _failMessage.setText("");

        // Answer and deny sit on the ring layout; both go through the same main-thread helpers
        // that the push actions use.
        final Button answerButton = (Button) findViewById(R.id.buttonAnswer);
        answerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                acceptCallRequest();
            }
        });

        final Button denyButton = (Button) findViewById(R.id.buttonDeny);
        denyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                rejectCallRequest("");
            }
        });

        // Each switcher holds a pair of buttons; both buttons of a pair call the same toggle,
        // which then picks the visible one from the resulting state.
        this._toggleMicrophoneButtonSwitcher =
                (ViewSwitcher) findViewById(R.id.activity_dial_microphone_switcher);

        AppCompatImageButton micButton =
                (AppCompatImageButton) findViewById(R.id.activity_dial_microphone_mute);

        if (micButton != null) {
            micButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    toggleMicrophone();
                }
            });
        }

        micButton = (AppCompatImageButton) findViewById(R.id.activity_dial_microphone_unmute);

        if (micButton != null) {
            micButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    toggleMicrophone();
                }
            });
        }

        this._toggleSpeakerButtonSwitcher = (ViewSwitcher) findViewById(R.id.activity_dial_speaker_switcher);
        AppCompatImageButton speakerButton =
                (AppCompatImageButton) findViewById(R.id.activity_dial_speaker_on);

        if (speakerButton != null) {
            speakerButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    toggleSpeaker();
                }
            });
        }

        speakerButton = (AppCompatImageButton) findViewById(R.id.activity_dial_speaker_off);

        if (speakerButton != null) {
            speakerButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    toggleSpeaker();
                }
            });
        }

        _toggleBluetoothButtonSwitcher =
                (ViewSwitcher) findViewById(R.id.activity_dial_bluetooth_switcher);

        _bluetoothOnButton =
                (AppCompatImageButton) findViewById(R.id.activity_dial_toggle_bluetooth_on);

        if (_bluetoothOnButton != null) {
            _bluetoothOnButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    changeBluetoothStatus(true);
                }
            });
        }

        _bluetoothOffButton =
                (AppCompatImageButton) findViewById(R.id.activity_dial_toggle_bluetooth_off);

        // Both bluetooth buttons call changeBluetoothStatus(true), so either one flips the current
        // routing and re-routes audio.
        if (_bluetoothOffButton != null) {
            _bluetoothOffButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    changeBluetoothStatus(true);
                }
            });
        }



        // Each tap flips _isSilent; only switching it on stops the ringtone and vibration, and
        // switching it off does not restart them.
        Button button = (Button) findViewById(R.id.dial_view_silent_button);

        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    _isSilent = !_isSilent;
                    if(_isSilent){
                        stopRinging();
                    }
                }
            });
        }


        // Opens a single-choice dialog of the three reject messages; tapping one rejects the call
        // at once with that text, without a confirm button.
        button = (Button) findViewById(R.id.dial_view_message_button);

        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DialViewActivity.this,
                            R.style.AlertDialogCustom);
                    builder.setTitle(getResources().getString(R.string.app_name));
                    final CharSequence[] messages = getRejectMessages();
                    builder.setSingleChoiceItems(messages, -1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int item) {
                                    final String message = messages[item].toString();
                                    rejectCallRequest(message);
                                }
                            });
                    builder.show();
                }
            });
        }


        // Without a bluetooth device both buttons are disabled. With one,
        // changeBluetoothStatus(false) flips _isBluetoothActive from false to true and restyles
        // the switcher without re-routing, leaving routing to the mode-specific code below.
        if (!SecureCallAudioManager.isBluetoothDeviceConnected()) {
            _bluetoothOnButton.setEnabled(false);
            _bluetoothOffButton.setEnabled(false);
        } else {
            changeBluetoothStatus(false);
        }

        button = (Button) findViewById(R.id.buttonEndCall);

        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    endCurrentCall();
                }
            });
        }

        _pulseView = (PulseWaveView) findViewById(R.id.activity_dial_pulseview);
        _pulseView.setImageResource(R.drawable.ic_app_logo_40dp);
        _networkQualityText = (TextView) findViewById(R.id.activity_dial_network_quality_text);


        // The shared speaker state is reset to off for each new call screen, since toggleSpeaker
        // and onIceConnected read it.
        SecureCallContext.getInstance().isSpeakerOpen = false ;

        // For an incoming call audio goes to the speakerphone. Nothing rings when the ringer is
        // silent or zen_mode is non-zero; vibrate mode only vibrates, and normal mode vibrates and
        // also plays the ringtone.
        if (_callMode == MODE_INCOMING_CALL) {
            changeAudioDevice(SecureCallAudioManager.AudioDevice.SPEAKER_PHONE);
           final AudioManager audioManager =  _secureCallAudioManager.getSystemAudioManager();
            final int ringerMode = audioManager.getRingerMode();
            if(ringerMode != AudioManager.RINGER_MODE_SILENT){
                // zenModeValue starts at 0, so below JELLY_BEAN_MR1 or when the setting is missing
                // the phone rings as if Do Not Disturb were off.
                int zenModeValue = 0;
                try {

                    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        zenModeValue = Settings.Global.getInt(getContentResolver(),"zen_mode");
                    }

                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                // stay silent while Do Not Disturb is on
                if(zenModeValue == 0){
                    _vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // Pattern: no initial delay, 240 ms of vibration, 1600 ms pause; repeat index
                    // 0 restarts from the first entry until stopRinging cancels it.
                    long[] pattern = {0, 240, 1600};
                    _vibrator.vibrate(pattern, 0);

                    if(ringerMode != AudioManager.RINGER_MODE_VIBRATE){
                        // On LOLLIPOP and later the ring stream is used together with the
                        // attributes from createNewSoundPool; older versions pick a stream by its
                        // volume in createOldSoundPool.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            createNewSoundPool();
                            _ringingStreamType = AudioManager.STREAM_RING;
                            setVolumeControlStream(_ringingStreamType);
                        } else {
                            createOldSoundPool();
                        }
                        _ringingSoundId = _soundPool.load(this, R.raw.old_landline_ringing, 1);
                        // Playback starts only in the load-complete callback, because SoundPool
                        // cannot play a sample before loading finishes.
                        _soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                // Worked example: a ring volume of 5 out of a maximum of 7 gives
                                // 5/7 ≈ 0.714, times 0.8 ≈ 0.571 on each channel; loop -1 repeats
                                // the sample until it is stopped.
                                float actualVolume = audioManager.getStreamVolume(_ringingStreamType);
                                float maxVolume = audioManager.getStreamMaxVolume(_ringingStreamType);
                                float volume = actualVolume / maxVolume;
                                volume *= (TONE_RELATIVE_VOLUME/100f);
                                // stop() takes the stream id that play() returns, not the sample id.
                                _ringingStreamId = _soundPool.play(_ringingSoundId, volume, volume, 1, -1, 1f);
                            }
                        });
                    }
                }
            }
        } else {
            // Outgoing calls, and a screen restored with MODE_CALL_STARTED, route to the bluetooth
            // headset if one is connected and to the earpiece otherwise. Proximity events are
            // attached now, whereas an incoming call attaches them only when accepted.
            changeAudioDevice(SecureCallAudioManager.isBluetoothDeviceConnected()?
                    SecureCallAudioManager.AudioDevice.DEVICE_BLUETOOTH_HEADSET:
                    SecureCallAudioManager.AudioDevice.EARPIECE);
            SecureCallAudioManager.AttachProximityEvents();
        }


        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(_bluetoothReceiver, filter);

        // Ten seconds after creation, closes the screen and disconnects if the singleton still has
        // no call session or its session has no id. onDestroy removes this pending check.
        _dialViewCloseHandler = new Handler(Looper.getMainLooper());
        _dialViewCloseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(SecureCallContext.getInstance().getCallSession() == null ||  SecureCallContext.getInstance().getCallSession().getId() == null){

                    closeDialViewWitDisconnect();
                }
            }
        }, 10000);

    }

    /**
     * Ends the call through the context, sets the flag that stops the repeating dial tone at its
     * next turn, stops the duration timer, silences the tone for outgoing calls and closes the
     * audio manager. The screen is not finished in this method.
     */
    private void endCurrentCall(){
        SecureCallContext.getInstance().endCall();
        _isRingingMustClose = true;
        stopTimer();
        if(_callMode == MODE_OUTGOING_CALL){
            stopTone();
        }
        if(_secureCallAudioManager != null){
            _secureCallAudioManager.close();
        }

    }
    /**
     * Flips mute in the shared context, then shows the unmute button while muted and the mute
     * button while unmuted. A ViewSwitcher holds two children, so the loop advances at most once
     * when the target button is present.
     */
    private void toggleMicrophone() {
        SecureCallContext.getInstance().changeMicStatus();

        int requestedId = (SecureCallContext.getInstance().isMicMute)
                ? R.id.activity_dial_microphone_unmute
                : R.id.activity_dial_microphone_mute;

        while (this._toggleMicrophoneButtonSwitcher.getCurrentView().getId() != requestedId) {
            this._toggleMicrophoneButtonSwitcher.showNext();
        }
    }

    /**
     * When bluetooth is active and the speaker is about to turn on, bluetooth is switched off
     * first, which routes to the earpiece. After the flip, the "on" button is shown while the
     * speaker is off and the "off" button while it is on.
     */
    private void toggleSpeaker() {
        if (_isBluetoothActive && !SecureCallContext.getInstance().isSpeakerOpen) {
            changeBluetoothStatus(true);
        }

        SecureCallContext.getInstance().changeSpeakerStatus();

        final int requestedId =
                (!SecureCallContext.getInstance().isSpeakerOpen)
                        ? R.id.activity_dial_speaker_on
                        : R.id.activity_dial_speaker_off;

        while (this._toggleSpeakerButtonSwitcher.getCurrentView().getId() != requestedId) {
            this._toggleSpeakerButtonSwitcher.showNext();
        }


    }
    /**
     * Each of the three entries uses the user's configured text unless it is null or empty, in
     * which case the built-in string resource is used.
     */
    private CharSequence[] getRejectMessages(){
        SecureCallSettings settings = SecureCallSettings.getInstance();
       return new CharSequence[]{
                !StringHelper.isNullOrEmpty(settings.getFirstRejectMessage()) ? settings.getFirstRejectMessage() : getResources().getString( R.string.settings_reject_with_message_first) ,
                !StringHelper.isNullOrEmpty(settings.getSecondRejectMessage()) ? settings.getSecondRejectMessage() : getResources().getString(R.string.settings_reject_with_message_second),
                !StringHelper.isNullOrEmpty(settings.getThirdRejectMessage())? settings.getThirdRejectMessage() :  getResources().getString(R.string.settings_reject_with_message_third) };

    }

    /**
     * Flips the bluetooth flag and restyles the switcher. Audio is re-routed only when
     * changeAudioDevice is true: to the headset when now active, otherwise to the earpiece.
     */
    private void changeBluetoothStatus(final boolean changeAudioDevice) {
        this._isBluetoothActive = !this._isBluetoothActive;
        changeBluetoothStyle();

        if (!changeAudioDevice) {
            return;
        }

        this.changeAudioDevice(this._isBluetoothActive
                ? SecureCallAudioManager.AudioDevice.DEVICE_BLUETOOTH_HEADSET
                : SecureCallAudioManager.AudioDevice.EARPIECE);
    }

    /**
     * Shows the "on" button while bluetooth is inactive and the "off" button while it is active,
     * so the visible button is the action a tap would take.
     */
    private void changeBluetoothStyle() {
        final int requestedId = (!_isBluetoothActive)
                ? R.id.activity_dial_toggle_bluetooth_on
                : R.id.activity_dial_toggle_bluetooth_off;

        while (this._toggleBluetoothButtonSwitcher.getCurrentView().getId() != requestedId) {
            this._toggleBluetoothButtonSwitcher.showNext();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void createNewSoundPool() {
        // Attributes mark the ringtone as a communication request with audibility enforced.
        final AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        _soundPool = new SoundPool.Builder().setAudioAttributes(attributes).build();
    }

    /**
     * Picks the first stream whose volume is non-zero: music, then system, otherwise ring. Each
     * probe also sets the volume control stream, so it is left on the last stream probed, which is
     * system when ring is chosen.
     */
    protected void createOldSoundPool() {
        if (detectVolumeLevelForStreamType(AudioManager.STREAM_MUSIC) != 0) {
        _ringingStreamType = AudioManager.STREAM_MUSIC;
        } else if (detectVolumeLevelForStreamType(AudioManager.STREAM_SYSTEM) != 0) {
        _ringingStreamType = AudioManager.STREAM_SYSTEM;
        } else {
        _ringingStreamType = AudioManager.STREAM_RING;
        }
        // Only one stream is needed, since the pool plays nothing but the ringtone.
        _soundPool = new SoundPool(1, _ringingStreamType, 0);
    }

    /**
     * Returns the stream's volume index as a float so callers can compare it with 0; calling it
     * also changes the activity's volume control stream as a side effect.
     */
    private float detectVolumeLevelForStreamType(final int type) {
        setVolumeControlStream(type);
        final AudioManager audioManager =  _secureCallAudioManager.getSystemAudioManager();
        return audioManager.getStreamVolume(type);
    }

    /**
     * Sets the button background by isActive and replaces its image with the vector graphic drawn
     * in foreColor.
     */
    private void changeButtonStyle(@NonNull final AppCompatImageButton button,
                                   @DrawableRes
                                   final int graphicId,
                                   final boolean isActive) {


        @DrawableRes final int backgroundId;
        @ColorInt int foreColor;
        if (isActive) {
            backgroundId = R.drawable.btn_call_screen_inverse;
             foreColor = ContextCompat.getColor(this, R.color.primary_text_light);
        } else {
            backgroundId = R.drawable.btn_call_screen_neutral;
             foreColor = ContextCompat.getColor(this, R.color.primary_text_dark);
        }
         foreColor = 0xffff0000;
        button.setBackgroundResource(backgroundId);

        VectorGraphic graphic = new VectorGraphic(this, graphicId, foreColor);
        button.setImageDrawable(null);
        button.setImageDrawable(graphic.getDrawable());

    }

    /**
     * On the main thread: drops proximity handling, stops ringing, has the context deny the call
     * with the message (empty for a plain deny or a push reject), clears the notification and
     * marks the call as responded so a later end is not reported as missed.
     */
    private void rejectCallRequest(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SecureCallAudioManager.RemoveProximityEvents();


                stopRinging();
                SecureCallContext.getInstance().denyCall(_number, message);
                clearNotification();
                _isCallResponsed = true;
            }
        });
    }

    /**
     * On the main thread: stops ringing, switches to the dial layout, clears the incoming status
     * in the audio manager, accepts through the context, clears the notification, marks the call
     * as responded and starts listening for proximity events.
     */
    private void acceptCallRequest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopRinging();
                changeMode(MODE_CALL_STARTED);
                SecureCallAudioManager.SetCallStatus(false);


                SecureCallContext.getInstance().acceptCallRequest(_number);
                clearNotification();
                _isCallResponsed = true;
                SecureCallAudioManager.AttachProximityEvents();
            }
        });
    }

    /**
     * Creates the audio manager once and stores it in the shared context. On M and later, init
     * waits for RECORD_AUDIO: askPermission calls it at once if already granted, otherwise
     * onRequestPermissionsResult either calls it or ends the call.
     */
    private void setAudioManager(){
        if (_secureCallAudioManager == null) {
            _secureCallAudioManager = SecureCallAudioManager.create(DialViewActivity.this,
                    new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
            SecureCallContext.getInstance().setAudioManager(_secureCallAudioManager);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                askPermission(Manifest.permission.RECORD_AUDIO);
            } else {
               _secureCallAudioManager.init();
            }
        }
    }

    // Releases the peer connection and the audio manager.
    private void disconnect() {
        if (_peerConnectionClient != null) {
            _peerConnectionClient.close();
            _peerConnectionClient = null;
        }
        if (_audioManager != null) {
            _audioManager.close();
            _audioManager = null;
        }
    }

    /**
     * Only logs and stores the new state; the duration timer tick is what acts on
     * RECONNECTING_NEEDED.
     */
    private void setIceState(final int newIceState) {
        Log.Info("ICE state is changing from %d to %d.", _iceState, newIceState);
        _iceState = newIceState;
    }

    /**
     * Incoming shows the ring layout; outgoing and started both show the dial layout. Any other
     * value only updates _mode.
     */
    private void changeMode(final int mode) {
        _mode = mode;
        switch (_mode) {
            case MODE_INCOMING_CALL:
                _ringLayout.setVisibility(View.VISIBLE);
                _dialLayout.setVisibility(View.INVISIBLE);
                break;
            case MODE_OUTGOING_CALL:
                _ringLayout.setVisibility(View.INVISIBLE);
                _dialLayout.setVisibility(View.VISIBLE);
                break;
            case MODE_CALL_STARTED:
                _ringLayout.setVisibility(View.INVISIBLE);
                _dialLayout.setVisibility(View.VISIBLE);
                break;
        }
    }// Activity interfaces

    @Override
    protected  void onResume(){
        super.onResume();
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves _mode rather than _callMode, so a screen recreated after an accept restores with
        // MODE_CALL_STARTED and takes the non-incoming branches in onCreate.
        savedInstanceState.putInt(EXTRA_MODE, this._mode);
        savedInstanceState.putString(EXTRA_CALL_SESSION_ID, this._callSessionId.toString());
        savedInstanceState.putString(EXTRA_NUMBER, this._number);
        savedInstanceState.putBoolean(EXTRA_IS_PUSH_INITIATED, this._isPushInitiated);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Stops everything this screen started: peer connection, duration timer, watchdog, tones
        // and ringing, then the pool. These calls check their own state, so they also run when
        // closeDialView already stopped part of it.
        this.disconnect();
        this.stopTimer();
        // A connection check left running would end whatever call is current a minute later.
        this.stopConnectionCheckTimer();
        this.stopTone();
        this.stopRinging();
        if (_soundPool != null) {
            _soundPool.release();
        }
        // onDialViewClosed runs here even if closeDialView already called it, so a screen
        // destroyed without going through closeDialView still reports the close.
        SecureCallContext.getInstance().onDialViewClosed();
        this.unregisterReceiver(_bluetoothReceiver);
        this._reconnectingToneHandler.removeCallbacks(this._reconnectingToneRunnable);
        _dialViewCloseHandler.removeCallbacksAndMessages(null);
        SecureCallAudioManager.SetCallStatus(false);
        SecureCallAudioManager.RemoveProximityEvents();
        // Assumes the context still holds an audio manager, which setAudioManager stored during
        // onCreate; it is then cleared so the next call screen creates a fresh one.
        SecureCallContext.getInstance().getAudioManager().close();
        SecureCallContext.getInstance().setAudioManager(null);
        SecureCallContext.getInstance().disposeCallSession();
        ImageView bgimage =
                (ImageView) this.findViewById(R.id.activity_dial_background_image);
        // Clearing the background drawable lets its bitmap be released together with the activity.
        bgimage.setImageDrawable(null);
        super.onDestroy();
    }

    @Override
    public void onMicStatusChanged(final boolean isOnUsing) {

        // Forwards the context's mute state change to the audio manager, which is expected to
        // exist from onCreate onward.
        this._secureCallAudioManager.toggleMicrophone(isOnUsing);
    }
    @Override
    public void onSpeakerStatusChanged(final boolean isOnUsing) {
         // Priority when the speaker state changes: speakerphone if on, else the bluetooth headset
         // if active, else the earpiece.
         changeAudioDevice(isOnUsing
                ? SecureCallAudioManager.AudioDevice.SPEAKER_PHONE
                : this._isBluetoothActive
                ? SecureCallAudioManager.AudioDevice.DEVICE_BLUETOOTH_HEADSET
                : SecureCallAudioManager.AudioDevice.EARPIECE);

    }

    /**
     * Requests are ignored when the audio manager reports one device or none; otherwise the switch
     * is posted to the main thread.
     */
    private void changeAudioDevice(final SecureCallAudioManager.AudioDevice audioDevice) {
        if (this._secureCallAudioManager.getAudioDevices().size() > 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _secureCallAudioManager.setAudioDevice(audioDevice);
                }
            });
        }
    }

    @Override
    public void onCallAccepted(final SignalingParameters params) {
        // Signaling events may arrive off the main thread, so the whole setup is moved onto it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onCallAcceptedInternal(params);
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A candidate arriving after the peer connection was released is dropped.
                if (_peerConnectionClient != null) {
                    _peerConnectionClient.addRemoteIceCandidate(candidate);
                }
            }
        });
    }

    // Create the peer connection and start the offer/answer exchange.
    private void onCallAcceptedInternal(final SignalingParameters params) {
        // Missing parameters, or a client already released by disconnect, close the screen instead
        // of starting media.
        if (params == null) {
            this.closeDialViewWitDisconnect();
            return;
        }

        // Kept for onLocalDescription, which reads initiator to decide whether a description is
        // sent as offer or answer.
        _signalingParameters = params;

        if (_peerConnectionClient == null) {
            this.closeDialViewWitDisconnect();
            return;
        }
        _peerConnectionClient.createPeerConnection(params);

        if (params.initiator) {
            // Create offer. Offer SDP will be sent to answering client in
            // PeerConnectionEvents.onLocalDescription event.
            Log.Info("Creating OFFER...");
            _peerConnectionClient.createOffer(false);
        } else {
            if (params.offerSdp != null) {
                _peerConnectionClient.setRemoteDescription(params.offerSdp);
                // Create answer. Answer SDP will be sent to offering client in
                // PeerConnectionEvents.onLocalDescription event.
                Log.Info("Creating ANSWER...");
                _peerConnectionClient.createAnswer();
            }
            // Candidates from the room are added after the offer is applied, so WebRTC can match
            // them against the remote description.
            if (params.iceCandidates != null) {
                // Add remote ICE candidates from room.
                for (IceCandidate iceCandidate : params.iceCandidates) {
                    _peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }

    /**
     * Posts to the main thread; disconnect runs before closeDialView, so the peer connection is
     * closed before the activity finishes.
     */
    private void closeDialViewWitDisconnect() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect();
                closeDialView();
            }
        });

    }

    /**
     * Handles offers arriving after setup, including new offers that a locally initiated call's
     * side sends from reconnect(); it applies the offer and answers in one step.
     */
    @Override
    public void onOfferReceived(final SessionDescription offerDescription) {
        Log.Info("onOfferReceived");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.Info("Offer received");
                if (_peerConnectionClient == null) {
                    closeDialViewWitDisconnect();
                    return;
                }
                Log.Info("Offer will set");


                DialViewActivity.this._peerConnectionClient.setRemoteDescription(offerDescription);
                DialViewActivity.this._peerConnectionClient.createAnswer();



            }
        });
    }

    /**
     * On the offering side only the answer has to be applied; no further description is created.
     */
    @Override
    public void onAnswerReceived(final SessionDescription answerDescription) {
        Log.Info("onAnswerReceived");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.Info("Offer received");
                if (_peerConnectionClient == null) {
                    closeDialViewWitDisconnect();
                    return;
                }
                DialViewActivity.this._peerConnectionClient.setRemoteDescription(answerDescription);
            }
        });
    }

    @Override
    public void onAcceptCallRequestFromPush() {
        // Push actions reuse the button paths; a push reject sends no message.
        acceptCallRequest();
    }

    @Override
    public void onRejectCallRequestFromPush() {
        rejectCallRequest("");
    }

    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Requires _signalingParameters, which onCallAcceptedInternal sets before any
                // description can be created.
                if (_signalingParameters.initiator) {
                    SecureCallContext.getInstance().sendOffer(sdp.description);
                } else {
                    SecureCallContext.getInstance().sendAnswer(sdp.description);
                }
            }
        });
    }

    // Send Ice candidate to the other participant.
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Log.Info("onIceCandidate");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SecureCallContext.getInstance().sendCandidate(candidate);
            }
        });
    }

    /**
     * Removed candidates are only logged; nothing is withdrawn from signaling.
     */
    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        Log.Info("onIceCandidatesRemoved");
    }

    @Override
    public void onIceConnected() {
        Log.Info("onIceConnected");
        // Stops the dial and reconnecting tone loops first so neither re-posts itself after the
        // connection is up.
        this._iceConnected = true;
        this.stopTone();
        this._toneHandler.removeCallbacks(_toneRunnable);
        if (_reconnectingToneRunnable != null) {
            this._reconnectingToneHandler.removeCallbacks(_reconnectingToneRunnable);
            _reconnectingToneRunnable = null;
        }


        // Priority here is bluetooth headset, then speakerphone, then earpiece, which differs from
        // onSpeakerStatusChanged where the speaker wins.
        this.changeAudioDevice(
                _isBluetoothActive
                        ? SecureCallAudioManager.AudioDevice.DEVICE_BLUETOOTH_HEADSET
                        : SecureCallContext.getInstance().isSpeakerOpen
                        ? SecureCallAudioManager.AudioDevice.SPEAKER_PHONE
                        : SecureCallAudioManager.AudioDevice.EARPIECE);

        // Connecting again cancels any running watchdog, so a recovered connection is not ended a
        // minute later.
        this._connectionCheckTimerTick = 0;
        this.stopConnectionCheckTimer();
        SecureCallContext.getInstance().onIceConnected();
        PeerConnectionClient.attachStatEvents(this);

        // Incoming calls return early, so for them _iceState is not set to CONNECTED here and the
        // audio mode is not switched in this method.
        if (this._callMode == MODE_INCOMING_CALL) {
            // Both branches start the duration timer only if none is running, so repeated connects
            // after reconnects never create a second Timer.
            if (_timer == null) {
                startTimer();
            }
            return;
        } else {
            if (_timer == null) {
                startTimer();
            }
            if (_secureCallAudioManager != null) {
                _secureCallAudioManager.setAudioModeInCommunication();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setIceState(ICE_STATE_CONNECTED);
                }
            });
        }


    }

    @Override
    public void onIceDisconnected() {
        Log.Info("onIceDisconnected");
        // Starts the reconnecting tone loop: an abbreviated reorder tone now and every 3500 ms
        // after, until onIceConnected removes it. A new runnable replaces any earlier one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _reconnectingToneRunnable = new Runnable() {
                    @Override
                    public void run() {
                        playReconnectingTone(ToneGenerator.TONE_CDMA_ABBR_REORDER);
                    }
                };

                 _reconnectingToneRunnable.run();
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
        Log.Info("onPeerConnectionClosed");
    }

    private Map<String, String> getReportMap(StatsReport report) {
        // Later values with the same name overwrite earlier ones.
        Map<String, String> reportMap = new HashMap<>();
        for (StatsReport.Value value : report.values) {
            reportMap.put(value.name, value.value);
        }
        return reportMap;
    }

    /**
     * Only ssrc reports whose id contains both "ssrc" and "recv" are used. Their packetsReceived
     * and packetsLost values, matched after removing "goog" and ignoring case, become deltas
     * against the previous totals, and the lost share becomes a quality mode.
     */
    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        Log.Info("onPeerConnectionStatsReady");

        StringBuilder peerStats = new StringBuilder();

        long receivedPackets = 0;
        long lostPackets = 0;
        for (StatsReport report : reports) {
            if (report.type.equals("ssrc") && report.id.contains("ssrc")
                    && report.id.contains("recv")) {

                Map<String, String> reportMap = getReportMap(report);
                peerStats.append(report.id).append("\n");
                for (StatsReport.Value value : report.values) {
                    String name = value.name.replace("goog", "");
                    peerStats.append(name).append("=").append(value.value)
                            .append("\n");
                    if (name.equalsIgnoreCase("packetsReceived")) {
                        long currentPacketsReceived = Long.parseLong(value.value);
                        receivedPackets = currentPacketsReceived - _receivedPackets;
                         _receivedPackets  = currentPacketsReceived;
                    } else if (name.equalsIgnoreCase("packetsLost")) {
                        long currentPacketsLost = Long.parseLong(value.value);
                        lostPackets = currentPacketsLost - _lostPackets;
                        _lostPackets = currentPacketsLost;
                    }

                }

                // With no packets received in the interval the rate stays 100, which maps to the
                // error mode.
                float qualityRate = 100;
                if(receivedPackets > 0){
                    qualityRate =  ((float) lostPackets / receivedPackets) * 100;
                }
                // 1: good, 2: warning, 3: poor
                 int mode;
                // Example: 1000 received and 50 lost gives 5, success; 300 lost gives 30, warning;
                // 700 lost gives 70, error. The bands are below 20, 20 up to 70, and 70 or more.
                if(qualityRate >= 70){
                    mode = PulseWaveView.MODE_ERROR;
                }else if(qualityRate >= 20 && qualityRate < 70){
                    mode = PulseWaveView.MODE_WARNING;
                }else{
                    mode = PulseWaveView.MODE_SUCCESS;
                }
                onStatChange(mode);
                Log.Info("Quality rate  : " + qualityRate );
           }
        }

    }

    @Override
    public void onPeerConnectionError(final String description) {
        Log.Info("onPeerConnectionError: %s", description);
    }

    @Override
    public void onIceFailed() {
        Log.Info("onIceFailed");

        // On the main thread: marks a reconnect as needed, makes sure the duration timer runs
        // since its tick is what calls reconnect, and starts the 60-second watchdog unless one is
        // running or the call has ended.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setIceState(ICE_STATE_RECONNECTING_NEEDED);
                if (_timer == null) {
                    startTimer();
                }
                if(_timerConnectionCheck == null && !_isCallEnded){
                    startConnectionCheckTimer();
                }
            }
        });

    }

    @Override
    public void onOfferSet() {
        // Once a remote offer is applied, the answer is created if the client still exists.
        if (_peerConnectionClient != null) {
            _peerConnectionClient.createAnswer();
        }

    }

    /**
     * Runs the first tick at once and then every 1000 ms on the Timer's own thread; the task posts
     * its work to the main-thread handler. Callers check for a null _timer first.
     */
    public void startTimer() {

        _timer = new Timer();


        initializeTimerTask();


        _timer.schedule(_timerTask, 0, 1000);
    }

    /**
     * Cancelling discards the scheduled task; the duration count in the shared context is left as
     * it is.
     */
    public void stopTimer(){
        if(_timer != null){
            _timer.cancel();
            _timer = null;
        }
    }

    /**
     * Each tick, on the main thread, first triggers a reconnect if one is needed and the user is
     * logged in, then adds one second to the shared callDuration and shows it.
     */
    public void initializeTimerTask() {

        _timerTask = new TimerTask() {
            public void run() {
                _durationHandler.post(new Runnable() {
                    public void run() {

                        if(_iceState == ICE_STATE_RECONNECTING_NEEDED &&  SecureCallContext.getInstance().isLoggedIn()){
                            reconnect();
                        }


                        SecureCallContext.getInstance().callDuration ++;
                        _durationTextView.setText(Utils.getFormattedDurationTime(SecureCallContext.getInstance().callDuration, DialViewActivity.this));

                    }
                });
            }
        };
    }

    /**
     * Setting RECONNECTING first keeps the next tick from calling this again. Only the side that
     * initiated the call makes a new offer; the other side waits for it in onOfferReceived.
     */
    private void reconnect() {

        setIceState(ICE_STATE_RECONNECTING);
        if (SecureCallContext.getInstance().getCallSession() != null
                && SecureCallContext.getInstance().getCallSession().isLocalInitiated()) {  // the offerer recreates the offer
            if (_peerConnectionClient != null) {
                _peerConnectionClient.createOffer(true);
            }

        }
    }

    /**
     * Only touches a sound pool or vibrator that was actually created, so it can be called from
     * every end path.
     */
    private void stopRinging() {
        if (_soundPool != null) {
            _soundPool.stop(_ringingStreamId);
        }
       if(_vibrator != null){
           _vibrator.cancel();
       }
    }

    /**
     * Cancels notification id 1, the id sendNotification also uses, and broadcasts
     * ACTION_CLOSE_SYSTEM_DIALOGS, which collapses the notification shade.
     */
    public void clearNotification(){
        final NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotifyManager != null) {
            mNotifyManager.cancel(1);
        }

        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getApplicationContext().sendBroadcast(it);
    }

    // Permissions
    @TargetApi(Build.VERSION_CODES.M)
    private void askPermission(String permission) {
        // Called only on M and later. If the permission is already granted the audio manager is
        // initialised here; otherwise the request goes out and initialisation waits for the result
        // callback.
        int hasPermission = checkSelfPermission(permission);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission},REQUEST_CODE_ASK_PERMISSIONS);
            return;
        }else{
            _secureCallAudioManager.init();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only this screen's request code is handled here; any other goes to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty array, as a cancelled request can give, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(_secureCallAudioManager != null) {
                        _secureCallAudioManager.init();
                    }
                } else {
                    // Permission Denied
                    Toast.makeText(this, getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT)
                            .show();
                    // Without microphone access the call cannot carry audio, so it is ended.
                    this.endCurrentCall();

                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only outgoing calls play dial tones. Each turn plays one burst and re-posts _toneRunnable
     * 3500 ms later, until _isRingingMustClose makes it stop and remove itself.
     */
    private void playDialTone(final int  toneType) {
        if (_callMode ==  MODE_INCOMING_CALL)   return;
        if (this._isRingingMustClose) {
            this.stopTone();
            this._toneHandler.removeCallbacks(_toneRunnable);
            return;
        }
        this.playTone(toneType);
        this._toneHandler.postDelayed(this._toneRunnable, 3500);
    }
    /**
     * No stop check here; the loop ends only when onIceConnected removes the runnable, or when
     * onDestroy removes it.
     */
    private void playReconnectingTone(final int  toneType) {

        this.playTone(toneType);
        this._reconnectingToneHandler.postDelayed(this._reconnectingToneRunnable, 3500);
    }
    private void playTone(int toneType) {
        this.playTone(toneType, TONE_LENGTH_MS);
    }
    /**
     * Dial-lite, network-busy and abbreviated-reorder tones always play; any other tone is skipped
     * when the ringer is silent or on vibrate. With no generator the request is only logged.
     */
    private void playTone(final int toneType, final int durationMs) {
        if(toneType != ToneGenerator.TONE_CDMA_DIAL_TONE_LITE && toneType != ToneGenerator.TONE_CDMA_NETWORK_BUSY && toneType != ToneGenerator.TONE_CDMA_ABBR_REORDER) {
            final int mode = this._secureCallAudioManager.getSystemAudioManager().getRingerMode();
            if(mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) {
                return;
            }
        }

        synchronized (_mToneGeneratorLock) {
            if (_mToneGenerator == null) {
                Log.Info("playTone: mToneGenerator == null, tone: " + toneType);
                return;
            } else {
                _mToneGenerator.startTone(toneType, durationMs);
            }
        }
    }

    private void stopTone() {
        synchronized (_mToneGeneratorLock) {
            if (_mToneGenerator == null) {
                Log.Info("stopTone: mToneGenerator == null");
                return;
            }
            _mToneGenerator.stopTone();
        }
    }
    @Override
    public void onReachedParticipant(final boolean isAvailable) {
        // Available participants get the dial-lite loop and the waiting text; unavailable ones get
        // the busy tone loop, a cleared duration line and the busy message. The first tone plays
        // immediately on the calling thread.
        final int dialTone = isAvailable? ToneGenerator.TONE_CDMA_DIAL_TONE_LITE:ToneGenerator.TONE_CDMA_NETWORK_BUSY;
        _toneRunnable = new Runnable() {
            @Override
            public void run() {
                playDialTone(dialTone);
            }
        };

        _toneRunnable.run();

        if (!isAvailable) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _durationTextView.setText("");
                    _failMessage.setText(getResources().getString(R.string.fail_busy));

                }
            });
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _durationTextView.setText(getResources().getString(R.string.waiting_for_response));
                }
            });
        }
    }
    /**
     * Watchdog started by onIceFailed: the first tick runs at once and then one per second, posted
     * to the main-thread handler.
     */
    public void startConnectionCheckTimer() {
        _timerConnectionCheck = new Timer();

        initializeConnectionCheckTimerTask();

        _timerConnectionCheck.schedule(_timerTaskConnectionCheck, 0, 1000);

    }
    public void stopConnectionCheckTimer(){
        if(_timerConnectionCheck != null){
            _timerConnectionCheck.cancel();
            _timerConnectionCheck = null;
        }
        // The tick count is reset even when no timer was running, so the next watchdog always
        // counts from zero.
        this._connectionCheckTimerTick = 0;
    }

    public void initializeConnectionCheckTimerTask() {

        _timerTaskConnectionCheck = new TimerTask() {
            public void run() {

                _connectionCheckHandler.post(new Runnable() {
                    public void run() {
                        // A call that already ended stops the watchdog and clears the flag for the
                        // next use.
                        if(_isCallEnded){
                            stopConnectionCheckTimer();
                            _isCallEnded = false;
                            return;
                        }
                        _connectionCheckTimerTick ++;
                        // The check is greater than 60, so the 61st tick, about 60 seconds after
                        // the watchdog started, ends the call.
                        if(_connectionCheckTimerTick > 60 ){
                            sendConnectionRefused();
                            stopConnectionCheckTimer();
                        }
                    }
                });
            }
        };
    }

    private void sendConnectionRefused() {
        SecureCallContext.getInstance().endCall();
    }

    @Override
    public void onCallEnd(final int reason) {
        // Tones and ringing are stopped on the calling thread before the screen work is posted to
        // the main thread.
        this.stopTone();

        if (this._toneHandler != null) {
            this._toneHandler.removeCallbacks(_toneRunnable);
        }
        this.stopRinging();

        // An incoming call that was never answered or rejected becomes a missed-call notification,
        // using the contact name or the formatted number, and the screen closes without a message.
        if (this._callMode == MODE_INCOMING_CALL && !_isCallResponsed) {

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Contact contact = SCDbHelper.getInstance().getContacts().findByNumber(_number);
                    final String displayName = contact != null ? contact.getName() : Utils.formatSecureCallNumber(_number);
                    clearNotification();
                    sendNotification(getResources().getString(R.string.missed_call), displayName, _number);
                    closeDialView();
                }
            });


        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Setting _isCallEnded here makes a running watchdog stop on its next tick
                    // instead of ending another call.
                    _isCallEnded = true;
                    stopTimer();
                    clearNotification();
                    PeerConnectionClient.detechStatEvents();
                    if (_isPushInitiated) {
                        SecureCallContext.getInstance().isDialViewClosedFromPush = true;
                    }
                    // Reason mapping: 0, 4 and any unknown value close silently; 1 shows
                    // no-answer; 2 shows busy; 3 shows the general failure; 5 closes silently if
                    // ICE had connected, otherwise shows busy.
                    switch (reason) {
                        case 0:
                            closeDialView();
                            break;
                        case 1:
                            closeDialViewWithMessage(DialViewActivity.this.getResources().getString(R.string.fail_no_answer));
                            break;
                        case 2:
                            closeDialViewWithMessage(DialViewActivity.this.getResources().getString(R.string.fail_busy));
                            break;
                        case 3:
                            closeDialViewWithMessage(DialViewActivity.this.getResources().getString(R.string.fail_general));
                            break;
                        case 4:
                            closeDialView();
                            break;
                        case 5:
                            if(_iceConnected){  // the call was already connected before the participant dropped
                                closeDialView();
                            }else{
                                closeDialViewWithMessage(DialViewActivity.this.getResources().getString(R.string.fail_busy));
                            }

                            break;
                        default:
                            closeDialView();
                            break;
                    }

                }
            });
        }
    }
    /**
     * Reports the close to the context, opens billing first when a subscription is needed, then
     * closes audio, drops proximity handling, releases a held wake lock and finishes.
     */
    private void closeDialView() {
        SecureCallContext.getInstance().onDialViewClosed();
        if(_isSubscriptionNeeded){
            Intent intent = new Intent();
            intent.setClass(this, BillingActivity.class);
            // NEW_TASK lets billing start as its own task while this activity finishes right
            // after.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        if(_secureCallAudioManager != null){
            _secureCallAudioManager.close();
        }
        SecureCallAudioManager.RemoveProximityEvents();
        if (_wakeLock != null && _wakeLock.isHeld()) {
            _wakeLock.release();
            _wakeLock = null;
        }
        finish();
    }
    /**
     * Hides the duration line, shows the message, plays the busy tone, and closes the screen 3000
     * ms later on the main looper.
     */
    private void closeDialViewWithMessage(final String message) {
        this._durationTextView.setVisibility(View.INVISIBLE);
        this._failMessage.setText(message);
        this.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                closeDialView();
            }
        }, 3000);
    }
   @Override
    public void onCallFail(@IntRange(from = 0, to = 6 ) final int failType){
        this.stopTone();

        if (this._toneHandler != null) {
            this._toneHandler.removeCallbacks(_toneRunnable);
        }
       this.stopRinging();

       // An unanswered incoming call closes at once without a message. Otherwise the failure text
       // is shown, the busy tone plays and the screen closes 3000 ms later.
       if (_callMode == MODE_INCOMING_CALL && !_isCallResponsed) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeDialView();
                }
            });
       }else {
           this.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   _durationTextView.setVisibility(View.INVISIBLE);
                   // failType 0 and 5 show the general failure, 2 and 3 busy, 4 unreachable, 6 not
                   // found; 1 matches no case, so the existing fail text stays.
                   switch (failType) {
                       case 0:
                           _failMessage.setText(getResources().getString(R.string.fail_general));
                           break;
                       case 2:
                       case 3:
                           _failMessage.setText(getResources().getString(R.string.fail_busy));
                           break;
                       case 4:
                           _failMessage.setText(getResources().getString(R.string.fail_unreachable));
                           break;
                       case 5:
                           _failMessage.setText(getResources().getString(R.string.fail_general));
                           break;
                       case 6:
                           _failMessage.setText(getResources().getString(R.string.fail_not_found));
                           break;
                   }

                   playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY);
               }

           });
           // The delayed close is posted from the calling thread straight to the main looper,
           // independent of the runnable above.
           new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
               @Override
               public void run() {
                   closeDialView();
               }
           }, 3000 );
      }
   }


    @Override
    public void onSubscriptionNeeded() {
        // Sets the billing flag before closing, so closeDialView opens BillingActivity once the
        // 3000 ms message delay ends.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _isSubscriptionNeeded = true;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.subscription_needed), Toast.LENGTH_LONG).show();
                closeDialViewWithMessage(DialViewActivity.this.getResources().getString(R.string.subscription_needed));
            }
        });
    }

    @Override
    public void onProximityNearState() {
        // Acquires the proximity wake lock, which turns the screen off while something is near,
        // with a 10-minute timeout (600,000 ms) so it lapses even without a far event.
        if (_wakeLock != null  && !_wakeLock.isHeld()) {
            this._wakeLock.acquire(10*60*1000L /*10 minutes*/);
        }
    }

    @Override
    public void onProximityFarState() {
        // Releases the lock only if held, so a far event without an earlier near event does
        // nothing.
        if (_wakeLock != null  && _wakeLock.isHeld()) {
            this._wakeLock.release();
        }
    }


    @Override
    public void onBluetoothDeviceConnected() {
       // Forces bluetooth active and enables both buttons, then restyles the switcher; routing is
       // not changed here.
       this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _isBluetoothActive = true;
                _bluetoothOffButton.setEnabled(true);
                _bluetoothOnButton.setEnabled(true);
                changeBluetoothStyle();
            }
        });
    }

    @Override
    public void onBluetoothDeviceDisconnected() {
        bluetoothDisconnected();
    }

    /**
     * Marks bluetooth inactive, disables both buttons and restyles the switcher on the main
     * thread.
     */
    private void bluetoothDisconnected(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _isBluetoothActive = false;
                _bluetoothOffButton.setEnabled(false);
                _bluetoothOnButton.setEnabled(false);
                changeBluetoothStyle();
            }
        });
    }

    public void onStatChange(final  int networkMode) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the first counted second, only the default quality text is shown and the
                // pulse view keeps its mode.
                if(SecureCallContext.getInstance().callDuration < 1){
                    _networkQualityText.setText(getString(R.string.call_screen_network_quality_default));
                    return;
                }
                if(_pulseView != null){
                    _pulseView.setMode(networkMode);
                    Log.Info("network mode : %d", networkMode);

                }

                if(_networkQualityText != null){
                    // Each pulse mode has its own label; any other value shows the default text.
                    switch(networkMode) {
                        case PulseWaveView.MODE_SUCCESS:
                            _networkQualityText.setText(getString(R.string.call_screen_network_quality_success));
                            break;
                        case PulseWaveView.MODE_WARNING:
                            _networkQualityText.setText(getString(R.string.call_screen_network_quality_warning));
                            break;

                        case PulseWaveView.MODE_ERROR:
                            _networkQualityText.setText(getString(R.string.call_screen_network_quality_error));
                            break;
                        default:
                            _networkQualityText.setText(getString(R.string.call_screen_network_quality_default));
                            break;
                    }

                }
            }
        });

    }
    /**
     * Builds the missed-call notification with a recall action that sends action "RECALL" and the
     * number to NotificationIntentService.
     */
    private void sendNotification(String subject, String message, String number) {
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notification)
                .setColor(ContextCompat.getColor(this, R.color.primary))
                .setContentTitle(subject)
                .setContentText(message)
                .setAutoCancel(true)
                .setLights(0xC0392B, 1000, 1000)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message));


        //add action button
        final Intent reCallIntent = new Intent(this, NotificationIntentService.class);
        reCallIntent.setAction("RECALL");
        reCallIntent.putExtra("number",number);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent matching this one and builds a
        // new one, so the recall action carries the latest number.
        final PendingIntent reCallPendingIntent = PendingIntent.getService(this, 0, reCallIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.addAction(R.drawable.ic_notification_call_24dp, getResources().getString(R.string.action_recall), reCallPendingIntent);

        final NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted with id 1, which clearNotification cancels, so a newer missed call replaces the
        // previous notification.
        mNotifyManager.notify(1, mBuilder.build());

    }


    /**
     * Returning true marks every key event as handled, so none reaches the views or the default
     * handling, including volume and back keys.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return true;
    }

    @Override
    public void onBackPressed() {
        // prevent back action
    }


}
