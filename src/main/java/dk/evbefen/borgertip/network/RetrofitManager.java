/*
 * Builds a Retrofit client that reads and writes JSON with Gson, uses the app-wide OkHttp client
 * and RxJava 2 call adapters, and hands out endpoint proxies.
 */
package dk.evbefen.borgertip.network;

import com.google.gson.Gson;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.network.services.BorgertipEndpoint;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {

    private Retrofit retrofit = new Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(new Gson()))
            .client(GlobalState.getInstance().buildOkHttpClient())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl("https://api.citizen-tips.example/TipServiceV2/TipService.svc/")
            .build();

    /**
     * Each call makes a new proxy from this instance's Retrofit client, so every proxy shares the
     * same converter, HTTP client and base URL.
     */
    public BorgertipEndpoint getBorgertipEndpoint() {
        return retrofit.create(BorgertipEndpoint.class);
    }

}
