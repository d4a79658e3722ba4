/*
 * Top-level wrapper Gson fills from the config reply, binding the JSON key GetAppConfigResult to
 * its one private field.
 */
package dk.evbefen.borgertip.object;

import com.google.gson.annotations.SerializedName;

public class AppConfig {

    /**
     * Gson leaves this null when the reply lacks the key, so callers of the getter see null.
     */
    @SerializedName("GetAppConfigResult")
    private GetAppConfigResult getAppConfigResult;

    public void setGetAppConfigResult(GetAppConfigResult getAppConfigResult){
        this.getAppConfigResult = getAppConfigResult;
    }

    public GetAppConfigResult getGetAppConfigResult(){
        return getAppConfigResult;
    }

    @Override
    public String toString(){
        return
                "AppConfig{" +
                        "getAppConfigResult = '" + getAppConfigResult + '\'' +
                        "}";
    }
}
