/*
 * Plain record of one tip registration: ids, date and time strings, coordinates and a list of
 * attribute values.
 */
package dk.evbefen.borgertip.object;

import java.util.ArrayList;

public class Registration  {

    public int RId;
    public String UniqueId;
    public String RegSource;

    public int CustomerId;
    public int DataDictionaryId;
    public int FeatureId;

    public String TipDate;
    public String TipTime;

    public double Latitude;
    public double Longitude;
    public String Accuracy;

    public int Upload;
    public int TipId;


    public ArrayList<RegistrationValue> Attributes;


    /**
     * Gives Attributes an empty list, so values can be added to a new Registration at once.
     */
    public Registration () {
        Attributes = new ArrayList<RegistrationValue>();
    }


    /**
     * Joins TipDate and TipTime with one space; a null part prints as null.
     */
    public String getFullDateText() {
        return this.TipDate + " " + this.TipTime;
    }
}
