/*
 * Gson-mapped redirect description: a type string, intent action and data strings, and a map of
 * string extras, each read from its matching JSON key.
 */
package dk.evbefen.borgertip.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class RedirectModel {

    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("action")
    public String intentAction;

    @Expose
    @SerializedName("data")
    public String intentData;

    @Expose
    @SerializedName("extras")
    public Map<String, String> extras;
}
