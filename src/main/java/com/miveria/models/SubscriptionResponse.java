/*
 * Holds one flag that Gson binds to the JSON key "Approve"; isApprove and setApprove read and
 * change it.
 */
package com.miveria.models;

import com.google.gson.annotations.SerializedName;

public class SubscriptionResponse {

    @SerializedName("Approve")
    private boolean _approve;

    public boolean isApprove() {
        return _approve;
    }

    public void setApprove(boolean _approve) {
        this._approve = _approve;
    }

    public SubscriptionResponse(boolean _approve) {
        this._approve = _approve;
    }
}
