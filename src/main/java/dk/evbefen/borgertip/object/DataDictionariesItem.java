/*
 * Gson model of one entry in the customer's DataDictionaries list, pairing an id with the
 * RequiresCode flag that CustomerInfo uses to pick one of its two dictionary slots.
 */
package dk.evbefen.borgertip.object;

import com.google.gson.annotations.SerializedName;

public class DataDictionariesItem {

    @SerializedName("DataDictionaryId")
    private int dataDictionaryId;

    @SerializedName("RequiresCode")
    private boolean requiresCode;

    public void setDataDictionaryId(int dataDictionaryId) {
        this.dataDictionaryId = dataDictionaryId;
    }

    public int getDataDictionaryId() {
        return dataDictionaryId;
    }

    public void setRequiresCode(boolean requiresCode) {
        this.requiresCode = requiresCode;
    }

    /**
     * Returns false when the key was absent, since boolean fields default to false.
     */
    public boolean requiresCode() {
        return requiresCode;
    }

    @Override
    public String toString() {
        return "DataDictionariesItem{" +
                        "dataDictionaryId = '" + dataDictionaryId + '\'' +
                        ",requiresCode = '" + requiresCode + '\'' +
                        "}";
    }
}
