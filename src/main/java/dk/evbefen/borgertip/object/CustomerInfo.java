/*
 * Flattens a Customer into link, version and two dictionary ids; the no-argument constructor
 * leaves every field at its default.
 */
package dk.evbefen.borgertip.object;

public class CustomerInfo {

    public String Link;
    public int DataDictionaryStd;
    public int DataDictionaryAdm;
    public int Version;

    public CustomerInfo(Customer customer) {

        Link = customer.getCustomerLink();

        int ddStd = 0;
        int ddAdm = 0;

        // Dictionaries requiring a code are the administrative ones
        for (DataDictionariesItem dd : customer.getDataDictionaries()) {
            // When several dictionaries share a flag, the last one wins: ids 4 then 7, neither
            // needing a code, give DataDictionaryStd 7 and leave DataDictionaryAdm at 0.
            if (dd.requiresCode()) {
                ddAdm = dd.getDataDictionaryId();
            } else {
                ddStd = dd.getDataDictionaryId();
            }
        }

        DataDictionaryStd = ddStd;
        DataDictionaryAdm = ddAdm;
        Version = customer.getVersionNumber();

    }

    public CustomerInfo()
    {
    }
}
