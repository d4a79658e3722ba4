/*
 * Holds an id, a title and a URL fixed by the constructor; toString returns only the title.
 */
package dk.evbefen.borgertip.object;

public class AttrInfo {

    public int Id;
    public String Title;
    public String URL;

    public AttrInfo( int aId, String aTitle, String aURL ) {

        Id = aId;
        Title = aTitle;
        URL = aURL;

    }

    @Override
    public String toString() {
        return this.Title;
    }
}
