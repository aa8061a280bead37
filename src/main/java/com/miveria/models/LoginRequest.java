/*
 * Request body built in one constructor call. Gson writes each private field under its annotated
 * name, so renaming a Java field leaves the wire format unchanged, while changing an annotation
 * changes what the server receives.
 */
package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Login body; the access token from registration identifies the client, the rest describes the
 * device.
 */
public class LoginRequest {
    @SerializedName("AccessToken")
    private String _accessToken;

    @SerializedName("DeviceToken")
    private String _deviceToken;

    /**
     * Sent as a JSON number; every other field is a string.
     */
    @SerializedName("BuildNumber")
    private int _buildNumber;

    @SerializedName("UserCulture")
    private String _userCulture;

    @SerializedName("OsVersion")
    private String _osVersion;

    @SerializedName("Device")
    private String _device;

    @SerializedName("Manufacturer")
    private String _manufacturer;

    @SerializedName("Model")
    private String _model;

    @SerializedName("NetworkType")
    private String _networkType;

    /**
     * Callers must keep this parameter order; all parameters except buildNumber are strings, so
     * swapped arguments still compile.
     */
    public LoginRequest(String accessToken, String deviceToken, int buildNumber, String userCulture,
                        String osVersion, String device, String manufacturer, String model,
                        String networkType) {
        _accessToken = accessToken;
        _deviceToken = deviceToken;
        _buildNumber = buildNumber;
        _userCulture = userCulture;
        _osVersion = osVersion;
        _device = device;
        _manufacturer = manufacturer;
        _model = model;
        _networkType = networkType;
    }
}
