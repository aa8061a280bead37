/*
 * Stores a row of the Messages table: text, a contact number, an own-message flag and an
 * epoch-millisecond time. mapFrom loads a cursor by column position and mapTo writes ContentValues
 * by column name, so COLUMN_NAMES must keep the ordinal order. Both constructors stamp a random id
 * and the current time.
 */
package com.miveria.models.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.miveria.data.IPersistable;
import com.miveria.utilities.Utils;

import java.util.UUID;

public class Message implements IPersistable {
    public static final int COLUMN_ORDINAL_ID = 0;
    public static final String COLUMN_NAME_ID = "Id";
    public static final int COLUMN_ORDINAL_MESSAGE = 1;
    public static final String COLUMN_NAME_MESSAGE = "Message";
    public static final int COLUMN_ORDINAL_IS_OWN_MESSAGE = 2;
    public static final String COLUMN_NAME_IS_OWN_MESSAGE = "IsOwnMessage";
    public static final int COLUMN_ORDINAL_CONTACT_NUMBER = 3;
    /**
     * The contact number is kept in a column named "Number", not in a column named after the
     * constant.
     */
    public static final String COLUMN_NAME_CONTACT_NUMBER = "Number";
    public static final int COLUMN_ORDINAL_TIME = 4;
    public static final String COLUMN_NAME_Time = "Time";

    public static final String TABLE_NAME = "Messages";
    /**
     * Here the IsOwnMessage column comes before Number, matching ordinals 2 and 3, although the
     * fields and mapTo list the number first.
     */
    public static final String[] COLUMN_NAMES = {
            COLUMN_NAME_ID,
            COLUMN_NAME_MESSAGE,
            COLUMN_NAME_IS_OWN_MESSAGE,
            COLUMN_NAME_CONTACT_NUMBER,
            COLUMN_NAME_Time
    };

    // Fields.

    private UUID _id;
    @Override
    public UUID getId() {
        return _id;
    }

    private String _message;
    public String getMessage() {
        return _message;
    }
    public void setMessage(String _message) {
        this._message = _message;
    }

    private String _contactNumber;
    public String getContactNumber() {
        return _contactNumber;
    }
    public void setContactNumber(String _contactNumber) {
        // The setter normalizes through Utils.unformatFormattedSecureCallNumber, while mapFrom
        // assigns the stored value directly.
        this._contactNumber = Utils.unformatFormattedSecureCallNumber(_contactNumber);
    }

    private boolean _isOwnMessage;
    public boolean IsOwnMessage() {
        return _isOwnMessage;
    }
    public void setIsOwnMessage(boolean _isOwnMessage) {
        this._isOwnMessage = _isOwnMessage;
    }

    private long _time;

    /**
     * Returns time message was sent / received.
     * @return Unix epoch time in milliseconds.
     */
    public long getTime() {
        return _time;
    }

    /**
     * Sets time when message was sent / received.
     * @param _time Unix epoch time in milliseconds.
     */
    public void setTime(long _time) {
        this._time = _time;
    }

    // Constructors

    public Message() {
        _id = UUID.randomUUID();
        _message = "";
        // A default message counts as own, with an empty number and the time of construction.
        _isOwnMessage = true;
        _contactNumber = "";
        _time = System.currentTimeMillis();
    }

    public Message(String _message, String _contactNumber, boolean _isOwnMessage) {
        this._id = UUID.randomUUID();
        this._message = _message;
        // Unlike the default constructor, this one normalizes the number the same way the setter
        // does.
        this._contactNumber = Utils.unformatFormattedSecureCallNumber(_contactNumber);
        this._isOwnMessage = _isOwnMessage;
        this._time = System.currentTimeMillis();
    }

    // Mapping

    @Override
    public void mapFrom(Cursor from) {
        // UUID.fromString throws IllegalArgumentException for a malformed id.
        _id = UUID.fromString(from.getString(COLUMN_ORDINAL_ID));
        _message = from.getString(COLUMN_ORDINAL_MESSAGE);
        _contactNumber = from.getString(COLUMN_ORDINAL_CONTACT_NUMBER);
        // The boolean put in mapTo is stored as an integer, so any non-zero value reads back as
        // true.
        _isOwnMessage = from.getInt(COLUMN_ORDINAL_IS_OWN_MESSAGE) != 0;
        _time = from.getLong(COLUMN_ORDINAL_TIME);
    }

    @Override
    public ContentValues mapTo() {
        ContentValues to = new ContentValues();
        to.put(COLUMN_NAME_ID, _id.toString());
        to.put(COLUMN_NAME_MESSAGE, _message);
        to.put(COLUMN_NAME_CONTACT_NUMBER, _contactNumber);
        to.put(COLUMN_NAME_IS_OWN_MESSAGE, _isOwnMessage);
        to.put(COLUMN_NAME_Time, _time);
        return to;
    }
}
