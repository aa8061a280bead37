/*
 * Maps one row of the BlockedNumbers table to an object and back. mapFrom fills the id, number and
 * reason from a cursor by column position, and mapTo builds ContentValues keyed by column name. A
 * new instance gets a random UUID, which mapFrom replaces with the stored id.
 */
package com.miveria.models.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.miveria.data.IPersistable;
import com.miveria.utilities.Utils;

import java.util.UUID;

public class BlockedNumber implements IPersistable {
    public static final int COLUMN_ORDINAL_ID = 0;
    public static final String COLUMN_NAME_ID = "Id";
    public static final int COLUMN_ORDINAL_NUMBER = 1;
    public static final String COLUMN_NAME_NUMBER = "Number";
    public static final int COLUMN_ORDINAL_REASON = 2;
    public static final String COLUMN_NAME_REASON = "Reason";

    public static final String TABLE_NAME = "BlockedNumbers";
    /**
     * mapFrom reads by position, so a cursor must return the columns in this order, matching the
     * COLUMN_ORDINAL constants.
     */
    public static final String[] COLUMN_NAMES = {
            COLUMN_NAME_ID,
            COLUMN_NAME_NUMBER,
            COLUMN_NAME_REASON
    };

    // Fields.

    private UUID _id;
    @Override
    public UUID getId() {
        return _id;
    }

    private String _number;
    public String getNumber() {
        return _number;
    }
    public void setNumber(String _number) {
        // The setter passes the number through Utils.unformatFormattedSecureCallNumber, while the
        // two-argument constructor and mapFrom store the string exactly as given.
        this._number = Utils.unformatFormattedSecureCallNumber(_number);
    }

    private String _reason;
    public String getReason() {
        return _reason;
    }
    public void setReason(String _reason) {
        this._reason = _reason;
    }

    // Constructors

    public BlockedNumber() {
        _id = UUID.randomUUID();
        _number = "";
        _reason = "";
    }

    public BlockedNumber(String _number, String _reason) {
        this._id = UUID.randomUUID();
        this._number = _number;
        this._reason = _reason;
    }

    // Mapping

    @Override
    public void mapFrom(Cursor from) {
        // UUID.fromString throws IllegalArgumentException if the stored id is not a valid UUID
        // string.
        _id = UUID.fromString(from.getString(COLUMN_ORDINAL_ID));
        _number = from.getString(COLUMN_ORDINAL_NUMBER);
        _reason = from.getString(COLUMN_ORDINAL_REASON);
    }

    @Override
    public ContentValues mapTo() {
        ContentValues to = new ContentValues();
        to.put(COLUMN_NAME_ID, _id.toString());
        to.put(COLUMN_NAME_NUMBER, _number);
        to.put(COLUMN_NAME_REASON, _reason);
        return to;
    }
}
