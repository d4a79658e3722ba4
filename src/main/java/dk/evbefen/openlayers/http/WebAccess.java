/*
 * Makes HTTP POST requests with OkHttp: three ways to request map info as JSON text, and a
 * download of raw bytes. All of them go through postHttp, which throws IOException on a response
 * that is not successful.
 */
package dk.evbefen.openlayers.http;

import android.content.Context;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebAccess {

	private Context m_Context;

    public WebAccess(Context context) {
        m_Context = context;
    }

    /**
     * The feature and unique ids are sent as JSON strings, while the data dictionary id is sent as
     * a bare number.
     */
    public String getMapInfoBorgertip(int feature_id, String unique_id, int dd_id, String baseUrl) throws Exception {
        String urlPlacement = baseUrl + "json/GetMapInfo";
        String jsonData = "{\"feature_id\":\"%s\",\"unique_id\":\"%s\",\"data_dictionary_id\":%s}";
        jsonData = String.format(jsonData, feature_id+"", unique_id+"", dd_id+"");
        return postHttp(urlPlacement, jsonData).string();

    }

    public String getMapInfo(String token, int dd_id) throws Exception {
        String urlPlacement = "http://mobile.mapservice.example/MobileService/Gismo3Service.svc/json/GetMapInfo";
        String jsonData = "{\"token\":\"%s\",\"data_dictionary_id\":%s}";
        jsonData = String.format(jsonData, token, dd_id + "");
        return postHttp(urlPlacement, jsonData).string();
    }

	
	public String getMapInfo(String license, int data_dic_id, String email) throws Exception{
        String urlPlacement = "http://mobile.mapservice.example/MobileService/Gismo2Service.svc/json/GetMapInfo";
        String jsonData = "{\"license\":\"%s\",\"data_dictionary_id\":%s,\"email\":\"%s\"}";
        jsonData = String.format(jsonData, license, data_dic_id + "", email);
        return postHttp(urlPlacement, jsonData).string();
	}
	
	/**
	 * Tiles are fetched with a POST carrying an empty JSON body, not with a GET.
	 */
	public byte[] downloadData(String url) throws Exception{

        InputStream inputStream = postHttp(url, "").byteStream();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] imageBuffer = new byte[16384];
        int readByteCount = -1;
        try {
            // Copies the body in 16 KB chunks until read reports no more bytes. The stream is
            // closed in the finally block even if a read fails.
            while ((readByteCount = inputStream.read(imageBuffer, 0, imageBuffer.length)) > 0) {
                outputStream.write(imageBuffer, 0, readByteCount);
            }
        } finally {
            inputStream.close();
        }
        outputStream.flush();
        // Now data in in bytes
        return outputStream.toByteArray();
	}

    /**
     * Creates a new client for each call and blocks until the response arrives, so it must not run
     * on the main thread. On success, the caller owns the returned body and must consume or close
     * it.
     */
    private ResponseBody postHttp(String url, String postJson) throws IOException {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(JSON, postJson);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();

        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }
        return response.body();
    }
}
