/*
 * Plain field holder for one attribute of a feature; Required and Default are held as strings.
 */
package dk.evbefen.borgertip.object;

public class AttributeInfo {

    public int AttributeId;
    public int FeatureId;
    public String Name;
    public String AttributeNameMapped;
    public String Type;
    public String Default;
    public String Required;
    public String ListValues;
    public int Upload;
    public String Value;

}
