/*
 * Registration payload whose public fields Gson maps to the JSON keys of the same names; the
 * constructor sets ClientType to 2, leaving the strings null and BuildNumber 0 until assigned.
 */
package com.miveria.models;

import com.google.gson.annotations.SerializedName;

public class RegisterRequest {
    @SerializedName("ClientType")
    public int ClientType;

    @SerializedName("DeviceId")
    public String DeviceId;

    @SerializedName("DeviceToken")
    public String DeviceToken;

    @SerializedName("RegistrationUserCulture")
    public String RegistrationUserCulture;

    @SerializedName("BuildNumber")
    public int BuildNumber;

    public RegisterRequest() {
        ClientType = 2;
    }
}
