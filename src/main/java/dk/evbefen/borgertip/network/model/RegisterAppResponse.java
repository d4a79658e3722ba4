/*
 * Reply to app registration, holding status text, status code and the assigned unique ID, read
 * from the StatusTekst, StatusKode and UniqueId keys. RegisterAppResponseWrapper maps the outer
 * RegisterAppResult object that the reply sits inside.
 */
package dk.evbefen.borgertip.network.model;

import com.google.gson.annotations.SerializedName;

public class RegisterAppResponse {

    public class RegisterAppResponseWrapper {

        @SerializedName("RegisterAppResult")
        public final RegisterAppResponse result;

        public RegisterAppResponseWrapper(RegisterAppResponse response) {
            result = response;
        }

    }

    @SerializedName("StatusTekst")
    public final String statusText;

    @SerializedName("StatusKode")
    public final int statusCode;

    @SerializedName("UniqueId")
    public final String uniqueID;

    public RegisterAppResponse(String statusText, int statusCode, String uniqueID) {
        this.statusText = statusText;
        this.statusCode = statusCode;
        this.uniqueID = uniqueID;
    }
}
