/*
 * Gson target for a point: the JSON key x fills lon and y fills lat. Both values are exposed only
 * through getters.
 */
package dk.evbefen.gismo.data;

import com.google.gson.annotations.SerializedName;

public class PointModel {

    @SerializedName("y")
    private double lat;

    @SerializedName("x")
    private double lon;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
