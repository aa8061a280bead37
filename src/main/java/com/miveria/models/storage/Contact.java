/*
 * Stores a row of the Contacts table: a name, a number, a favorite flag with an int ordinal, and
 * notes. mapFrom reads a cursor by column position and mapTo writes ContentValues by column name;
 * the favorite flag is written as a boolean and turned back from an int on load. getShortName
 * derives up to three initials from the name.
 */
package com.miveria.models.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.miveria.data.IPersistable;
import com.miveria.utilities.Utils;

import java.io.Serializable;
import java.util.UUID;

public class Contact implements IPersistable, Serializable {
    public static final int COLUMN_ORDINAL_ID = 0;
    public static final String COLUMN_NAME_ID = "Id";
    public static final int COLUMN_ORDINAL_NAME = 1;
    public static final String COLUMN_NAME_NAME = "Name";
    public static final int COLUMN_ORDINAL_NUMBER = 2;
    public static final String COLUMN_NAME_NUMBER = "Number";
    public static final int COLUMN_ORDINAL_IS_FAVORITE = 3;
    public static final String COLUMN_NAME_IS_FAVORITE = "IsFavorite";
    public static final int COLUMN_ORDINAL_FAVORITE_ORDINAL = 4;
    public static final String COLUMN_NAME_FAVORITE_ORDINAL = "FavoriteOrdinal";
    public static final int COLUMN_ORDINAL_NOTES = 5;
    public static final String COLUMN_NAME_NOTES = "Notes";

    public static final String TABLE_NAME = "Contacts";
    /**
     * mapFrom reads by position, so this order must stay aligned with the COLUMN_ORDINAL
     * constants.
     */
    public static final String[] COLUMN_NAMES = {
            COLUMN_NAME_ID,
            COLUMN_NAME_NAME,
            COLUMN_NAME_NUMBER,
            COLUMN_NAME_IS_FAVORITE,
            COLUMN_NAME_FAVORITE_ORDINAL,
            COLUMN_NAME_NOTES
    };

    // Fields.

    private UUID _id;
    @Override
    public UUID getId() {
        return _id;
    }

    private String _name;
    public String getName() {
        return _name;
    }
    public void setName(String _name) {
        this._name = _name;
    }

    /**
     * Builds initials from the first character of each space-separated word and stops at three.
     * For example, "Ann  Marie Lee Ross" splits into Ann, an empty word, Marie, Lee and Ross, and
     * returns "AML". An empty name returns "#".
     */
    public String getShortName() {
        String shortName = "";
        String[] words = getName().split(" ");
        if (getName().length() > 0) {
            int maxLength = 3;
            int shortNameSize = 0;
            for (String word : words) {
                // Repeated or leading spaces yield empty words.
                if (word.isEmpty()) {
                    continue;
                }
                shortName += word.charAt(0);
                shortNameSize++;
                // Returning here caps the result at maxLength characters even when more words
                // follow.
                if (shortNameSize == maxLength) {
                    return shortName;
                }
            }
            return shortName;
        }
        return "#";
    }

    private String _number;
    public String getNumber() {
        return _number;
    }
    public void setNumber(String _number) {
        // The setter normalizes through Utils.unformatFormattedSecureCallNumber, while the
        // constructors and mapFrom store the number exactly as provided.
        this._number = Utils.unformatFormattedSecureCallNumber(_number);
    }

    private boolean _isFavorite;
    public boolean getIsFavorite() {
        return _isFavorite;
    }
    public void setIsFavorite(boolean _isFavorite) {
        this._isFavorite = _isFavorite;
    }

    private int _favoriteOrdinal;
    public int getFavoriteOrdinal() {
        return _favoriteOrdinal;
    }
    public void setFavoriteOrdinal(int _favoriteOrdinal) {
        this._favoriteOrdinal = _favoriteOrdinal;
    }

    private String _notes;
    public String getNotes() {
        return _notes;
    }
    public void setNotes(String _notes) {
        this._notes = _notes;
    }

    // Constructors

    public Contact() {
        // A new contact gets a random id and empty strings rather than nulls, so getShortName on a
        // fresh instance returns "#".
        _id = UUID.randomUUID();
        _name = "";
        _number = "";
        _isFavorite = false;
        _favoriteOrdinal = 0;
        _notes = "";
    }

    public Contact(String _name, String _number, String _notes) {
        this._id = UUID.randomUUID();
        this._name = _name;
        this._number = _number;
        this._isFavorite = false;
        this._favoriteOrdinal = 0;
        this._notes = _notes;
    }

    /**
     * This constructor keeps the caller's id instead of generating one, so an existing contact can
     * be rebuilt with the same identity.
     */
    public Contact(UUID _id, String _name, String _number, boolean _isFavorite, int _favoriteOrdinal, String _notes) {
        this._id = _id;
        this._name = _name;
        this._number = _number;
        this._isFavorite = _isFavorite;
        this._favoriteOrdinal = _favoriteOrdinal;
        this._notes = _notes;
    }

    // Mapping

    @Override
    public void mapFrom(Cursor from) {
        // UUID.fromString throws IllegalArgumentException when the stored id is malformed.
        _id = UUID.fromString(from.getString(COLUMN_ORDINAL_ID));
        _name = from.getString(COLUMN_ORDINAL_NAME);
        _number = from.getString(COLUMN_ORDINAL_NUMBER);
        // SQLite has no boolean type, so the boolean that mapTo puts is read back as an int, and
        // any non-zero value counts as favorite.
        _isFavorite = from.getInt(COLUMN_ORDINAL_IS_FAVORITE) != 0;
        _favoriteOrdinal = from.getInt(COLUMN_ORDINAL_FAVORITE_ORDINAL);
        _notes = from.getString(COLUMN_ORDINAL_NOTES);
    }

    @Override
    public ContentValues mapTo() {
        ContentValues to = new ContentValues();
        to.put(COLUMN_NAME_ID, _id.toString());
        to.put(COLUMN_NAME_NAME, _name);
        to.put(COLUMN_NAME_NUMBER, _number);
        to.put(COLUMN_NAME_IS_FAVORITE, _isFavorite);
        to.put(COLUMN_NAME_FAVORITE_ORDINAL, _favoriteOrdinal);
        to.put(COLUMN_NAME_NOTES, _notes);
        return to;
    }
}
