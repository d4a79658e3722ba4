/*
 * Plain holder for an address record; toString returns Identification, so printing the object
 * shows only that field.
 */
package dk.evbefen.borgertip.object;

public class AddressInfo {

    public String Id;
    public String Identification;
    public int Type;
    public String Geometry;

    @Override
    public String toString() {
        return this.Identification;
    }
}
