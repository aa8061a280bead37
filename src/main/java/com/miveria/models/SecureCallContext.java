/*
 * Keeps one process-wide connection to the call signaling service and runs the call flows over it.
 * Each connect registers or logs in, and a successful login replays a call that was waiting for it
 * and sends any queued push confirmations. Incoming remote events are matched against the current
 * CallSession id and then passed to the attached listener interfaces. Outgoing requests are chains
 * of task continuations whose replies end in the same listeners. Call state lives in shared
 * fields, and _historyDate and _historyState must be set before addHistory writes a call history
 * row. Results that arrive while no events listener is attached are parked in flags and replayed
 * by attachEvents.
 */
package com.miveria.models;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.gson.Gson;
import com.miveria.BaseApplication;
import com.miveria.DialViewActivity;
import com.miveria.R;
import com.miveria.SecureCallSettings;
import com.miveria.common.Log;
import com.miveria.concurrency.Task;
import com.miveria.core.IAtomicState;
import com.miveria.core.SpinWait;
import com.miveria.core.closure.Action0;
import com.miveria.core.closure.Function0;
import com.miveria.models.storage.CallHistory;
import com.miveria.models.storage.Contact;
import com.miveria.models.storage.Message;
import com.miveria.networking.CallSession;
import com.miveria.networking.ClientConnection;
import com.miveria.networking.ClientConnectionState;
import com.miveria.networking.RemoteEventAcknowledgement;
import com.miveria.networking.SocketClientConnection;
import com.miveria.networking.dataformat.LoginResult;
import com.miveria.networking.dataformat.RemoteEvent;
import com.miveria.networking.dataformat.RemoteMethod;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.StringHelper;
import com.miveria.webrtc.SecureCallAudioManager;
import com.miveria.webrtc.SignalingParameters;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * getInstance is the only way to obtain an instance because the constructor is private, so every
 * caller shares the same connection, session and flags.
 */
public final class SecureCallContext {

    /**
     * Default host, used unless the system property "securecall.host" is set when the instance is
     * built.
     */
    private static final String SECURE_CALL_SERVICE_HOST = "connect.service.example";
    /**
     * Default port, used unless the integer system property "securecall.port" is set.
     * Integer.getInteger falls back to this value when the property is missing or not a number.
     */
    private static final int SECURE_CALL_SERVICE_PORT = 37480;

    /**
     * Milliseconds that connect() lets a CONNECTING or DISCONNECTING state last, as measured by
     * sinceLastChange, before it forces a disconnect and connects again.
     */
    private static final long CONNECTION_STATE_TRANSITION_TIMEOUT = 5000;
    /**
     * Upper bound in milliseconds for the spin wait in connect() that follows a forced disconnect.
     */
    private static final long CONNECTION_STATE_DISCONNECTING_TIMEOUT = 50;

    /**
     * volatile is needed by the double-checked locking in getInstance, so that a thread which sees
     * a non-null reference also sees a fully constructed object.
     */
    private static volatile SecureCallContext _instance = null;
    /**
     * Bound to the main looper. Dialogs and the delayed callbacks below (3000 ms after an
     * unreachable participant, 1000 ms for a replayed failure) run through it on the UI thread.
     */
    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Used by initCallSession and disposeCallSession, and nowhere else. The other reads of
     * _callSession and the call to setSessionId take no lock.
     */
    private final Object _syncLock = new Object();
    private ClientConnection _clientConnection;
    /**
     * The call in progress, or null when there is none. Every call-related remote event compares
     * its session id with this object's id and is dropped on a mismatch. gotCallEnd clears it
     * through disposeCallSession.
     */
    private CallSession _callSession;
    private SecureCallContextBillingEvents _billingEvents;
    private SecureCallContextPrivateNumberEvents _privateNumberEvents;
    /**
     * Created on the first attachMessageEvents call. Being a copy-on-write list, processMessages
     * can iterate it while another listener is being added.
     */
    private CopyOnWriteArrayList<SecureCallContextMessageEvent> _messageEvents;

    /**
     * When this is null, the results of accept, begin-session and make-call requests are stored in
     * _isCallAccepted, _isCallFailed and _failType instead, and attachEvents delivers them later.
     */
    public SecureCallContextEvents events;
    public SecureCallContextIntroEvents introEvents;

    /**
     * Flipped by changeMicStatus, which also reports the new value to the events listener.
     */
    public boolean isMicMute = false;
    public boolean isSpeakerOpen = false;
    /**
     * Set by onIceConnected and by a successful push confirmation, and cleared by gotCallEnd,
     * onDialViewClosed and the failure paths. While it is true, incoming call requests are
     * answered as busy, and a background disconnect after a push confirmation is skipped.
     */
    public boolean isConnectionEstablished = false;
    public int callDuration = 0;
    public boolean isBillingInProgress = false;
    public boolean isDialViewClosedFromPush = false;

    /**
     * Passed once to DialViewActivity.launchForOutgoingCall by makeCallRequest, then reset to
     * false.
     */
    private boolean _isCameFromPush = false;
    /**
     * Set when a push confirmation send gets any reply, and cleared by gotCallEnd. While
     * confirmations are queued and this is false, acceptCallRequest and the login replay hold back
     * the answer.
     */
    private boolean _isPushConfirmed = false;

    /**
     * Held from an OFFER event of the current session until sendAnswer completes it with the local
     * answer SDP.
     */
    private RemoteEventAcknowledgement _offerAck = null;
    /**
     * Set on each CALL_REQUEST, so that a rejection decided inside isCallMustRejected can reply to
     * the same request with code 3. It is cleared once the request has been answered.
     */
    private RemoteEventAcknowledgement _callAck = null;

    /**
     * Set when a dial view is launched for an accepted or outgoing call. The outgoing failure
     * paths read it to choose the history state that follows.
     */
    private boolean _isDialViewOpened = false;
    /**
     * A call accept that is waiting for the connection, login or push confirmation. login and
     * drainPushConfirmations call acceptCallRequest again and then clear this flag.
     */
    private boolean _isThereAnyCall = false;
    /**
     * An outgoing call that is waiting for the connection or login. A successful login calls
     * makeCallRequest again with _remoteSecureCallNumber.
     */
    private boolean _isWillMakeCall = false;
    /**
     * Parked result: the answer was accepted while no events listener was attached. attachEvents
     * turns it into onCallAccepted with callee signaling parameters.
     */
    private boolean _isCallAccepted = false;
    /**
     * Parked failure, delivered by attachEvents as onCallFail(_failType) after 1000 ms. The values
     * stored are 0, 4 and 6.
     */
    private boolean _isCallFailed = false;
    private int _failType = 0;
    /**
     * When it is true after a successful push confirmation, a CALL_ANSWER of type 2 is sent for
     * _deniedCallSessionId, and the flag is then cleared.
     */
    private boolean _isThereAnyRejectCall = false;
    /**
     * Blocks a second makeCallRequest from starting a call. Only onDialViewClosed clears it;
     * gotCallEnd does not.
     */
    private boolean _isCallInProgress = false;
    /**
     * True from the moment an incoming call request is accepted for ringing. While it is set,
     * further call requests get busy code 2 and detectPushConfirmationResult reports BUSY.
     * gotCallEnd and sendCallDenyBecauseOfRejectedOptions clear it.
     */
    private boolean _isCallRequestInProgress = false;

    /**
     * Set only by a SUCCESS login reply and cleared on every disconnect. makeCallRequest checks it
     * to decide whether it must log in first.
     */
    private boolean _isLogined = false;

    /**
     * Number of the other party in the current or pending call. Deferred accepts and outgoing
     * calls reuse it, and history rows are written for it.
     */
    private String _remoteSecureCallNumber;
    /**
     * Number received with remote event type 7. It is kept until the sendSubscription reply, which
     * makes it the local number only when NumberChanged is set; every other outcome resets it to
     * null.
     */
    private String  _oldSecureCallNumber = null;
    private UUID _deniedCallSessionId = null;

    private SecureCallAudioManager _audioManager = null;

    /**
     * Start time of the pending history row. addHistory uses the current time when this is null.
     */
    private Date _historyDate;
    /**
     * State written by the next addHistory call. Each flow sets it first, for example STATE_MISSED
     * when an incoming call starts ringing and STATE_INCOMING_SUCCESS when it is accepted.
     */
    private int _historyState;

    /**
     * Stops showLoginResponseDialog from opening another dialog until the open one is dismissed
     * with OK.
     */
    private boolean _isUpdateNeededInProgress = false;

    /**
     * Set through setPushType and reset to 0 after a confirmation reply. A failed confirmation
     * clears the notification unless the type is 1, 9 or 11.
     */
    private int _pushType = 0;

    /**
     * Push confirmations waiting to be sent. Callers add to it, and failed sends are added back
     * from task continuations, hence the concurrent queue.
     */
    private ConcurrentLinkedQueue<PushConfirmationRequest> _pushConfirmations = new ConcurrentLinkedQueue<>();

    /**
     * Double-checked locking: the first null check avoids taking the class lock once the instance
     * exists, and the second check stops two racing threads from each building a connection.
     */
    public static SecureCallContext getInstance() {
        if (_instance == null) {
            synchronized (SecureCallContext.class) {
                if (_instance == null) {
                    _instance = new SecureCallContext();
                }
            }
        }

        return _instance;
    }

    /**
     * Builds the socket connection without opening it; connect() opens it. The anonymous handler
     * forwards connection callbacks to the private methods of this instance.
     */
    private SecureCallContext() {
        _clientConnection = new SocketClientConnection(
                System.getProperty("securecall.host", SECURE_CALL_SERVICE_HOST),
                Integer.getInteger("securecall.port", SECURE_CALL_SERVICE_PORT),
                new ClientConnection.ClientConnectionEventHandler() {
                    @Override
                    public void OnConnect(ClientConnection sender) {
                        SecureCallContext.this.OnConnect(sender);
                    }

                    @Override
                    public void OnDisconnect(ClientConnection sender) {
                        SecureCallContext.this.OnDisconnect(sender);
                    }

                    @Override
                    public void OnRemoteEventReceive(
                            ClientConnection sender,
                            int remoteEventType,
                            int id,
                            Object[] payload,
                            RemoteEventAcknowledgement acknowledgement) {

                        SecureCallContext.this.OnRemoteEventReceive(
                                sender,
                                remoteEventType,
                                id,
                                payload,
                                acknowledgement);
                    }
                }
        );
    }

    /**
     * An unregistered client registers first, and register calls login when its reply arrives, so
     * both branches end in a login on every new connection.
     */
    private void OnConnect(ClientConnection sender) {
        Log.Info("Connected.");

        if (!SecureCallSettings.getInstance().getIsClientRegistered()) {
            this.register();
        }
        else {
            this.login();
        }
    }

    /**
     * Clearing the login flag makes the next makeCallRequest log in again after a reconnect,
     * because the server session is gone.
     */
    private void OnDisconnect(ClientConnection sender) {
        Log.Info("Disconnected.");

        this._isLogined = false;
    }

    public boolean isLoggedIn(){
        return this._isLogined;
    }

    /**
     * Builds signaling parameters with the same five relay servers on each call. initiator is true
     * for the caller (CALL_ANSWER type 1 received for an outgoing call) and false for the callee
     * (acceptCallRequest and the replay in attachEvents).
     */
    private SignalingParameters createSignalingParameters(boolean initiator) {

        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        iceServers.add(new PeerConnection.IceServer("turn:srv0.relay.service.example:3478", "TURN_USERNAME", "TURN_PASSWORD"));
        iceServers.add(new PeerConnection.IceServer("turn:srv1.relay.service.example:3478", "TURN_USERNAME", "TURN_PASSWORD"));
        iceServers.add(new PeerConnection.IceServer("turn:srv2.relay.service.example:3478", "TURN_USERNAME", "TURN_PASSWORD"));
        iceServers.add(new PeerConnection.IceServer("turn:srv3.relay.service.example:3478", "TURN_USERNAME", "TURN_PASSWORD"));
        iceServers.add(new PeerConnection.IceServer("turn:srv4.relay.service.example:3478", "TURN_USERNAME", "TURN_PASSWORD"));

        return new SignalingParameters(
                iceServers,
                initiator,
                "1234",
                null,
                null);
    }

    /**
     * Dispatches one server event by type. Most cases reply through acknowledgement with null or a
     * typed result. OFFER keeps its acknowledgement for sendAnswer, and event type 7 passes it to
     * the billing listener.
     */
    private void OnRemoteEventReceive(
            ClientConnection sender,
            int remoteEventType,
            int id,
            Object[] payload,
            RemoteEventAcknowledgement acknowledgement) {

        // Serializes only the first payload element for the log. An empty payload logs a fixed
        // text instead.
        Log.Info(payload.length > 0 ? new Gson().toJson(payload[0]) : "empty message");

        switch (remoteEventType) {
            case RemoteEvent.MESSAGE:
                try {
                    // The payload is read as JSON text. optString returns an empty string for a
                    // missing "Number" or "Message" key, and text that is not valid JSON is only
                    // logged.
                    JSONObject jsonObject = new JSONObject(payload[0].toString());
                    String contactNumber = jsonObject.optString("Number");
                    String messageStr = jsonObject.optString("Message");

                    // The server is acknowledged before the message is stored and the message
                    // listeners are called.
                    if (acknowledgement != null) {
                        acknowledgement.Complete(null);
                    }

                    // The stored Message gets the sender's number and false as its third argument,
                    // and processMessages then hands the same object to each message listener.
                    Message msg = new Message(messageStr, contactNumber, false);
                    SCDbHelper.getInstance().getMessages().add(msg);
                    this.processMessages(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case RemoteEvent.CANDIDATE:
                // A candidate is applied only when its session id equals the current session's id.
                // The event is acknowledged whether or not it was applied.
                final CandidateEvent candidateEvent = ObjectMapper.mapTo(payload[0], CandidateEvent.class);
                if (candidateEvent == null || (this._callSession == null || !candidateEvent.getCallSessionId().equals(this._callSession.getId()))) {
                    // unknown or stale call session: ignore
                }
                else {
                    this.onCandidateReceive(candidateEvent.getCandidateDescription());
                }
                acknowledgement.Complete(null);

                break;

            case RemoteEvent.OFFER:
                final OfferEvent offerEvent = ObjectMapper.mapTo(payload[0], OfferEvent.class);
                Log.Info("Offer is came.");
                if (offerEvent == null || (this._callSession == null || !offerEvent.getCallSessionId().equals(this._callSession.getId()))) {
                    // unknown or stale call session: ignore, and keep the pending offer's
                    // acknowledgement for sendAnswer
                }
                else {
                    // The acknowledgement stays open until sendAnswer completes it with the local
                    // answer, so the answer travels back as the reply to this event.
                    this._offerAck = acknowledgement;
                    if (this.events != null) {
                        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, offerEvent.getOfferDescription());
                        this.events.onOfferReceived(offer);
                    }
                }
                break;

            case RemoteEvent.CALL_REQUEST:
                // Kept in a field so that sendCallDenyBecauseOfRejectedOptions, reached through
                // isCallMustRejected, can reply to this same request with code 3.
                this._callAck = acknowledgement;

                final CallEvent callEvent = ObjectMapper.mapTo(payload[0], CallEvent.class);

                final SecureCallSettings settings = SecureCallSettings.getInstance();
                // A busy device, or one that has not finished the intro, answers with code 2 and
                // records a history entry with state 4 and no duration, leaving the current call's
                // history as it is. No session is created in that case.
                if (this._isCallRequestInProgress || this.isConnectionEstablished || this._callSession != null || !settings.getIsIntroFinished()) {
                    CallEventAcknowledgement ack = new CallEventAcknowledgement(2);
                    this._callAck.Complete(ack);
                    CallHistory busyHistory = new CallHistory();
                    busyHistory.setNumber(callEvent.getCallerNumber());
                    busyHistory.setDate(new Date());
                    busyHistory.setState(CallHistory.STATE_INCOMING_FAILED);
                    SCDbHelper.getInstance().getCallHistories().add(busyHistory);
                }
                else {
                    // Passing true means that a rejected call is denied at once through _callAck
                    // with code 3 and a failed history row. Otherwise the request is answered with
                    // code 1 and an incoming session is created.
                    if (!this.isCallMustRejected(callEvent.getCallerNumber(), true)) {
                        final UUID sessionId = callEvent.getCallSessionId();
                        this._isCallRequestInProgress = true;
                        CallEventAcknowledgement callEventAck = new CallEventAcknowledgement(1);
                        this._callAck.Complete(callEventAck);

                        this._remoteSecureCallNumber = callEvent.getCallerNumber();
                        this.initCallSession(false, this._remoteSecureCallNumber);
                        // The session takes the caller's session id, so that later OFFER,
                        // CANDIDATE, CALL_ANSWER and CALL_END events match it.
                        this._callSession.setSessionId(sessionId);

                        DialViewActivity.launchForIncomingCall(BaseApplication.getLastActivity(), sessionId, this._remoteSecureCallNumber, false);

                        this._historyDate = new Date();
                        // Missed until answered: acceptCallRequest records 2, denyCall 4.
                        this._historyState = CallHistory.STATE_MISSED;
                    }

                    // Cleared on both branches. After a rejection it is already null, because
                    // sendCallDenyBecauseOfRejectedOptions cleared it.
                    this._callAck = null;
                }
                break;

            // Reply of the callee to an outgoing call. Events without a session, or for another
            // session id, are only acknowledged.
            case RemoteEvent.CALL_ANSWER:
                final CallAnswerEvent answerEvent = ObjectMapper.mapTo(payload[0], CallAnswerEvent.class);
                if (this._callSession == null || (this._callSession != null && !this._callSession.getId().equals(answerEvent.getCallSessionId()))) {
                    acknowledgement.Complete(null);
                }
                else {
                    final int answerType = answerEvent.getAnswerType();
                    switch (answerType) {
                        // Accepted: the history row becomes an outgoing success timed from now,
                        // and the caller side starts signaling as initiator.
                        case 1:
                            this._historyDate = new Date();
                            this._historyState = CallHistory.STATE_OUTGOING_SUCCESS;
                            if (this.events != null) {
                                SignalingParameters params = this.createSignalingParameters(true);
                                this.events.onCallAccepted(params);
                            }
                            break;

                        // Rejected: the listener gets reason 5 and a failed outgoing row is
                        // written before the session is dropped. With no events listener attached,
                        // nothing changes except the acknowledgement.
                        case 2:
                            if (this.events != null) {
                                this.events.onCallEnd(5);
                                this._historyState = CallHistory.STATE_OUTGOING_FAILED;
                                this.addHistory(this._remoteSecureCallNumber);
                                this.gotCallEnd();
                            }
                            break;
                    }
                    acknowledgement.Complete(null);
                }

                break;

            case RemoteEvent.CALL_END:
                final EndCallEvent endCallEvent = ObjectMapper.mapTo(payload[0], EndCallEvent.class);
                // The end is handled only when the current session exists, has an id, and that id
                // equals the event's session id. Any other case is only acknowledged.
                if (this._callSession == null ||
                        (this._callSession != null && (this._callSession.getId() == null || !this._callSession.getId().equals(endCallEvent.getCallSessionId())))) {
                    acknowledgement.Complete(null);
                }
                else {
                    if (this.events != null) {
                        this.events.onCallEnd(endCallEvent.getReason());
                    }

                    // The row uses whatever _historyState the flow left, for example STATE_MISSED
                    // for a call that rang but was never answered.
                    this.addHistory(this._remoteSecureCallNumber);
                    this.gotCallEnd();

                    acknowledgement.Complete(null);
                }
                break;

            // Stores the "Number" field of event type 7 for sendSubscription. The acknowledgement
            // goes to the billing listener instead of being completed here.
            case 7:

                try {
                    JSONObject subscriptionEvent = new JSONObject(payload[0].toString());
                    this._oldSecureCallNumber = subscriptionEvent.optString("Number");

                    if (this._billingEvents != null) {
                        this._billingEvents.onSubscriptionFound(this._oldSecureCallNumber, acknowledgement);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            default:
                // Event types with no case here are acknowledged with null.
                acknowledgement.Complete(null);
                break;
        }
    }

    public CallSession getCallSession(){
        return this._callSession;
    }

    /**
     * Returns true only when it created the session. If a session already exists, it is kept as it
     * is and contactNumber is not applied.
     */
    public boolean initCallSession(boolean isOutgoing, String contactNumber){
        if(this._callSession == null){
            synchronized (_syncLock){
                if(this._callSession == null) {
                    this._callSession = new CallSession(isOutgoing, contactNumber);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when it cleared a session. A second call finds null and returns false.
     */
    public boolean disposeCallSession(){
        if(this._callSession != null){
            synchronized (_syncLock){
                if(this._callSession != null) {
                    this._callSession = null;
                    return true;
                }
            }
        }
        return false;
    }

    public String getRemoteSecureCallNumber(){
        return this._remoteSecureCallNumber;
    }

    public void setRemoteSecureCallNumber(String remoteNumber){
        this._remoteSecureCallNumber = remoteNumber;
    }

    /**
     * Connecting and disconnecting are transition states. freeze() takes one snapshot so that
     * every check below sees the same value.
     */
    public void connect() {
        // connect() is the path to use when the connection may be stuck; sendPushConfirmation
        // calls Connect directly only when the state is DISCONNECTED.
        final IAtomicState connectionState = this._clientConnection.GetConnectionState().freeze();

        Log.Info("Trying to connect...");
        Log.Info("Current connection state: %s.", ClientConnectionState.toString(connectionState.get()));

        // A DISCONNECTED state skips both transition blocks and goes straight to Connect.
        if (connectionState.get() == ClientConnectionState.CONNECTED) {
            Log.Info("Already connected.");
            return;
        }

        // a transition state (connecting or disconnecting) is given only a limited time
        if (connectionState.get() == ClientConnectionState.CONNECTING || connectionState.get() == ClientConnectionState.DISCONNECTING) {
            // check if timeout is passed
            if (connectionState.sinceLastChange() < SecureCallContext.CONNECTION_STATE_TRANSITION_TIMEOUT) {
                return;
            }

            Log.Info("Connection state transition is timed out.");
        }

        // For example, a state that has been CONNECTING for 6000 ms passes the 5000 ms check above
        // and lands here, so it is disconnected, waited on for up to 50 ms, and then connected
        // again.
        if (connectionState.get() == ClientConnectionState.CONNECTING || connectionState.get() == ClientConnectionState.DISCONNECTING) {
            // try to disconnect first
            this._clientConnection.Disconnect();

            Log.Info("Waiting until completely disconnected...");

            // This waits at most 50 ms for DISCONNECTED. Connect is attempted even if the wait times
            // out.
            if (!SpinWait.spinUntil(new Function0<Boolean>() {
                @Override
                public Boolean invoke() {
                    return SecureCallContext.this._clientConnection.GetConnectionState().get() == ClientConnectionState.DISCONNECTED;
                }
            }, SecureCallContext.CONNECTION_STATE_DISCONNECTING_TIMEOUT)) {
                Log.Info("Disconnection wait is timed out.");
            }
        }

        Log.Info("Connecting...");
        this._clientConnection.Connect();
    }

    public void disconnect() {
        Log.Info("Disconnecting...");
        this._clientConnection.Disconnect();
    }

    /**
     * Shows a modal dialog on the UI thread. OK opens the store listing only when the message
     * equals the update_needed string, and in every case it dismisses the dialog and allows the
     * next one.
     */
    private void showLoginResponseDialog(final String message){

        if(this._isUpdateNeededInProgress){
            return;
        }

        // The flag is set inside the posted runnable, not at the check above.
        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                SecureCallContext.this._isUpdateNeededInProgress = true;
                AlertDialog.Builder b = new AlertDialog.Builder(BaseApplication.getLastActivity())
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(BaseApplication.getContext().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (message.equalsIgnoreCase(BaseApplication.getContext().getResources().getString(R.string.update_needed))) {
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                            .setData(Uri.parse("market://details?id=com.miveria"));
                                    BaseApplication.getLastActivity().startActivity(goToMarket);
                                }
                                dialog.dismiss();
                                SecureCallContext.this._isUpdateNeededInProgress = false;
                            }
                        })
                        .setCancelable(false);
                b.show();
            }
        });
    }

    /**
     * Expects the JSON written by sendCandidate, with the keys sdpMid, sdpMLineIndex and
     * candidate. A missing key or malformed text is logged and the candidate is dropped.
     */
    private void onCandidateReceive(String candidate) {
        Log.Info("Remote candidate received: " + candidate);

        try {
            JSONObject json = new JSONObject(candidate);
            IceCandidate ice = new IceCandidate(
                    json.getString("sdpMid"),
                    json.getInt("sdpMLineIndex"),
                    json.getString("candidate"));

            if (this.events != null) {
                this.events.onRemoteIceCandidate(ice);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the per-call state and disposes the session, so later events for the old session id
     * are ignored. _historyState, _isCallInProgress and the dial view flag are left unchanged.
     */
    private void gotCallEnd(){
        this.isConnectionEstablished = false;
        this._isCallRequestInProgress = false;
        this._isPushConfirmed = false;
        this.callDuration = 0;
        this.disposeCallSession();
    }

    /**
     * A push-delivered end is applied only when its session id equals the current one. It writes a
     * missed row before notifying the listener and clearing the call.
     */
    public void gotCallEndFromPush(EndCallEvent endCallEvent){
        if(this._callSession == null || endCallEvent == null || endCallEvent.getCallSessionId() == null ||
                (this._callSession != null && !this._callSession.getId().equals(endCallEvent.getCallSessionId()))){
            return;
        }

        this._historyState = CallHistory.STATE_MISSED;
        this.addHistory(this._remoteSecureCallNumber);
        if (this.events != null) {
            this.events.onCallEnd(endCallEvent.getReason());
        }
        this.gotCallEnd();
    }

    /**
     * Writes one row from the pending fields: the number passed in, _historyDate (or now),
     * callDuration and the current _historyState. Callers must set the state they want before
     * calling.
     */
    public void addHistory(String contactNumber){
        CallHistory callHistory = new CallHistory();
        if(this._historyDate == null){
            this._historyDate = new Date();
        }
        callHistory.setNumber(contactNumber);
        callHistory.setDate(this._historyDate);
        callHistory.setDuration(this.callDuration);
        callHistory.setState(this._historyState);

        SCDbHelper.getInstance().getCallHistories().add(callHistory);
    }

    /**
     * Answers an incoming call. The checks run in order: a disconnected client defers the answer
     * and connects, an unconfirmed queued push defers it to the drain, and a missing session ends
     * the call with reason 3. Only after these checks does it send CALL_ANSWER type 1.
     */
    public void acceptCallRequest(String remoteNumber) {

        if(StringHelper.isNullOrEmpty(remoteNumber)){
            return;
        }

        this._remoteSecureCallNumber = remoteNumber;

        // The login SUCCESS branch calls this method again, because _isThereAnyCall is set.
        if (this._clientConnection.GetConnectionState().get() == ClientConnectionState.DISCONNECTED) {
            this._isThereAnyCall = true;
            this.connect();
            return;
        }

        // drainPushConfirmations calls this method again after a confirmation succeeds.
        if(this._pushConfirmations.size() > 0 && !this._isPushConfirmed){
            this._isThereAnyCall = true;
            return;
        }

        if (this._callSession == null) {
            if (this.events != null) {
                this.events.onCallEnd(3);
            }
            return;
        }

        this._isDialViewOpened = true;

        final CallAnswerRequest answerCallRequest =
                new CallAnswerRequest(1, this._callSession.getId(), "");

        final Task<Object[]> task = this._clientConnection.SendAsync(RemoteMethod.CALL_ANSWER, answerCallRequest);
        task.ContinueWith(new Action0<Task<Object[]>>() {
            @Override
            public void invoke(Task<Object[]> completedTask) {
                if (task.IsFaulted() || task.IsCanceled()) {
                    Log.Info("Sending call answer failed.");
                    return;
                }

                Object[] result = task.Result();
                final CallAnswerResponse answerCallResponse = ObjectMapper.mapTo(result[0], CallAnswerResponse.class);
                // Result 1 starts signaling as callee and sets the row to an incoming success.
                // Results 0 and 2 end the call with reason 3, or park fail type 0 when no listener
                // is attached. Other values change nothing.
                switch (answerCallResponse.getResult()) {

                    case 1: {
                        SecureCallContext.this._historyDate = new Date();
                        SecureCallContext.this._historyState = CallHistory.STATE_INCOMING_SUCCESS;
                        if (SecureCallContext.this.events != null) {
                            SignalingParameters params = SecureCallContext.this.createSignalingParameters(false);
                            SecureCallContext.this.events.onCallAccepted(params);
                        }
                        else {
                            SecureCallContext.this._isCallAccepted = true;
                        }
                    }
                    break;

                    case 2:
                        if (SecureCallContext.this.events != null) {
                            SecureCallContext.this.events.onCallEnd(3);
                        }
                        else {
                            SecureCallContext.this._isCallFailed = true;
                            SecureCallContext.this._failType = 0;
                        }
                        break;

                    case 0:
                        if (SecureCallContext.this.events != null) {
                            SecureCallContext.this.events.onCallEnd(3);
                        }
                        else {
                            SecureCallContext.this._isCallFailed = true;
                            SecureCallContext.this._failType = 0;
                        }
                        break;
                }
            } // invoke method end
        });// continueWith end
    }

    /**
     * Queues first, so that the request is not lost when the client is offline. Connect triggers
     * OnConnect and then login, and a successful login drains the queue.
     */
    public void sendPushConfirmation(final PushConfirmationRequest request){

        _pushConfirmations.add(request);
        if (_clientConnection.GetConnectionState().get() == ClientConnectionState.DISCONNECTED) {
            this._clientConnection.Connect();
            return;
        }

        this.drainPushConfirmations();
    }

    /**
     * Maps the rejection setting to a verdict: 3 rejects every call, 2 rejects numbers not in
     * contacts, 1 rejects anyone but favorites, and any other value accepts. For example, with
     * setting 2 and a saved contact the verdict is 0, but a blocked number is rejected regardless.
     */
    private boolean isCallMustRejected(String number, boolean isCallAckFinished){
        int result = SecureCallSettings.getInstance().getCallRejectionBehaviour();
        switch (result){
            case 3:
                result = 1;
                break;
            case 2:
                Contact contact = SCDbHelper.getInstance().getContacts().findByNumber(number);
                result = contact == null ? 1 : 0;
                break;
            case 1:
                Contact favoriteContact = SCDbHelper.getInstance().getContacts().findByNumber(number);
                result = favoriteContact != null && favoriteContact.getIsFavorite() ? 0 : 1;
                break;

            default:
                result = 0;
                break;
        }

        boolean isCanceled = result == 1 || SCDbHelper.getInstance().getBlockedNumbers().isNumberBlocked(number);
        // Only the CALL_REQUEST path passes true. Push checks pass false, so they learn the
        // verdict without sending a denial.
        if(isCanceled && isCallAckFinished) {
            sendCallDenyBecauseOfRejectedOptions(number);
        }

        return isCanceled;
    }

    /**
     * Uses the same busy test as CALL_REQUEST, without the intro check, and then the rejection
     * rules without sending anything. Busy takes priority over BLOCKED.
     */
    public int detectPushConfirmationResult(String number){
        if (this._isCallRequestInProgress || this.isConnectionEstablished || this._callSession != null) {
            return PushConfirmationResult.BUSY;
        }

        else if (this.isCallMustRejected(number, false)){
            return PushConfirmationResult.BLOCKED;
        }
        return PushConfirmationResult.SUCCESS;
    }

    /**
     * With a pending call acknowledgement it replies with code 3 and writes a failed incoming row.
     * Without one, denyCall answers the current session with type 2 and ends the call.
     */
    private void sendCallDenyBecauseOfRejectedOptions(String number){

        this._remoteSecureCallNumber = number;
        this._isCallRequestInProgress = false;

        if(this._callAck != null) {
            CallEventAcknowledgement callAck = new CallEventAcknowledgement(3);
            this._callAck.Complete(callAck);
            this._historyDate = new Date();
            this._historyState = CallHistory.STATE_INCOMING_FAILED;
            this.addHistory(number);
            this._callAck = null;
        }
        else{
            this.denyCall(number, "");
        }

        this.isConnectionEstablished = false;
    }

    /**
     * The server gets CALL_ANSWER type 2 only when a session with an id exists. The listener, a
     * failed incoming row and gotCallEnd follow in every case.
     */
    public void denyCall(final String remoteNumber, String payload) {

        if (this._callSession != null && this._callSession.getId() != null) {
            final CallAnswerRequest request = new CallAnswerRequest(
                    2,
                    this._callSession.getId(),
                    payload);

            this._clientConnection.SendAsync(RemoteMethod.CALL_ANSWER, request);
        }

        this._remoteSecureCallNumber = remoteNumber;

        if (this.events != null) {
            this.events.onCallEnd(0);
        }

        this._historyDate = new Date();
        this._historyState = CallHistory.STATE_INCOMING_FAILED;
        this.addHistory(remoteNumber);
        this.gotCallEnd();
    }

    public void onIceConnected() {
        this.isConnectionEstablished = true;
    }

    public void setIsCameFromPush(boolean isCameFromPush){
        this._isCameFromPush = isCameFromPush;
    }

    /**
     * Starts an outgoing call. Empty numbers and the local number (compared without case) are
     * ignored, and no network only resets the call state. When the client is not connected or not
     * logged in, the call is deferred through _isWillMakeCall, and the login SUCCESS branch calls
     * this method again.
     */
    public void makeCallRequest(String remoteNumber) {

        SecureCallSettings settings = SecureCallSettings.getInstance();
        if (remoteNumber == null || remoteNumber.isEmpty() || remoteNumber.equalsIgnoreCase(settings.getLocalSecureCallNumber())) {
            return ;
        }

        if(!BaseApplication.isNetworkAvailable()){
            this.gotCallEnd();
            return;
        }

        this._remoteSecureCallNumber = remoteNumber;

        if (this._clientConnection.GetConnectionState().get() != ClientConnectionState.CONNECTED) {
            this._isWillMakeCall = true;
            this.connect();
            return;
        }

        if (!this._isLogined) {
            this._isWillMakeCall = true;
            this.login();
            return;
        }

        if (this._isCallInProgress) {
            return;
        }
        this._isCallInProgress = true;
        this._isWillMakeCall = false;

        // The row starts as an outgoing success, and every failure branch below overwrites the
        // state before writing.
        this._historyDate = new Date();
        this._historyState = CallHistory.STATE_OUTGOING_SUCCESS;
        this._isDialViewOpened = true;

        this.initCallSession(true, remoteNumber);
        Context ctx = BaseApplication.getLastActivity() != null ? BaseApplication.getLastActivity() :  BaseApplication.getContext();
        DialViewActivity.launchForOutgoingCall(ctx, remoteNumber, this._isCameFromPush);
        this._isCameFromPush = false;

        final BeginCallSessionRequest beginCallSessionRequest = new BeginCallSessionRequest(remoteNumber);
        // Two steps: request type 4 opens a session on the server, and its session id is then sent
        // with MAKE_CALL.
        final Task<Object[]> task = this._clientConnection.SendAsync(4, beginCallSessionRequest);
        task.ContinueWith(new Action0<Task<Object[]>>() {
            @Override
            public void invoke(Task<Object[]> completedTask) {
                if (task.IsFaulted() || task.IsCanceled()) {
                    Log.Info("Callrequest failed.");

                    // A failed row is written, and _historyState is then set for any later
                    // addHistory: failed if the dial view was opened, missed otherwise.
                    SecureCallContext.this._historyState = CallHistory.STATE_OUTGOING_FAILED;
                    SecureCallContext.this.addHistory(SecureCallContext.this._remoteSecureCallNumber);
                    SecureCallContext.this._historyState = SecureCallContext.this._isDialViewOpened ? CallHistory.STATE_OUTGOING_FAILED : CallHistory.STATE_MISSED;

                    if (SecureCallContext.this.events != null) {
                        SecureCallContext.this.events.onCallEnd(3);
                    }
                    SecureCallContext.this.gotCallEnd();
                    return;
                }

                BeginCallSessionResponse beginCallSessionResponse = null;
                try {
                    beginCallSessionResponse = ObjectMapper.mapTo(task.Result()[0], BeginCallSessionResponse.class);
                    // A reply without a session id stops here, with no history row and no
                    // callback.
                    if (beginCallSessionResponse.getCallSessionId() == null) {
                        Log.Info("beginCallSessionResponse is null.");
                        return;
                    }

                    // Result 1 stores the server id on the session created above. 3 writes a row
                    // with state 5 and asks for a subscription, 2 reports fail type 6, and 0 ends
                    // with reason 3. Result 1 and any value not listed go on to MAKE_CALL.
                    switch (beginCallSessionResponse.getResult()) {
                        case 1:
                            SecureCallContext.this._callSession.setSessionId(beginCallSessionResponse.getCallSessionId());
                            Log.Info("BeginCallSessionResult is success");
                            break;

                        case 3:
                            SecureCallContext.this._historyState = 5;
                            SecureCallContext.this.addHistory(SecureCallContext.this._remoteSecureCallNumber);
                            Log.Info("Arama yapabilmek için ürünü almanız gerekmektedir.");
                            if(SecureCallContext.this.events != null){
                                SecureCallContext.this.events.onSubscriptionNeeded();
                            }
                            return;

                        case 2:

                            SecureCallContext.this._historyState = CallHistory.STATE_OUTGOING_FAILED;
                            SecureCallContext.this.addHistory(SecureCallContext.this._remoteSecureCallNumber);
                            SecureCallContext.this.isConnectionEstablished = false;

                            if (SecureCallContext.this.events != null) {
                                SecureCallContext.this.events.onCallFail(6);
                            }
                            else {
                                SecureCallContext.this._isCallFailed = true;
                                SecureCallContext.this._failType = 6;
                            }

                            return;

                        case 0:
                            Log.Info("BeginCallSessionResult is undefined.");
                            if (SecureCallContext.this.events != null) {
                                SecureCallContext.this.events.onCallEnd(3);
                            }
                            else {
                                SecureCallContext.this._isCallFailed = true;
                                SecureCallContext.this._failType = 0;
                            }
                            return;
                    }
                }
                catch (Exception e) {
                    SecureCallContext.this._historyState = CallHistory.STATE_OUTGOING_FAILED;
                    SecureCallContext.this.addHistory(SecureCallContext.this._remoteSecureCallNumber);
                    e.printStackTrace();
                    SecureCallContext.this._historyState = SecureCallContext.this._isDialViewOpened ? CallHistory.STATE_OUTGOING_FAILED : CallHistory.STATE_MISSED;
                    if (SecureCallContext.this.events != null) {
                        SecureCallContext.this.events.onCallEnd(3);
                    }
                    SecureCallContext.this.gotCallEnd();
                    return;
                }

                final CallRequest callRequest = new CallRequest(beginCallSessionResponse.getCallSessionId());
                final Task<Object[]> callTask = SecureCallContext.this._clientConnection.SendAsync(RemoteMethod.MAKE_CALL, callRequest);
                callTask.ContinueWith(new Action0<Task<Object[]>>() {
                    @Override
                    public void invoke(Task<Object[]> completedTask) {
                        if (callTask.IsFaulted() || callTask.IsCanceled()) {
                            Log.Info("Callrequest failed.");

                            SecureCallContext.this._historyState = CallHistory.STATE_OUTGOING_FAILED;
                            SecureCallContext.this.addHistory(SecureCallContext.this._remoteSecureCallNumber);
                            SecureCallContext.this._historyState = SecureCallContext.this._isDialViewOpened ? CallHistory.STATE_OUTGOING_FAILED : CallHistory.STATE_MISSED;

                            if (SecureCallContext.this.events != null) {
                                SecureCallContext.this.events.onCallEnd(3);
                            }
                            SecureCallContext.this.gotCallEnd();
                            return;
                        }

                        try{
                            Object[] result = callTask.Result();
                            final CallResponse callResponse = ObjectMapper.mapTo(result[0], CallResponse.class);

                            // 1 means the participant was reached. 2 and 3 mark it unreachable and
                            // end the call 3000 ms later, 4 reports fail type 4, and 0 ends with
                            // reason 3. Each of these is parked when no listener is attached.
                            switch (callResponse.getResult()) {

                                case 1:
                                    if (SecureCallContext.this.events != null) {
                                        SecureCallContext.this.events.onReachedParticipant(true);
                                    }
                                    break;

                                case 2:
                                case 3:
                                    SecureCallContext.this._historyState = CallHistory.STATE_OUTGOING_FAILED;
                                    SecureCallContext.this.addHistory(SecureCallContext.this._remoteSecureCallNumber);
                                    SecureCallContext.this.isConnectionEstablished = false;

                                    if (SecureCallContext.this.events != null) {
                                        SecureCallContext.this.events.onReachedParticipant(false);
                                        // The delayed runnable checks the listener again, because
                                        // it may have changed during the 3000 ms.
                                        _uiHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (SecureCallContext.this.events != null) {
                                                    SecureCallContext.this.events.onCallEnd(0);
                                                }
                                            }
                                        }, 3000);
                                    }
                                    else {
                                        SecureCallContext.this._isCallFailed = true;
                                        SecureCallContext.this._failType = 0;
                                    }
                                    break;

                                case 4:
                                    if (SecureCallContext.this.events != null) {
                                        SecureCallContext.this.events.onCallFail(4);
                                    }
                                    else {
                                        SecureCallContext.this._isCallFailed = true;
                                        SecureCallContext.this._failType = 4;
                                    }
                                    break;

                                case 0:
                                    if (SecureCallContext.this.events != null) {
                                        SecureCallContext.this.events.onCallEnd(3);
                                    }
                                    else {
                                        SecureCallContext.this._isCallFailed = true;
                                        SecureCallContext.this._failType = 0;
                                    }
                                    break;
                            }
                        }catch (Exception e){
                            SecureCallContext.this._historyState = CallHistory.STATE_OUTGOING_FAILED;
                            SecureCallContext.this.addHistory(SecureCallContext.this._remoteSecureCallNumber);
                            e.printStackTrace();
                            SecureCallContext.this._historyState = SecureCallContext.this._isDialViewOpened? CallHistory.STATE_OUTGOING_FAILED : CallHistory.STATE_MISSED;
                            if (SecureCallContext.this.events != null) {
                                SecureCallContext.this.events.onCallEnd(3);
                            }
                            SecureCallContext.this.gotCallEnd();
                        }
                    } // invoke method end
                });// continueWith end
            } // invoke method end
        });// continueWith end
    }

    /**
     * Registers the device with its id, notification token, a fixed build number and a
     * "language-country" culture such as "en-US". On a reply, the number and token are saved and
     * login follows. A failed send is only logged.
     */
    private void register() {
        final SecureCallSettings settings = SecureCallSettings.getInstance();

        final RegisterRequest request = new RegisterRequest();
        request.BuildNumber = 2779;
        request.DeviceId = settings.getDeviceId();
        request.DeviceToken = settings.getNotificationToken();
        request.RegistrationUserCulture = String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());

        final Task<Object[]> task =  this._clientConnection.SendAsync(RemoteMethod.REGISTER_REQUEST, request);
        task.ContinueWith(new Action0<Task<Object[]>>() {
            @Override
            public void invoke(Task<Object[]> completedTask) {
                if (task.IsFaulted() || task.IsCanceled()) {
                    Log.Info("Sending HELLO failed.");
                    return;
                }

                Object[] result = task.Result();
                RegisterResponse response = ObjectMapper.mapTo(result[0], RegisterResponse.class);

                final SecureCallSettings settings = SecureCallSettings.getInstance();
                // save secure call number and access token
                settings.setLocalSecureCallNumber(response.getSecureCallNumber());
                settings.setAccessToken(response.getAccessToken());
                settings.setIsClientRegistered(true);
                settings.commit();

                // notify that registration is complete
                if (SecureCallContext.this.introEvents != null) {
                    SecureCallContext.this.introEvents.onRegistrationComplete(settings.getLocalSecureCallNumber());
                }

                // continue with login
                SecureCallContext.this.login();
            } // invoke end
        });
    }

    /**
     * Logs in with the saved access token, the device details and the active network subtype name.
     * The reply decides whether to show an update dialog, register again, or replay deferred work.
     */
    public void login() {

        SecureCallSettings settings = SecureCallSettings.getInstance();
        Log.Info("%s ---- %s ----- %s ----- %s", Build.BRAND, Build.DEVICE, Build.MANUFACTURER, Build.MODEL);

        // getActiveNetworkInfo returns null without an active network; the network name is then
        // sent empty.
        final ConnectivityManager connectivityManager = (ConnectivityManager)(BaseApplication.getLastActivity() != null ? BaseApplication.getLastActivity() :  BaseApplication.getContext()).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        final String networkInfoName = networkInfo != null ? networkInfo.getSubtypeName() : "";

        final LoginRequest request = new LoginRequest(
                settings.getAccessToken(),
                settings.getNotificationToken(),
                2779,
                String.format("%s-%s", Locale.getDefault().getLanguage(),
                        Locale.getDefault().getCountry()),
                String.format("%s", Build.VERSION.SDK_INT),
                Build.DEVICE,
                Build.MANUFACTURER,
                Build.MODEL,
                networkInfoName);

        final Task<Object[]> task = this._clientConnection.SendAsync(RemoteMethod.LOGIN_REQUEST, request);
        task.ContinueWith(new Action0<Task<Object[]>>() {
            @Override
            public void invoke(Task<Object[]> completedTask) {
                if (task.IsFaulted() || task.IsCanceled()) {
                    Log.Info("login  failed.");
                    return;
                }

                Object[] result = task.Result();
                LoginResponse response = ObjectMapper.mapTo(result[0], LoginResponse.class);
                // UNDEFINED, INVALID and UNREGISTERED all lead to a new registration, which then
                // logs in again with the new token.
                switch (response.getResult()) {

                    case LoginResult.NEEDUPDATE:
                            SecureCallContext.this.showLoginResponseDialog(BaseApplication.getContext().getResources().getString(R.string.update_needed));
                        break;

                    case LoginResult.UNDEFINED:
                    case LoginResult.INVALID:
                    case LoginResult.UNREGISTERED:
                        // access token not accepted, register again
                        SecureCallContext.this.register();
                        break;

                    case LoginResult.SUCCESS:
                        SecureCallContext.this._isLogined = true;
                        // A pending accept goes first when no push confirmation is outstanding. If
                        // both an accept and an outgoing call are pending, the accept runs and
                        // _isWillMakeCall stays set.
                        if (_isThereAnyCall && (_pushConfirmations.size() == 0 || _isPushConfirmed)) {
                            SecureCallContext.this.acceptCallRequest(SecureCallContext.this._remoteSecureCallNumber);
                            SecureCallContext.this._isThereAnyCall = false;
                        }
                        else if (_isWillMakeCall) {
                            SecureCallContext.this.makeCallRequest(SecureCallContext.this._remoteSecureCallNumber);
                            SecureCallContext.this._isWillMakeCall = false;
                        }

                        // login success, process push confirmations
                        SecureCallContext.this.drainPushConfirmations();
                        break;
                }

                Log.Info("login response: " + response);
            }
        });
    }

    /**
     * Sends queued confirmations one by one while the client is connected. The loop stops when the
     * queue is empty. Each reply is handled in its own continuation.
     */
    private void drainPushConfirmations() {
        while (_clientConnection.GetConnectionState().get() == ClientConnectionState.CONNECTED) {
            final PushConfirmationRequest request = _pushConfirmations.poll();
            if (request == null) {
                return;
            }

            final Task<Object[]> task = _clientConnection.SendAsync(RemoteMethod.PUSH_CONFIRMATION, request);
            task.ContinueWith(new Action0<Task<Object[]>>() {
                @Override
                public void invoke(Task<Object[]> completedTask) {

                    // A failed or canceled send is re-queued for the next drain and confirms
                    // nothing, so a pending answer keeps waiting for it.
                    if (task.IsCanceled() || task.IsFaulted()) {
                        _pushConfirmations.add(request);
                        return;
                    }

                    // Any reply counts as confirmed, including one that reports failure below.
                    _isPushConfirmed = true;

                    if (task.Result() == null ||
                            task.Result().length == 0) {
                        SecureCallContext.this.disconnectClientIfConnectionNotEstablished();
                        return;
                    }

                    PushConfirmationResponse response = ObjectMapper.mapTo(task.Result()[0], PushConfirmationResponse.class);
                    if (response == null) {
                        SecureCallContext.this.disconnectClientIfConnectionNotEstablished();
                        return;
                    }

                    if (!response.getSuccess()) {

                        // A failed confirmation clears the notification unless the push type is 1,
                        // 9 or 11.
                        if(_pushType != 1 && _pushType != 9 && _pushType != 11){
                            BaseApplication.clearNotification();
                        }

                        SecureCallContext.this.disconnectClientIfConnectionNotEstablished();
                        return;
                    }

                    _pushType = 0;
                    // Result and CallSessionId are read from the request's own payload, not from
                    // the reply, so the payload must be a HashMap with both keys.
                    Map payload = (HashMap)request.getPayload();

                    // Result is parsed from its string form. Any value other than SUCCESS ends the
                    // handling with a background disconnect.
                    final int result = Integer.parseInt(payload.get("Result").toString());
                    if (result != PushConfirmationResult.SUCCESS) {
                        disconnectClientIfConnectionNotEstablished();
                        return;
                    }

                    // A confirmed call counts as an accepted incoming call, and its dial view
                    // opens with the session id taken from the payload. A deferred accept or
                    // rejection is then sent.
                    SecureCallContext.this.setHistoryState(CallHistory.STATE_INCOMING_SUCCESS);
                    SecureCallContext.this.isConnectionEstablished = true;

                    Context ctx = BaseApplication.getLastActivity() != null ? BaseApplication.getLastActivity() :  BaseApplication.getContext();
                    DialViewActivity.launchForIncomingCall(ctx, UUID.fromString(payload.get("CallSessionId").toString()), SecureCallContext.this._remoteSecureCallNumber, true);

                    if (_isThereAnyCall) {
                        SecureCallContext.this.acceptCallRequest(SecureCallContext.this._remoteSecureCallNumber);
                        SecureCallContext.this._isThereAnyCall = false;
                    }
                    else if (_isThereAnyRejectCall) {
                        CallAnswerRequest answerRequest = new CallAnswerRequest(2, _deniedCallSessionId, "");
                        _clientConnection.SendAsync(RemoteMethod.CALL_ANSWER, answerRequest);
                        SecureCallContext.this._isThereAnyRejectCall = false;
                    }
                }
            }); // continueWith
        } // while loop end
    }

    /**
     * Disconnects only when no call is established and the app is in the background, so an active
     * call keeps its connection.
     */
    private void disconnectClientIfConnectionNotEstablished(){
        _pushType = 0;
        if(!this.isConnectionEstablished && BaseApplication.isAppOnBackground()) {
            this._clientConnection.Disconnect();
        }
    }

    public void setHistoryState(int state){
        this._historyState = state;
    }

    /**
     * Must be called while a call session exists, because its id is read without a check. The
     * reply carries the remote answer SDP, which goes to onAnswerReceived. An empty reply is
     * ignored.
     */
    public void sendOffer(String offer){
        final OfferRequest request =
                new OfferRequest(offer, this._callSession.getId());

        final Task<Object[]> task = this._clientConnection.SendAsync(RemoteMethod.OFFER, request);
        task.ContinueWith(new Action0<Task<Object[]>>() {
            @Override
            public void invoke(Task<Object[]> completedTask) {
                if (task.IsFaulted() || task.IsCanceled()) {
                    Log.Info("Sending offer failed.");
                    return;
                }

                if (task.Result() == null || task.Result().length <= 0) {
                    return;
                }

                OfferResponse answerEvent = ObjectMapper.mapTo(task.Result()[0], OfferResponse.class);

                if(SecureCallContext.this.events != null){
                    SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, answerEvent.getAnswerDescription());
                    SecureCallContext.this.events.onAnswerReceived(answer);
                }

                Log.Info("Offer sending success");
            }
        });
    }

    /**
     * Replies to the pending OFFER event with the local answer. Without a pending offer
     * acknowledgement, nothing is sent.
     */
    public void sendAnswer(String answer){
        Log.Info("Came to answer sending : " + answer);

        if (this._offerAck != null) {
            final CallAnswerEventAcknowledgement answerEvent = new CallAnswerEventAcknowledgement(answer);
            this._offerAck.Complete(answerEvent);
            this._offerAck = null;
            Log.Info("Sending answer : " + answer);
        }
    }

    /**
     * Uses the same JSON keys that onCandidateReceive reads. A candidate produced when no session
     * exists is dropped, and otherwise it is sent with the session id and the remote number.
     */
    public void sendCandidate(IceCandidate candidate){

        JSONObject candidateJson = new JSONObject();
        try {
            candidateJson.put("sdpMLineIndex", candidate.sdpMLineIndex);
            candidateJson.put("sdpMid", candidate.sdpMid);
            candidateJson.put("candidate", candidate.sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(this._callSession == null){
            return;
        }

        final CandidateRequest request =
                new CandidateRequest(candidateJson.toString(), this._callSession.getId(), this._callSession.getRemoteNumber());

        this._clientConnection.SendAsync(RemoteMethod.CANDIDATE, request);
    }

    /**
     * Tells the server only when a session exists. The row, the reason 0 callback and the reset
     * happen in every case.
     */
    public void endCall(){

        if(this._callSession != null) {
            final EndCallRequest request = new EndCallRequest(this._callSession.getId());
            this._clientConnection.SendAsync(RemoteMethod.CALL_END, request);
        }

        this.addHistory(this._remoteSecureCallNumber);
        if(this.events != null) {
            this.events.onCallEnd(0);
        }
        this.gotCallEnd();
    }

    /**
     * Toggles the flag and reports the new value. A listener attached later does not receive the
     * current value.
     */
    public void changeMicStatus(){
        this.isMicMute = !this.isMicMute;
        if(this.events != null) {
            this.events.onMicStatusChanged(this.isMicMute);
        }
    }

    public void changeSpeakerStatus(){
        this.isSpeakerOpen = !this.isSpeakerOpen;
        if(this.events != null) {
            this.events.onSpeakerStatusChanged(this.isSpeakerOpen);
        }
    }

    /**
     * Sends one subscription wrapped in a Transaction with request type 10. Only a reply with
     * NumberChanged makes the number stored from event type 7 the local number, and every path
     * resets it to null.
     */
    public void sendSubscription(Subscription subscription){
        ArrayList<Subscription> subscriptions = new ArrayList<>();
        subscriptions.add(subscription);
        final Transaction request = new Transaction(subscriptions);

        final Task<Object[]> task = this._clientConnection.SendAsync(10, request);
        task.ContinueWith(new Action0<Task<Object[]>>() {
            @Override
            public void invoke(Task<Object[]> completedTask) {
                if (task.IsFaulted() || task.IsCanceled()) {
                    SecureCallContext.this._oldSecureCallNumber = null;
                    Log.Info("Sending offer failed.");
                    return;
                }

                if (task.Result() == null || task.Result().length == 0) {
                    SecureCallContext.this._oldSecureCallNumber = null;
                    return;
                }

                SubscriptionSynchronizationResponse response = ObjectMapper.mapTo(task.Result()[0], SubscriptionSynchronizationResponse.class);
                if(response == null || !response.NumberChanged) {
                    SecureCallContext.this._oldSecureCallNumber = null;
                    return;
                }

                SecureCallContext.this.changeNumber(SecureCallContext.this._oldSecureCallNumber);
                SecureCallContext.this._oldSecureCallNumber = null;
            }
        });
    }

    /**
     * Saves the number as the local number and commits the settings at once.
     */
    public void changeNumber(String number){
        final SecureCallSettings settings = SecureCallSettings.getInstance();
        // save secure call number
        settings.setLocalSecureCallNumber(number);
        settings.commit();
    }

    /**
     * The listener gets a PrivateNumberResponse(0) when the request fails, so an attached listener
     * hears back on every completion.
     */
    public void checkNumberIsAvailable(String number){
        if(StringHelper.isNullOrEmpty(number)){
            return;
        }

        final PrivateNumberRequest request = new PrivateNumberRequest(number);
        final Task<Object[]> task = this._clientConnection.SendAsync(RemoteMethod.CHECK_NUMBER, request);
        task.ContinueWith(new Action0<Task<Object[]>>() {
            @Override
            public void invoke(Task<Object[]> completedTask) {

                PrivateNumberResponse response = new PrivateNumberResponse(0);
                if (task.IsFaulted() || task.IsCanceled()) {
                    Log.Info("Check number failed.");
                }
                else {
                    response = ObjectMapper.mapTo(task.Result()[0], PrivateNumberResponse.class);
                }

                if(_privateNumberEvents != null) {
                    _privateNumberEvents.onPrivateNumberResponse(response);
                }
            }
        });
    }

    /**
     * Fire and forget: the task result is not observed, so a failed send goes unreported.
     */
    public void sendMessage(Message msg){
        SendMessageRequest request = new SendMessageRequest(msg.getContactNumber(), msg.getMessage());
        this._clientConnection.SendAsync(RemoteMethod.SEND_MESSAGE, request);
    }

    public SecureCallAudioManager getAudioManager(){
        return this._audioManager;
    }

    public void setAudioManager(SecureCallAudioManager audioManager){
        this._audioManager = audioManager;
    }

    /**
     * A null argument is ignored and does not detach the current listener. A parked accept is
     * delivered at once. Otherwise a parked failure is delivered 1000 ms later on the UI thread
     * and then cleared.
     */
    public void attachEvents(SecureCallContextEvents events) {
        if(events == null){
            return;
        }

        this.events = events;

        if(this._isCallAccepted){
            SignalingParameters params = this.createSignalingParameters(false);
            events.onCallAccepted(params);
            this._isCallAccepted = false;
        }
        else if(this._isCallFailed){
            _uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    events.onCallFail(_failType);
                    SecureCallContext.this._isCallFailed = false;
                    SecureCallContext.this._failType = 0;
                }
            }, 1000);
        }
    }

    public void attachIntroEvents(SecureCallContextIntroEvents introEvents) {
        this.introEvents = introEvents;
    }

    public void attachBillingEvents(SecureCallContextBillingEvents billingEvents){
        this._billingEvents = billingEvents;
    }

    public void attachPrivateNumberEvents(SecureCallContextPrivateNumberEvents privateNumberEvents){
        this._privateNumberEvents = privateNumberEvents;
    }

    /**
     * Does not check for duplicates, so a listener attached twice gets each message twice.
     */
    public void attachMessageEvents(SecureCallContextMessageEvent event){
        if(this._messageEvents == null) {
            this._messageEvents = new CopyOnWriteArrayList<>();
        }
        this._messageEvents.add(event);
    }

    /**
     * Calls the message listeners in the order they were attached. Nothing happens before the
     * first attachMessageEvents call.
     */
    public void processMessages(Message message){

        if(this._messageEvents == null){
            return;
        }

        for (SecureCallContextMessageEvent event: this._messageEvents) {
            event.onMessageReceived(message);
        }

    }

    /**
     * Lets makeCallRequest start a new call, and marks the connection as not established.
     */
    public void onDialViewClosed(){
        this._isCallInProgress = false;
        this.isConnectionEstablished = false;
    }

    public ClientConnection getClientConnection(){
        return this._clientConnection;
    }

    /**
     * Unlike sendPushConfirmation, this does not connect. When offline, the request waits in the
     * queue until a later login drains it.
     */
    public void addPushConfirmationToList(PushConfirmationRequest request){
        this._pushConfirmations.add(request);
        this.drainPushConfirmations();
    }

    /**
     * Only forwards to the events listener. Nothing happens when no listener is attached.
     */
    public void acceptCallRequestFromPush(Context context){
        if(this.events != null){
            this.events.onAcceptCallRequestFromPush();
        }
    }

    public void rejectCallRequestFromPush(Context context){
        if(this.events != null){
            this.events.onRejectCallRequestFromPush();
        }
    }

    public void setPushType(int pushType){
        this._pushType = pushType;
    }

    /**
     * Reasons passed to onCallEnd here are 0, 3, 5 and the server's reason from CALL_END.
     * onCallFail receives 4 or 6, or 0 from a parked failure.
     */
    public interface SecureCallContextEvents {
        void onCallAccepted(SignalingParameters params);
        void onCallEnd(int disconnectReason);
        void onCallFail(int callFailType);
        void onReachedParticipant(boolean isAvailable);
        void onSubscriptionNeeded();
        void onMicStatusChanged(boolean isMicMute);
        void onSpeakerStatusChanged(boolean isSpeakerOpen);
        void onOfferReceived(SessionDescription offer);
        void onAnswerReceived(SessionDescription answer);
        void onRemoteIceCandidate(final IceCandidate candidate);
        void onAcceptCallRequestFromPush();
        void onRejectCallRequestFromPush();
    }

    public interface SecureCallContextIntroEvents {
        void onRegistrationComplete(String localNumber);
    }

    /**
     * onSubscriptionFound receives the event acknowledgement, and this class does not complete it.
     */
    public interface SecureCallContextBillingEvents {
        void onSubscriptionFound(String newNumber, RemoteEventAcknowledgement acknowledgement);
        void onPromoCodeResponse(boolean isSuccess);
    }

    /**
     * onPrivateNumberResponse answers checkNumberIsAvailable, and onGetPrivateNumberResponse
     * answers getPrivateNumber.
     */
    public interface SecureCallContextPrivateNumberEvents {
        void onPrivateNumberResponse(PrivateNumberResponse response);
        void onGetPrivateNumberResponse(boolean isSuccess);
    }

    public interface SecureCallContextMessageEvent {
        void onMessageReceived(Message message);
    }

    /**
     * On a successful reply, the requested number becomes the local number before the listener is
     * told. A failed send is only logged, with no callback.
     */
    public void getPrivateNumber(String number){
        if(StringHelper.isNullOrEmpty(number)){
            return;
        }

        final PrivateNumberRequest request = new PrivateNumberRequest(number);
        final Task<Object[]> task = this._clientConnection.SendAsync(RemoteMethod.GET_NUMBER, request);
        task.ContinueWith(new Action0<Task<Object[]>>() {
            @Override
            public void invoke(Task<Object[]> completedTask) {

                if (task.IsFaulted() || task.IsCanceled()) {
                    Log.Info("Check number failed.");
                    return;
                }

                GetPrivateNumberResponse response = ObjectMapper.mapTo(task.Result()[0], GetPrivateNumberResponse.class);
                if(response.isSuccess()){
                    final SecureCallSettings settings = SecureCallSettings.getInstance();
                    // save secure call number
                    settings.setLocalSecureCallNumber(number);
                    settings.commit();
                }

                if (_privateNumberEvents != null) {
                    _privateNumberEvents.onGetPrivateNumberResponse(response.isSuccess());
                }
            }
        });
    }

    /**
     * Sends the code with request type 15. A failed send or a reply that maps to null reports
     * false to the billing listener.
     */
    public void sendPromoCode(String promoCode) {

        final PromoCodeRequest request = new PromoCodeRequest(promoCode);

        final Task<Object[]> task = _clientConnection.SendAsync(15, request);
        task.ContinueWith(new Action0<Task<Object[]>>() {
            @Override
            public void invoke(Task<Object[]> completedTask) {

                if (task.IsFaulted() || task.IsCanceled()) {
                    Log.Info("Promo code request failed.");
                    if (_billingEvents != null) {
                        _billingEvents.onPromoCodeResponse(false);
                    }
                }
                else{
                    PromoCodeResponse response = ObjectMapper.mapTo(task.Result()[0], PromoCodeResponse.class);

                    if (_billingEvents != null) {
                        _billingEvents.onPromoCodeResponse(response != null && response.isSuccess());
                    }
                }
            }
        });
    }
}
