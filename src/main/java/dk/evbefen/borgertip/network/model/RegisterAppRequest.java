package dk.evbefen.borgertip.network.model;

import com.google.gson.annotations.SerializedName;

public class RegisterAppRequest {

    @SerializedName("unique_id")
    public final String uniqueID;

    @SerializedName("app_id")
    public final int qppID;

    public RegisterAppRequest(String uniqueID, int qppID) {
        this.uniqueID = uniqueID;
        this.qppID = qppID;
    }

}
