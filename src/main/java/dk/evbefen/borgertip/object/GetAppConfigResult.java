/*
 * Gson model of the body inside the config reply: a status code and text, the Customer with its
 * dictionaries, and two flags. Each private field is bound to its JSON key and exposed by a getter
 * and setter. Getters for an absent key return null, 0 or false.
 */
package dk.evbefen.borgertip.object;

import com.google.gson.annotations.SerializedName;

public class GetAppConfigResult {

    @SerializedName("StatusTekst")
    private String statusTekst;

    /**
     * Stays 0 if the reply omits StatusKode, so a missing code reads the same as a sent 0.
     */
    @SerializedName("StatusKode")
    private int statusKode;

    /**
     * The object CustomerInfo flattens; null when the key is missing.
     */
    @SerializedName("Customer")
    private Customer customer;

    @SerializedName("ExtendedUser")
    private boolean extendedUser;

    @SerializedName("MedarbejderKode")
    private boolean medarbejderKode;

    public void setStatusTekst(String statusTekst){
        this.statusTekst = statusTekst;
    }

    public String getStatusTekst(){
        return statusTekst;
    }

    public void setStatusKode(int statusKode){
        this.statusKode = statusKode;
    }

    public int getStatusKode(){
        return statusKode;
    }

    public void setCustomer(Customer customer){
        this.customer = customer;
    }

    public Customer getCustomer(){
        return customer;
    }

    public void setExtendedUser(boolean extendedUser){
        this.extendedUser = extendedUser;
    }

    public boolean isExtendedUser(){
        return extendedUser;
    }

    public void setMedarbejderKode(boolean medarbejderKode){
        this.medarbejderKode = medarbejderKode;
    }

    public boolean isMedarbejderKode(){
        return medarbejderKode;
    }

    @Override
    public String toString(){
        return
                "GetAppConfigResult{" +
                        "statusTekst = '" + statusTekst + '\'' +
                        ",statusKode = '" + statusKode + '\'' +
                        ",customer = '" + customer + '\'' +
                        ",extendedUser = '" + extendedUser + '\'' +
                        ",medarbejderKode = '" + medarbejderKode + '\'' +
                        "}";
    }
}
