/*
 * Declares three Retrofit calls, each serializing its argument as the POST body to a path relative
 * to the base URL and returning an RxJava Observable of the parsed reply.
 */
package dk.evbefen.borgertip.network.services;

import dk.evbefen.borgertip.network.model.RegisterAppRequest;
import dk.evbefen.borgertip.network.model.RegisterAppResponse;
import dk.evbefen.borgertip.network.model.SubmitTipResult;
import dk.evbefen.borgertip.network.model.TipModel;
import dk.evbefen.borgertip.object.AppConfig;
import dk.evbefen.borgertip.object.AppConfigRequest;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface BorgertipEndpoint {

    @POST("json/RegisterApp")
    Observable<RegisterAppResponse.RegisterAppResponseWrapper> registerApp(@Body RegisterAppRequest request);

    /**
     * The reply is parsed as AppConfig, whose one field holds the GetAppConfigResult object.
     */
    @POST("json/GetAppConfig")
    Observable<AppConfig> getAppConfig(@Body AppConfigRequest request);

    @POST("json/SubmitTip")
    Observable<SubmitTipResult.SubmitTipResultWrapper> submitTip(@Body TipModel.TipSubmitRequest request);

}
