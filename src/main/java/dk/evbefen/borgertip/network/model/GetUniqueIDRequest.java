/*
 * Request body that carries only the app ID, serialized as app_id.
 */
package dk.evbefen.borgertip.network.model;

import com.google.gson.annotations.SerializedName;

public class GetUniqueIDRequest {
    @SerializedName("app_id")
    final int appID;

    public GetUniqueIDRequest(int appID) {
        this.appID = appID;
    }
}
