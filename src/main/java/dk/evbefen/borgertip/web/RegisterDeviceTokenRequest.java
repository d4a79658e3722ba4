/*
 * Carries a device's unique id, token, OS, OS version, app version and model as JSON. Each of the
 * six final fields is marked @Expose and renamed by @SerializedName, so Gson writes deviceToken
 * under "device_token".
 */
package dk.evbefen.borgertip.web;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class RegisterDeviceTokenRequest {
    @SerializedName("unique_id")
    @Expose
    public final String uniqueID;

    @SerializedName("device_token")
    @Expose
    public final String deviceToken;

    @SerializedName("device_os")
    @Expose
    public final String deviceOS;

    @SerializedName("os_version")
    @Expose
    public final String osVersion;

    @SerializedName("app_version")
    @Expose
    public final String appVersion;

    @SerializedName("device_model")
    @Expose
    public final String deviceModel;

    /**
     * All six parameters are strings, so a swapped argument still compiles; the order must match
     * the parameter list exactly.
     */
    public RegisterDeviceTokenRequest(final String uniqueID, final String deviceToken, final String deviceOS, final String osVersion, final String appVersion, final String deviceModel) {
        this.uniqueID = uniqueID;
        this.deviceToken = deviceToken;
        this.deviceOS = deviceOS;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.deviceModel = deviceModel;
    }
}
