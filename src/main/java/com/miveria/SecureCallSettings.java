/*
 * Keeps the app's stored secure-call settings in one shared object backed by a private
 * SharedPreferences file. The constructor reads every key once into typed PreferenceValue holders.
 * The getters and setters then work only on those in-memory copies, and nothing reaches storage
 * until commit() is called. commit() writes each holder a setter has changed, applies the edit,
 * and then calls every bound SettingsChangeListener on the calling thread. Callers set values
 * first and call commit() afterwards, as SettingsActivity does for the rejection mode.
 */
package com.miveria;

import android.content.Context;
import android.content.SharedPreferences;

import com.miveria.utilities.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class SecureCallSettings {

    /**
     * Rejection modes stored under KEY_CALL_REJECTION_BEHAVIOUR. SettingsActivity uses these
     * values directly as indexes into its choice dialog, so their order must match that option
     * list: 0 allow everyone, 1 favorites, 2 contacts, 3 reject all.
     */
    public static final int CALL_REJECTION_BEHAVIOUR_ALLOW_EVERYONE = 0;
    public static final int CALL_REJECTION_BEHAVIOUR_ALLOW_FAVORITES = 1;
    public static final int CALL_REJECTION_BEHAVIOUR_ALLOW_CONTACTS = 2;
    public static final int CALL_REJECTION_BEHAVIOUR_REJECT_ALL = 3;

    /**
     * Both the constructor and commit() open the preferences file by this name, so changing it
     * means values saved under the old name are no longer read.
     */
    private static final String PREFERENCES_NAME = "SecureCall";
    private static final String KEY_IS_CLIENT_REGISTERED = "IsClientRegistered";
    private static final String KEY_DEVICE_ID = "DeviceId";
    private static final String KEY_NOTIFICATION_TOKEN = "NotificationToken";
    private static final String KEY_LOCAL_SECURE_CALL_NUMBER = "LocalSecureCallNumber";
    private static final String KEY_ACCESS_TOKEN = "AccessToken";
    private static final String KEY_CALL_REJECTION_BEHAVIOUR = "CallRejectionBehaviour";
    private static final String KEY_INTRO_FINISHED = "IsIntroFinished";
    private static final String KEY_FIRST_CALL_REJECT_MESSAGE = "FirstCallRejectMessage";
    private static final String KEY_SECOND_CALL_REJECT_MESSAGE = "SecondCallRejectMessage";
    private static final String KEY_THIRD_CALL_REJECT_MESSAGE = "ThirdCallRejectMessage";

    /**
     * Shared instance, created on the first getInstance() call.
     */
    private static SecureCallSettings _instance = null;

    /**
     * Context taken from BaseApplication, used both to load and to commit the preferences.
     */
    private Context _context;
    /**
     * Listeners called after each commit(). Every method that reads or changes this list holds
     * _externalListenersLock.
     */
    private final List<SettingsChangeListener> _externalListeners;
    private final Object _externalListenersLock = new Object();

    /**
     * One typed holder per stored key. Each holder records whether a setter changed it, so
     * commit() writes only the keys that changed.
     */
    private PreferenceValue _isClientRegistered;
    private PreferenceValue _isIntroFinished;
    private PreferenceValue _deviceId;
    private PreferenceValue _notificationToken;
    private PreferenceValue _localSecureCallNumber;
    private PreferenceValue _accessToken;
    private PreferenceValue _callRejectionBehaviour;
    private PreferenceValue _firstCallRejectMessage;
    private PreferenceValue _secondCallRejectMessage;
    private PreferenceValue _thirdCallRejectMessage;

    /**
     * Loads the stored values, using false, an empty string or ALLOW_EVERYONE for missing keys.
     * The shown code never rereads the file after this.
     */
    public SecureCallSettings() {

        _context = BaseApplication.getContext();
        _externalListeners = new ArrayList<>();

        SharedPreferences preferences = _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        _isClientRegistered = new PreferenceValue(preferences.getBoolean(KEY_IS_CLIENT_REGISTERED, false));
        _isIntroFinished = new PreferenceValue(preferences.getBoolean(KEY_INTRO_FINISHED, false));
        _deviceId = new PreferenceValue(preferences.getString(KEY_DEVICE_ID, ""));
        _notificationToken = new PreferenceValue(preferences.getString(KEY_NOTIFICATION_TOKEN, ""));
        _localSecureCallNumber = new PreferenceValue(preferences.getString(KEY_LOCAL_SECURE_CALL_NUMBER, ""));
        _accessToken = new PreferenceValue(preferences.getString(KEY_ACCESS_TOKEN, ""));
        _callRejectionBehaviour = new PreferenceValue(preferences.getInt(KEY_CALL_REJECTION_BEHAVIOUR, CALL_REJECTION_BEHAVIOUR_ALLOW_EVERYONE));
        _firstCallRejectMessage = new PreferenceValue(preferences.getString(KEY_FIRST_CALL_REJECT_MESSAGE, ""));
        _secondCallRejectMessage = new PreferenceValue(preferences.getString(KEY_SECOND_CALL_REJECT_MESSAGE, ""));
        _thirdCallRejectMessage = new PreferenceValue(preferences.getString(KEY_THIRD_CALL_REJECT_MESSAGE, ""));
    }

    /**
     * Double-checked creation. The outer null test skips the lock once the instance exists. The
     * inner test, made under the class lock, stops two threads that both saw null from building
     * two instances.
     */
    public static SecureCallSettings getInstance() {
        if (_instance == null) {
            synchronized (SecureCallSettings.class) {
                if (_instance == null) {
                    _instance = new SecureCallSettings();
                }
            }
        }
        return _instance;
    }

    /**
     * Adds the listener only once, so binding the same object twice still gives one callback per
     * commit.
     */
    public void bindListener(SettingsChangeListener listener) {
        synchronized (_externalListenersLock) {
            if (!_externalListeners.contains(listener)) {
                _externalListeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that was never bound changes nothing.
     */
    public void unbindListener(SettingsChangeListener listener) {
        synchronized (_externalListenersLock) {
            _externalListeners.remove(listener);
        }
    }

    /**
     * Listeners run on the caller's thread while the lock is held. A listener that touches views
     * must therefore switch threads itself, as SettingsActivity does with runOnUiThread.
     */
    public void commit() {

        SharedPreferences.Editor editor = _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        _isClientRegistered.commit(editor, KEY_IS_CLIENT_REGISTERED);
        _deviceId.commit(editor, KEY_DEVICE_ID);
        _notificationToken.commit(editor, KEY_NOTIFICATION_TOKEN);
        _localSecureCallNumber.commit(editor, KEY_LOCAL_SECURE_CALL_NUMBER);
        _accessToken.commit(editor, KEY_ACCESS_TOKEN);
        _callRejectionBehaviour.commit(editor, KEY_CALL_REJECTION_BEHAVIOUR);
        _isIntroFinished.commit(editor, KEY_INTRO_FINISHED);
        _firstCallRejectMessage.commit(editor, KEY_FIRST_CALL_REJECT_MESSAGE);
        _secondCallRejectMessage.commit(editor, KEY_SECOND_CALL_REJECT_MESSAGE);
        _thirdCallRejectMessage.commit(editor, KEY_THIRD_CALL_REJECT_MESSAGE);
        // apply() updates SharedPreferences in memory at once and writes to disk in the
        // background. The holders already hold the new values, so the getters reflect them
        // immediately.
        editor.apply();

        // Listeners are called only after apply(), so a callback that reads settings sees the
        // committed values.
        synchronized (_externalListenersLock) {
            for (SettingsChangeListener listener : _externalListeners) {
                listener.onSecureCallSettingsChanged();
            }
        }
    }

    public boolean getIsClientRegistered() {
        return _isClientRegistered.getBooleanValue();
    }

    public void setIsClientRegistered(boolean value) {
        _isClientRegistered.setValue(value);
    }

    public String getDeviceId() {
        return _deviceId.getStringValue();
    }

    public void setDeviceId(String value) {
        _deviceId.setValue(value);
    }

    public String getNotificationToken() {
        return _notificationToken.getStringValue();
    }

    public void setNotificationToken(String value) {
        _notificationToken.setValue(value);
    }

    public String getLocalSecureCallNumber() {
        return _localSecureCallNumber.getStringValue();
    }

    public void setLocalSecureCallNumber(String value) {
        _localSecureCallNumber.setValue(value);
    }

    public String getAccessToken() {
        return _accessToken.getStringValue();
    }

    public void setAccessToken(String value) {
        _accessToken.setValue(value);
    }

    /**
     * No range check is made on either side, so this returns whatever int was last set or stored.
     */
    public int getCallRejectionBehaviour() {
        return _callRejectionBehaviour.getIntValue();
    }

    public void setCallRejectionBehaviour(int value) {
        _callRejectionBehaviour.setValue(value);
    }

    public boolean getIsIntroFinished() {
        return _isIntroFinished.getBooleanValue();
    }

    public void setIsIntroFinished(boolean status) {
        _isIntroFinished.setValue(status);
    }

    public String getFirstRejectMessage() {
        return _firstCallRejectMessage.getStringValue();
    }

    public void setFirstRejectMessage(String text) {
        _firstCallRejectMessage.setValue(text);
    }

    public String getSecondRejectMessage() {
        return _secondCallRejectMessage.getStringValue();
    }

    public void setSecondRejectMessage(String text) {
        _secondCallRejectMessage.setValue(text);
    }

    public String getThirdRejectMessage() {
        return _thirdCallRejectMessage.getStringValue();
    }

    public void setThirdRejectMessage(String text) {
        _thirdCallRejectMessage.setValue(text);
    }

    /**
     * Implemented by screens that refresh after commit(). Register with bindListener and remove
     * with unbindListener.
     */
    public interface SettingsChangeListener {
        void onSecureCallSettingsChanged();
    }

    /**
     * Holds one preference of a fixed type chosen by the constructor. Reading or writing through
     * an accessor of another type throws IllegalStateException, so each SecureCallSettings field
     * must only be used with its matching accessor.
     */
    private class PreferenceValue {

        private static final int VALUE_TYPE_BOOLEAN = 0;
        private static final int VALUE_TYPE_INT = 1;
        private static final int VALUE_TYPE_STRING = 2;

        /**
         * One of the VALUE_TYPE constants; it selects which of the value fields is in use.
         */
        private int _type;

        /**
         * Set only when a setter stores a different value. While it is false, commit() skips this
         * key.
         */
        private boolean _isDirty;
        private boolean _booleanValue;
        private int _intValue;
        private String _stringValue;

        public PreferenceValue(boolean defaultValue) {
            _type = VALUE_TYPE_BOOLEAN;
            _isDirty = false;
            _booleanValue = defaultValue;
        }

        public PreferenceValue(int defaultValue) {
            _type = VALUE_TYPE_INT;
            _isDirty = false;
            _intValue = defaultValue;
        }

        public PreferenceValue(String defaultValue) {
            _type = VALUE_TYPE_STRING;
            _isDirty = false;
            _stringValue = defaultValue;
        }

        public boolean getBooleanValue() {
            if (_type != VALUE_TYPE_BOOLEAN) {
                throw new IllegalStateException("Value is not a boolean type.");
            }
            return _booleanValue;
        }

        public int getIntValue() {
            if (_type != VALUE_TYPE_INT) {
                throw new IllegalStateException("Value is not a int type.");
            }
            return _intValue;
        }

        public String getStringValue() {
            if (_type != VALUE_TYPE_STRING) {
                throw new IllegalStateException("Value is not a string type.");
            }
            return _stringValue;
        }

        public void setValue(boolean value) {
            if (_type != VALUE_TYPE_BOOLEAN) {
                throw new IllegalStateException("Value is not a boolean type.");
            }
            // For example, a holder loaded with false stays clean after setValue(false), and
            // commit() writes nothing for it; setValue(true) marks it dirty.
            if (_booleanValue != value) {
                _booleanValue = value;
                _isDirty = true;
            }
        }

        public void setValue(int value) {
            if (_type != VALUE_TYPE_INT) {
                throw new IllegalStateException("Value is not a int type.");
            }
            if (_intValue != value) {
                _intValue = value;
                _isDirty = true;
            }
        }

        public void setValue(String value) {
            if (_type != VALUE_TYPE_STRING) {
                throw new IllegalStateException("Value is not a string type.");
            }
            // Equality is decided by StringHelper.isEqual, so setting the same text again leaves
            // the holder clean.
            if (!StringHelper.isEqual(_stringValue, value)) {
                _stringValue = value;
                _isDirty = true;
            }
        }

        /**
         * Only adds a put to the caller's editor and does not apply it.
         * SecureCallSettings.commit() applies the editor once, after every holder has added its
         * put.
         */
        public void commit(SharedPreferences.Editor editor, String key) {
            if (_isDirty) {
                switch (_type) {
                    case VALUE_TYPE_BOOLEAN:
                        editor.putBoolean(key, _booleanValue);
                        break;
                    case VALUE_TYPE_INT:
                        editor.putInt(key, _intValue);
                        break;
                    case VALUE_TYPE_STRING:
                        editor.putString(key, _stringValue);
                        break;
                    // Unreachable as long as _type is set only by the three constructors.
                    default:
                        throw new IllegalStateException();
                }
            }
        }
    }
}
