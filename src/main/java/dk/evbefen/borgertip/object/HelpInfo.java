/*
 * Holds an id, a title and a Tekst body fixed by the constructor; toString returns only the title.
 */
package dk.evbefen.borgertip.object;

public class HelpInfo {

    public int Id;
    public String Title;
    public String Tekst;

    public HelpInfo( int aId, String aTitle, String aTekst ) {

        Id = aId;
        Title = aTitle;
        Tekst = aTekst;

    }

    @Override
    public String toString() {
        return this.Title;
    }

}
