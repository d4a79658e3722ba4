/*
 * One log entry tied to a tip by TipId, with its text and timestamp string.
 */
package dk.evbefen.borgertip.object;

public class TipLogInfo {

    public int Id;
    public String Log;
    public int TipId;
    public String Timestamp;

}
