package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * The service moved this client to another number (push event 10); Comment is shown to the user.
 */
public class ChangeNumber {
    /**
     * Public fields filled directly by Gson; each is null when its key is missing.
     */
    @SerializedName("Number")
    public String Number;

    @SerializedName("Comment")
    public String Comment;
}
