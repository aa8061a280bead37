/*
 * Models one row of the CallHistories table: a date, a number, an int state code and an int
 * duration. mapFrom loads a row by column position and mapTo builds ContentValues keyed by column
 * name, storing the date as epoch milliseconds so the two round-trip. Because the class implements
 * Serializable and its UUID and Date fields are serializable, whole records can also go through
 * Java serialization.
 */
package com.miveria.models.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.miveria.data.IPersistable;
import com.miveria.utilities.Utils;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class CallHistory implements IPersistable, Serializable {
    public static final int COLUMN_ORDINAL_ID = 0;
    public static final String COLUMN_NAME_ID = "Id";
    public static final int COLUMN_ORDINAL_DATE = 1;
    public static final String COLUMN_NAME_DATE = "Date";
    public static final int COLUMN_ORDINAL_NUMBER = 2;
    public static final String COLUMN_NAME_NUMBER = "Number";
    public static final int COLUMN_ORDINAL_STATE = 3;
    public static final String COLUMN_NAME_STATE = "State";
    public static final int COLUMN_ORDINAL_DURATION = 4;
    public static final String COLUMN_NAME_DURATION = "Duration";

    /**
     * Codes stored in the State column; setState and the four-argument constructor accept any int,
     * so the 0 to 5 range holds only if callers keep to these constants.
     */
    public static final int STATE_UNDEFINED = 0;
    public static final int STATE_MISSED = 1;
    public static final int STATE_INCOMING_SUCCESS = 2;
    public static final int STATE_OUTGOING_SUCCESS = 3;
    public static final int STATE_INCOMING_FAILED = 4;
    public static final int STATE_OUTGOING_FAILED = 5;

    public static final String TABLE_NAME = "CallHistories";
    /**
     * The order must stay aligned with the COLUMN_ORDINAL constants, because mapFrom reads columns
     * by position.
     */
    public static final String[] COLUMN_NAMES = {
            COLUMN_NAME_ID,
            COLUMN_NAME_DATE,
            COLUMN_NAME_NUMBER,
            COLUMN_NAME_STATE,
            COLUMN_NAME_DURATION
    };

    // Fields.

    private UUID _id;
    @Override
    public UUID getId() {
        return _id;
    }

    private Date _date;
    public Date getDate() {
        return _date;
    }
    public void setDate(Date _date) {
        this._date = _date;
    }

    private String _number;
    public String getNumber() {
        return _number;
    }
    public void setNumber(String _number) {
        // The setter normalizes through Utils.unformatFormattedSecureCallNumber, while the
        // four-argument constructor and mapFrom keep the number unchanged.
        this._number = Utils.unformatFormattedSecureCallNumber(_number);
    }

    private int _state;
    public int getState() {
        return _state;
    }
    public void setState(int _state) {
        this._state = _state;
    }

    private int _duration;

    /**
     * Integer representation of call duration.
     * @return Duration of call.
     */
    public int getDuration() {
        return _duration;
    }

    /**
     * Sets call duration.
     * @param _duration Duration of call.
     */
    public void setDuration(int _duration) {
        this._duration = _duration;
    }

    // Constructors

    public CallHistory() {
        // Defaults are a fresh random id, the time of construction, an empty number,
        // STATE_UNDEFINED and zero duration.
        _id = UUID.randomUUID();
        _date = new Date();
        _number = "";
        _state = STATE_UNDEFINED;
        _duration = 0;
    }

    public CallHistory(Date _date, String _number, int _state, int _duration) {
        this._id = UUID.randomUUID();
        this._date = _date;
        this._number = _number;
        this._state = _state;
        this._duration = _duration;
    }

    // Mapping

    @Override
    public void mapFrom(Cursor from) {
        _id = UUID.fromString(from.getString(COLUMN_ORDINAL_ID));
        // The Date column holds milliseconds from Date.getTime, so new Date(long) restores the
        // same instant; for example, 0 gives the start of the epoch.
        _date = new Date(from.getLong(COLUMN_ORDINAL_DATE));
        _number = from.getString(COLUMN_ORDINAL_NUMBER);
        _state = from.getInt(COLUMN_ORDINAL_STATE);
        _duration = from.getInt(COLUMN_ORDINAL_DURATION);
    }

    @Override
    public ContentValues mapTo() {
        ContentValues to = new ContentValues();
        to.put(COLUMN_NAME_ID, _id.toString());
        // The date is stored as a long count of milliseconds; a date set to null makes getTime
        // throw NullPointerException here.
        to.put(COLUMN_NAME_DATE, _date.getTime());
        to.put(COLUMN_NAME_NUMBER, _number);
        to.put(COLUMN_NAME_STATE, _state);
        to.put(COLUMN_NAME_DURATION, _duration);
        return to;
    }
}
