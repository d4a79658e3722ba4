/*
 * Gson model of the Customer object in the config reply, binding the keys DataDictionaries,
 * CustomerLink and VersionNumber to private fields with getters and setters. CustomerInfo reads
 * all three through the getters to build its flat form.
 */
package dk.evbefen.borgertip.object;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Customer {

    /**
     * Null when the key is missing; CustomerInfo iterates this list directly, so it must be
     * present before that constructor runs.
     */
    @SerializedName("DataDictionaries")
    private List<DataDictionariesItem> dataDictionaries;

    @SerializedName("CustomerLink")
    private String customerLink;

    /**
     * Stays 0 when the key is absent, since int fields default to zero.
     */
    @SerializedName("VersionNumber")
    private int versionNumber;

    public void setDataDictionaries(List<DataDictionariesItem> dataDictionaries){
        this.dataDictionaries = dataDictionaries;
    }

    public List<DataDictionariesItem> getDataDictionaries(){
        return dataDictionaries;
    }

    public void setCustomerLink(String customerLink){
        this.customerLink = customerLink;
    }

    public String getCustomerLink(){
        return customerLink;
    }

    public void setVersionNumber(int versionNumber){
        this.versionNumber = versionNumber;
    }

    public int getVersionNumber(){
        return versionNumber;
    }

    @Override
    public String toString(){
        return
                "Customer{" +
                        "dataDictionaries = '" + dataDictionaries + '\'' +
                        ",customerLink = '" + customerLink + '\'' +
                        ",versionNumber = '" + versionNumber + '\'' +
                        "}";
    }
}
