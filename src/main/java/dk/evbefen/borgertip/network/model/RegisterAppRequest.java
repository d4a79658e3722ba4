/*
 * Immutable request body that pairs a unique ID string with the app ID, serialized as unique_id
 * and app_id.
 */
package dk.evbefen.borgertip.network.model;

import com.google.gson.annotations.SerializedName;

public class RegisterAppRequest {

    @SerializedName("unique_id")
    public final String uniqueID;

    @SerializedName("app_id")
    public final int appID;

    public RegisterAppRequest(String uniqueID, int appID) {
        this.uniqueID = uniqueID;
        this.appID = appID;
    }

}
