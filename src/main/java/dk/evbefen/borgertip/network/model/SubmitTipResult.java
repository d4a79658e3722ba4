/*
 * Reply to a tip submission, holding a status code, status text and the server's tip ID, read from
 * the StatusKode, StatusTekst and TipId keys. The static wrapper maps the outer SubmitTipResult
 * object, so a response is read as the wrapper and its tipResult is taken out.
 */
package dk.evbefen.borgertip.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SubmitTipResult {

    public static class SubmitTipResultWrapper {

        @Expose
        @SerializedName("SubmitTipResult")
        public final SubmitTipResult tipResult;

        public SubmitTipResultWrapper(SubmitTipResult submitTipResult) {
            tipResult = submitTipResult;
        }

    }

    @Expose
    @SerializedName("StatusKode")
    public final int statusCode;

    @Expose
    @SerializedName("StatusTekst")
    public final String statusText;

    @Expose
    @SerializedName("TipId")
    public final int tipID;

    public SubmitTipResult(int code, String text, int tip) {
        statusCode = code;
        statusText = text;
        tipID = tip;
    }

}
