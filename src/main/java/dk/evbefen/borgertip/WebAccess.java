/*
 * Wraps the app's calls to the tip service and the address service. Each call builds a JSON body,
 * posts it, and reads a status field from a named result object in the reply. Most methods post
 * through execOkHttpString, which returns the raw body text. submitTip and getUniqueId instead
 * call the Retrofit endpoint and block until it emits its first result. File uploads keep their
 * progress in instance fields that submitFile reads and advances, and nothing here resets them.
 * Failures reach the caller as a thrown exception, a sentinel return (-1, empty string or false),
 * or a Crashlytics log, depending on the method.
 */
package dk.evbefen.borgertip;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;

import dk.evbefen.borgertip.network.RetrofitManager;
import dk.evbefen.borgertip.network.model.RegisterAppRequest;
import dk.evbefen.borgertip.network.model.RegisterAppResponse;
import dk.evbefen.borgertip.network.model.SubmitTipResult;
import dk.evbefen.borgertip.network.model.TipModel;
import dk.evbefen.borgertip.network.services.BorgertipEndpoint;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.borgertip.object.RegistrationValue;
import dk.evbefen.borgertip.object.TipInfo;
import dk.evbefen.borgertip.object.UserInfo;
import dk.evbefen.borgertip.utils.CrashlyticsHelper;
import dk.evbefen.borgertip.web.FeatureInfoPacked;
import dk.evbefen.borgertip.web.RegisterDeviceTokenRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class WebAccess {
    /**
     * Images still to send after the current one. submitFile reads the entry at m_ImageIndex from
     * here to continue its chain.
     */
    private ArrayList<RegistrationValue> m_ImagesToSubmit = new ArrayList<>();
    /**
     * Files the server has accepted in this run. When the chain ends they are deleted from disk
     * and recorded locally.
     */
    private ArrayList<RegistrationValue> m_FilesToDelete = new ArrayList<>();
    /**
     * Position in m_ImagesToSubmit. It goes up by one after each accepted upload and is never
     * reset in this class, so a later run on the same instance starts from the old position.
     */
    private int m_ImageIndex = 0;

    public WebAccess() {

    }

    //region Users


    // UPDATE USER
    public Pair<Integer, String> updateUserIdentity(String unique_id, UserInfo userInfo) throws Exception {
        // URL
        String url = "https://mobile.service.example/BorgerTipServiceV2/GIS34BorgerTipService.svc/json/UpdateUserIdentity";

        // BUILD JSON
        String json = "{\"unique_id\":\"" + unique_id + "\",\"user_identity\":{\"FirstName\":" + jsonString(userInfo.FirstName) + ",\"LastName\":" +
                jsonString(userInfo.LastName) + ",\"Phone\":" + jsonString(userInfo.Phone) + ",\"Email\":" +
                jsonString(userInfo.Email) + ",\"Code\":" + jsonString(userInfo.Code) + ",\"VejNavn\":" + jsonString(userInfo.StreetName) + "," +
                "\"HusNr\":" + jsonString(userInfo.HouseNo) + ",\"PostNr\":" + jsonString(userInfo.Postcode) + ",\"City\":" + jsonString(userInfo.City) + "}}";

        // EXECUTE AND GET JSON RESULT
        String json_response = execOkHttpString(url, json);
        Utils.log(json_response);

        // A body that is not JSON, or that lacks UpdateUserIdentityResult, makes the JSONObject
        // calls throw JSONException to the caller.
        JSONObject jsonResult = new JSONObject(json_response);
        JSONObject updateRes = jsonResult.getJSONObject("UpdateUserIdentityResult");
        int status_code = updateRes.getInt("StatusKode");
        String status_tekst = updateRes.getString("StatusTekst");

        // Code and text are returned unchanged, so the caller decides what a non-zero code means.
        return new Pair<>(status_code, status_tekst);
    }


    // VERIFY CODE
    public boolean verifyCode(String unique_id, String code) throws Exception {
        // URL
        String url = "https://mobile.service.example/BorgerTipServiceV2/GIS34BorgerTipService.svc/json/VerifyCode";

        // BUILD JSON
        String json = "{\"unique_id\":\"" + unique_id + "\",\"code\":" + jsonString(code) + "}";

        // EXECUTE AND GET JSON RESULT
        String json_response = execOkHttpString(url, json);
        JSONObject jsonResult = new JSONObject(json_response);
        JSONObject verifyRes = jsonResult.getJSONObject("VerifyCodeResult");
        int status_code = verifyRes.getInt("StatusKode");

        // Only status 0 counts as verified; every other status gives false.
        return (status_code == 0);
    }

    //endregion

    //region Tips

    public int submitTip(String unique_id, TipInfo tipinfo, ArrayList<RegistrationValue> regVals) {

        // BUILD MODEL
        TipModel tip = new TipModel(tipinfo);
        // The collected attribute values are copied onto the model before it is wrapped with the
        // session id.
        tip.copyAttributes(regVals);

        TipModel.TipSubmitRequest request = new TipModel.TipSubmitRequest(unique_id, tip);

        // Create rest service wrapper
        RetrofitManager retrofitManager = new RetrofitManager();

        // Failure sentinel: the value stays -1 unless the service reports status 0 with a tip id.
        int tip_id = -1;

        try {
            // blockingFirst holds the calling thread until the endpoint emits. Network and mapping
            // errors arrive as exceptions in the catch below.
            SubmitTipResult.SubmitTipResultWrapper tipResultWrapper = retrofitManager.getBorgertipEndpoint().submitTip(request).blockingFirst();

            if (tipResultWrapper.tipResult.statusCode == 0) {
                // SUCCESS -> GET TIP ID FOR FURTHER ATTRIBUTE SENDING
                tip_id = tipResultWrapper.tipResult.tipID;
                return tip_id;
            } else {
                // A non-zero status is logged with its code and text but not thrown, so control
                // falls through to return -1.
                CrashlyticsHelper.logE(new Exception("Submit tip failed with " + tipResultWrapper.tipResult.statusCode + "\r\n " + tipResultWrapper.tipResult.statusText));
            }

        } catch (Exception e) {
            CrashlyticsHelper.logE(e);
        }

        return tip_id;
    }



    /**
     * Uploads one file and, on status 0, recurses on the next entry of m_ImagesToSubmit. When the
     * queue is used up, it deletes each uploaded file and records it as a picture of the tip.
     * Example: three queued images with m_ImageIndex at 0. A good first upload moves the index to
     * 1 and recurses on entry 1, then on entry 2. After the third upload the index is 3, equal to
     * the size, so the cleanup loop runs. An entry with an empty Value returns true at once.
     */
    public boolean submitFile(String unique_id, int tip_id, int dataDictionaryId, int featureId, RegistrationValue regVal) throws Exception {

        // SUBMIT FILE IF NONE IS TO SUMBMIT RETURN TRUE !
        if(!TextUtils.isEmpty(regVal.Value)) {

            // No json needed, the file itself is posted as the request body
            // URL
            String url = "http://mobile.service.example/BorgerTipServiceV2/GIS34BorgerTipFileUpload.aspx?" +
                    "tip_id=" + tip_id +
                    "&unique_id=" + unique_id +
                    "&attribute_mapped_name=" + regVal.AttributeNameMapped +
                    "&file_type=" + regVal.Type +
                    "&data_dictionary_id=" + dataDictionaryId +
                    "&feature_id=" + featureId;

            // EXECUTE THE REQUEST
            String json_response = execOkHttpFile(url, Uri.parse(regVal.Value));
            // The upload endpoint replies with the same JSON status shape as the service calls,
            // under BorgerTipFileUploadResult.
            Utils.log("RESPONSE " + json_response);

            // GET THE RESULT STATE AND HANDLE ..
            JSONObject jsonResult = new JSONObject(json_response);
            JSONObject updateRes = jsonResult.getJSONObject("BorgerTipFileUploadResult");
            int status_code = updateRes.getInt("StatusKode");
            Utils.log("Upload status " + status_code);
            if (status_code == 0) {

                // The file is recorded before the index moves, so the cleanup loop at the end of
                // the chain covers it along with every earlier file.
                m_FilesToDelete.add(regVal);
                m_ImageIndex++;

                // MORE FILES TO SEND ?
                if (m_ImageIndex < m_ImagesToSubmit.size()) {
                    Utils.log("flere billeder at sende");
                    // The recursive call's result becomes this call's result, so one rejected
                    // upload anywhere in the chain returns false to the first caller.
                    return submitFile(unique_id, tip_id, dataDictionaryId, featureId, m_ImagesToSubmit.get(m_ImageIndex));
                } else //ELSE END !!!
                {
                    Utils.log("Afslut og slet filer");
                    // Each accepted file is handled in turn. addPicture gets the path whether or
                    // not the file still existed.
                    for (RegistrationValue rv : m_FilesToDelete) {
                        File f = new File(rv.Value);

                        if (f.exists()) {
                            // f.delete() runs inside the log call, so its boolean result is what
                            // gets logged.
                            Utils.log("Slettede fil " + f.delete() + " " + rv.Value);
                        }
                        DataAccess da = new DataAccess();
                        da.addPicture(tip_id, rv.AttributeNameMapped, rv.Value);
                    }
                }
            } else {
                // A non-zero status stops the chain. Nothing is deleted, and m_ImageIndex stays on
                // the failed entry.
                return false;
            }
        }
        return true;
    }

    public ArrayList<TipInfo> getTips(String unique_id) throws Exception {
        // URL
        String url = "http://mobile.service.example/BorgerTipServiceV2/GIS34BorgerTipService.svc/json/GetTips";

        // BUILD JSON
        String json = "{\"unique_id\":\"" + unique_id + "\"}";
        String json_response = execOkHttpString(url, json);

        JSONObject jsonResult = new JSONObject(json_response);
        JSONObject tipsRes = jsonResult.getJSONObject("GetTipsResult");
        int status_code = tipsRes.getInt("StatusKode");
        String status_tekst = tipsRes.getString("StatusTekst");

        // A non-zero status becomes an exception whose message holds the server's code and text.
        if (status_code != 0 || tipsRes == null) {
            throw new Exception(status_code + " " + status_tekst);
        }

        // The whole result object is handed to ObjectParser to build the tip list.
        return ObjectParser.parseTips(tipsRes);
    }

    public void deleteTip(String unique_id, int tip_id) throws Exception {
        // URL
        String url = "http://mobile.service.example/BorgerTipServiceV2/GIS34BorgerTipService.svc/json/DeleteTip";

        // BUILD JSON
        String json = "{\"unique_id\":\"" + unique_id + "\",\"tip_id\":" + tip_id + "}";
        String json_response = execOkHttpString(url, json);

        JSONObject jsonResult = new JSONObject(json_response);
        JSONObject tipsRes = jsonResult.getJSONObject("DeleteTipResult");
        int status_code = tipsRes.getInt("StatusKode");
        String status_tekst = tipsRes.getString("StatusTekst");

        // The method returns normally only on status 0; anything else throws with the code and
        // text.
        if (status_code != 0) {
            throw new Exception(status_code + " " + status_tekst);
        }
    }

    //endregion

    //region House No
    /////SEARCH ALL HOUSE NUMBERS---------------------------------------------------------------------------------------
    public String searchHouseNumbers(int municipalityCode, int streetCode) throws Exception {
        // URL
        String url = "http://address.service.example:8181/AddressService.svc/json/SearchHouseNumbers";

        // BUILD JSON
        String json = "{\"municipality_code\":" + municipalityCode + ",\"street_code\":" + streetCode + ",\"epsg\":\"4326\",\"filter_code\":0}";

        String json_response = execOkHttpString(url, json);

        JSONObject jsonResult = new JSONObject(json_response);
        JSONObject objectRes = jsonResult.getJSONObject("SearchHouseNumbersResult");
        // The address service reports StatusCode, while the tip service uses StatusKode.
        int status_code = objectRes.getInt("StatusCode");

        // A one-row placeholder in the same shape as real results, with Type -1 and Id 0, so the
        // caller's list shows a message row instead of nothing.
        String empty_result = "[{Id:0,Identification:'Fandt ingen husnumre...',Type:-1,Geometry:''}]";
        String result = "";

        // Any non-zero status gives an empty string, not an exception. Result is passed on as the
        // service's raw JSON text without parsing.
        if (status_code == 0) {
            if (objectRes.getInt("Count") == 0) {
                result = empty_result;
            } else {
                result = objectRes.getString("Result");
            }
        }

        return result;
    }
    //endregion

    //region Addresses
    /////SEARCH CERTAIN ADDRESS (ALL OR FILTER CODE 1)------------------------------------------------------------------
    public String searchAddress(String address, int code) throws Exception {
        String url = "http://address.service.example:8181/addressservice.svc/json/search";

        // BUILD JSON
        String json = "{\"query\":" + jsonString(address) + ",\"epsg\":\"4326\",\"filter_code\":" + code + ",\"limit\":30}";

        String json_response = execOkHttpString(url, json);

        JSONObject jsonResult = new JSONObject(json_response);
        JSONObject objectRes = jsonResult.getJSONObject("SearchResult");
        int status_code = objectRes.getInt("StatusCode");

        String empty_result = "[{Id:0,Identification:'Fandt ingen adresser...',Type:-1,Geometry:''}]";
        // Placeholder row shown when the service answers with status 101.
        String msg0_result = "[{Id:0,Identification:'Indtast en adresse (Eksempelvej 1, 1234 Eksempelby)...',Type:-1,Geometry:''}]";
        String result = "";

        // Only status 0 and status 101 give content. Any other status returns an empty string.
        if (status_code == 0) {

            if (objectRes.getInt("Count") == 0) {
                result = empty_result;
            } else {
                result = objectRes.getString("Result");
            }
        } else if (status_code == 101) {
            result = msg0_result;
        }

        return result;
    }

    /////SEARCH CERTAIN ADDRESS (ALL)
    public String searchAddressSV(String address, int dataDictionaryId) throws Exception {

        // Same flow as searchAddress, but against searchsv, filtered by data dictionary id instead
        // of a filter code, with placeholder rows in another language.
        String url = "http://address.service.example:8181/addressservice.svc/json/searchsv";

        // BUILD JSON
        String json = "{\"query\":" + jsonString(address) + ",\"epsg\":\"4326\",\"dataDictionaryId\":" + dataDictionaryId + ",\"limit\":30}";

        String json_response = execOkHttpString(url, json);

        JSONObject jsonResult = new JSONObject(json_response);
        JSONObject objectRes = jsonResult.getJSONObject("SearchSVResult");
        int status_code = objectRes.getInt("StatusCode");

        String empty_result = "[{Id:0,Identification:'Funnet inga adresser...',Type:-1,Geometry:''}]";
        String msg0_result = "[{Id:0,Identification:'Ange en adress (Exempelgatan 1, 12345 Exempelstad)...',Type:-1,Geometry:''}]";
        String result = "";

        if (status_code == 0) {
            if (objectRes.getInt("Count") == 0) {
                result = empty_result;
            } else {
                result = objectRes.getString("Result");
            }
        } else if (status_code == 101) {
            result = msg0_result;
        }

        return result;
    }

    //endregion

    //region Authentication

    ////REGISTER APP AND GET UNIQE SESSION ID---------------------------------------------------------------------------
    public String getUniqueId(String unique_id) throws Exception {
        // An empty or null id is sent as null, not as an empty string.
        if (TextUtils.isEmpty(unique_id))
            unique_id = null;

        // Create rest service wrapper
        BorgertipEndpoint retrofitService = new RetrofitManager().getBorgertipEndpoint();

        RegisterAppResponse.RegisterAppResponseWrapper response;
        try {
            response = retrofitService.registerApp(new RegisterAppRequest(unique_id, 17)).blockingFirst();
        } catch (Exception e) {
            CrashlyticsHelper.logE(e);
            // A transport failure returns an empty string, the same as a rejected registration, so
            // the two can't be told apart by the result.
            return "";
        }

        String uniqueId = "";
        // Only status 0 yields an id; other statuses are logged with the server's text.
        if (response.result.statusCode == 0) {

            uniqueId = response.result.uniqueID;

        } else {
            CrashlyticsHelper.logE(new Exception("Unique ID is empty " + response.result.statusText));
        }

        return uniqueId;
    }

    ////REGISTER DEVICE TOKEN-------------------------------------------------------------------------------------------
    public void registerDeviceToken(RegisterDeviceTokenRequest request) throws Exception {

        // BUILD URL
        String url = "http://mobile.service.example/BorgerTipServiceV2/GIS34BorgerTipService.svc/json/RegisterDeviceToken";

        // BUILD JSON
        String json = new Gson().toJson(request);

        // The body is the Gson serialisation of the request object's fields.
        String json_response = execOkHttpString(url, json);
        Utils.log(json_response);

        JSONObject jsonResult = new JSONObject(json_response);
        JSONObject deviceTokenResult = jsonResult.getJSONObject("RegisterDeviceTokenResult");
        int status_code = deviceTokenResult.getInt("StatusKode");

        if (status_code != 0) {
            // The server's status text is dropped; the caller only learns whether the call failed.
            throw new Exception("Failed to register device");
        }
    }
    //endregion

    //region Feature

    ////GET FEATURES FOR CERTAIN DATADICTIONARY -----------------------------------------------------------------------
    public FeatureInfoPacked getFeatures(String unique_id, int dataDictionaryID) throws Exception {
        // BUILD URL
        String url = "http://mobile.service.example/BorgerTipServiceV2/GIS34BorgerTipService.svc/json/GetFeatures";

        // BUILD JSON
        String json = "{\"unique_id\":\"" + unique_id + "\",\"data_dictionary_id\":" + dataDictionaryID + "}";

        String json_response = execOkHttpString(url, json);
        JSONObject jsonResult = new JSONObject(json_response);
        JSONObject featuresRoot = jsonResult.getJSONObject("GetFeaturesResult");
        int status_code = featuresRoot.getInt("StatusKode");

        // Stays null on a non-zero status, so the packed result can hold a null list next to the
        // raw reply.
        ArrayList<FeatureInfo> featurelist = null;

        if (status_code == 0) {
            // ObjectParser is given the full response string, not the result object read above.
            featurelist = ObjectParser.parseFeatures(dataDictionaryID, json_response);
        }

        // The raw JSON is kept with the parsed list whatever the status.
        FeatureInfoPacked featureInfoPacked = new FeatureInfoPacked(featurelist, json_response);

        return featureInfoPacked;
    }

    //endregion

    //region HTTP Clients

    // Quotes a value as a JSON string literal; null is sent as "null"
    private static String jsonString(String value) {
        // quote also escapes quotes, backslashes and control characters. For example, a value a"b
        // becomes "a\"b", so user text cannot break the surrounding JSON.
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Posts the JSON synchronously and returns the body text without checking the HTTP status, so
     * an error reply goes straight to the caller's JSON parsing.
     */
    private String execOkHttpString(String url, String json) throws IOException {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = buildOkHttpClient();

        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Posts the file found at the Uri's path as an image/jpeg body. Unlike execOkHttpString, it
     * throws IOException on a non-2xx reply, closing the response first.
     */
    private String execOkHttpFile(String url, Uri uri) throws Exception
    {
        MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");

        OkHttpClient client = buildOkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MEDIA_TYPE, new File(uri.getPath())))
                .build();

        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }

        return response.body().string();
    }


    /**
     * Both OkHttp calls in this class take their client from GlobalState, so its settings apply to
     * each of them.
     */
    private OkHttpClient buildOkHttpClient() {
        return GlobalState.getInstance().buildOkHttpClient();
    }

    //endregion
}
