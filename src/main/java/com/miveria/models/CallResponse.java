package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a call request: 1 reached, 2 busy, 3 rejected, 4 unreachable.
 */
public class CallResponse {
    @SerializedName("Result")
    private int _result;

    /**
     * Codes 1 to 4 as listed above; 0 means Result was absent.
     */
    public int getResult() {
        return _result;
    }
}
