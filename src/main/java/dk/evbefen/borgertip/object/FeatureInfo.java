/*
 * Gson model of a feature: Name and FeatureId map from the keys Name and ID, while the unannotated
 * DataDictionaryId matches by field name.
 */
package dk.evbefen.borgertip.object;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FeatureInfo {

    @SerializedName("Name")
    public String Name;

    @SerializedName("ID")
    public int FeatureId;

    public int DataDictionaryId;

    @SerializedName("Attributes")
    public ArrayList<AttributeInfo> Attributes = new ArrayList<>();

    @Override
    public String toString() {
        return this.Name;
    }
}
