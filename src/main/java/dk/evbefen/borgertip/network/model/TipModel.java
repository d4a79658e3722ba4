/*
 * Request body for submitting a tip. TipSubmitRequest pairs a unique ID with a TipModel, which
 * carries accuracy, IDs, timestamp, source, coordinates and a list of attributes. The
 * TipModel(TipInfo) constructor copies the tip fields and starts an empty list, and copyAttributes
 * then fills that list from RegistrationValue objects. The no-argument constructor leaves
 * tipAttributes null, so call copyAttributes only on an instance built from TipInfo.
 */
package dk.evbefen.borgertip.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.evbefen.borgertip.object.RegistrationValue;
import dk.evbefen.borgertip.object.TipInfo;

import java.util.ArrayList;
import java.util.List;

public class TipModel {

    public static class TipSubmitRequest {

        @Expose
        @SerializedName("unique_id")
        public final String uniqueID;

        @Expose
        @SerializedName("tip")
        public final TipModel tip;

        public TipSubmitRequest(String uniqueID, TipModel tip) {
            this.uniqueID = uniqueID;
            this.tip = tip;
        }

    }

    @Expose
    @SerializedName("Accuracy")
    private String accuracy;

    @Expose
    @SerializedName("DataDictionaryId")
    private int dataDictionaryID;

    @Expose
    @SerializedName("Timestamp")
    private String timestamp;

    @Expose
    @SerializedName("RegistrationSource")
    private String registrationSource;

    @Expose
    @SerializedName("FeatureId")
    private int featureID;

    /**
     * X and Y are copied unchanged from TipInfo.X and TipInfo.Y, which TipUploadJobIntent fills
     * with longitude and latitude respectively.
     */
    @Expose
    @SerializedName("X")
    private double x;

    @Expose
    @SerializedName("Y")
    private double y;

    @Expose
    @SerializedName("Attributes")
    private List<TipAttribute> tipAttributes;

    public TipModel() {
    }

    public TipModel(TipInfo tipInfo) {
        this.accuracy = tipInfo.Accuracy;
        this.dataDictionaryID = tipInfo.DataDictionaryId;
        this.timestamp = tipInfo.Timestamp;
        this.registrationSource = tipInfo.RegistrationSource;
        this.featureID = tipInfo.FeatureId;
        this.x = tipInfo.X;
        this.y = tipInfo.Y;
        tipAttributes = new ArrayList<>();
    }

    /**
     * Appends one TipAttribute per value in list order. A null list adds nothing, and repeated
     * calls append duplicates.
     */
    public void copyAttributes(List<RegistrationValue> values) {
        if (values != null) {
            for (RegistrationValue value : values) {
                tipAttributes.add(new TipAttribute(value));
            }
        }
    }

}
