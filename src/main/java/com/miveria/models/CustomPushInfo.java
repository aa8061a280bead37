package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * A notice pushed by the service (push event 9): its text, and a link to open when Action is
 * 1 (networking.dataformat.CustomNotificationAction).
 */
public class CustomPushInfo {
    @SerializedName("Action")
    public int Action;

    @SerializedName("Content")
    public String Content;

    /**
     * The link to open; it is meaningful only when Action is 1 and may be null otherwise.
     */
    @SerializedName("ActionData")
    public String ActionData;
}
