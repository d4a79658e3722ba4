/*
 * A single tip attribute in request JSON, copied field by field from a RegistrationValue:
 * attribute ID, mapped name, value and type. The no-argument constructor leaves every field at its
 * default (0 or null), and Gson can use it to create instances.
 */
package dk.evbefen.borgertip.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.evbefen.borgertip.object.RegistrationValue;

public class TipAttribute {

    @Expose
    @SerializedName("AttributeId")
    private int attributeID;

    @Expose
    @SerializedName("AttributeNameMapped")
    private String attributeNameMapped;

    @Expose
    @SerializedName("Value")
    private String attributeValue;

    @Expose
    @SerializedName("Type")
    private String attributeType;

    public TipAttribute() {
    }

    public TipAttribute(RegistrationValue registrationValue) {
        this.attributeID = registrationValue.AttributeId;
        this.attributeNameMapped = registrationValue.AttributeNameMapped;
        this.attributeValue = registrationValue.Value;
        this.attributeType = registrationValue.Type;
    }

}
