/*
 * Request body for the config call, written by Gson with the identifier under the JSON key
 * unique_id.
 */
package dk.evbefen.borgertip.object;

import com.google.gson.annotations.SerializedName;

public class AppConfigRequest {

    @SerializedName("unique_id")
    public final String uniqueID;

    public AppConfigRequest(String uniqueID) {
        this.uniqueID = uniqueID;
    }
}
