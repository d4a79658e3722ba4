/*
 * Plain holder for a user's name, contact details, address parts and a Code value, all strings.
 */
package dk.evbefen.borgertip.object;

public class UserInfo {

    public String FirstName;
    public String LastName;
    public String Email;
    public String Phone;
    public String StreetName;
    public String HouseNo;
    public String Postcode;
    public String City;
    public String Code;

}
