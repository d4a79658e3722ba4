/*
 * One attribute value within a Registration, with the attribute's id, mapped name, type and value.
 */
package dk.evbefen.borgertip.object;

public class RegistrationValue {

    public int AttributeId;
    public String AttributeNameMapped;
    public String Type;
    public String Value;
    public int Upload;

}
