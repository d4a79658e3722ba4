/*
 * Plain record of a submitted tip: ids, status, feature, location, timestamp and log text.
 */
package dk.evbefen.borgertip.object;

import java.util.List;

public class TipInfo {

    public static final String MESSAGE_TYPE = "Besked";

    public int TipId;
    public int CustomerId;
    public String Status;
    public int FeatureId;

    public String Feature;
    public String Address;
    public int DataDictionaryId;
    public double X;
    public double Y;
    public String Accuracy;
    public String Timestamp;
    /**
     * Raw text, kept beside parsedAttributes; no code here derives one from the other.
     */
    public String Attributes;
    public String TipLog;
    public String RegistrationSource;
    public List<AttributeInfo> parsedAttributes;

}
