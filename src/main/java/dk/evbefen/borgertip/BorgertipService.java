/*
 * Runs the app's server and storage operations in the background, one operation per start request,
 * chosen by the category on the incoming intent. Each operation runs on its own new thread and
 * reports back only by broadcasting an action ending in OK or FAILED, never by a return value.
 * DataAccess holds local state (unique id, customer info, features, attributes, user,
 * registrations), WebAccess talks to the server, and search results are shared through
 * GlobalState.SearchResult. initialize loads customer and feature JSON from SharedPreferences or
 * bundled assets, then starts checkVersion, which may replace that data with newer server data.
 * submit stores a tip locally and queues the upload job rather than uploading itself.
 */
package dk.evbefen.borgertip;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;

import dk.evbefen.borgertip.network.RetrofitManager;
import dk.evbefen.borgertip.network.TipUploadJobIntent;
import dk.evbefen.borgertip.network.services.BorgertipEndpoint;
import dk.evbefen.borgertip.object.AddressInfo;
import dk.evbefen.borgertip.object.AppConfig;
import dk.evbefen.borgertip.object.AppConfigRequest;
import dk.evbefen.borgertip.object.AttributeInfo;
import dk.evbefen.borgertip.object.Customer;
import dk.evbefen.borgertip.object.CustomerInfo;
import dk.evbefen.borgertip.object.DataDictionariesItem;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.borgertip.object.TipInfo;
import dk.evbefen.borgertip.object.UserInfo;
import dk.evbefen.borgertip.utils.CrashlyticsHelper;
import dk.evbefen.borgertip.web.FeatureInfoPacked;
import dk.evbefen.borgertip.web.RegisterDeviceTokenRequest;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BorgertipService extends Service {
    /**
     * Broadcast action names. UPLOAD_COMPLETED and UPLOAD_FAILED hold the same strings that submit
     * broadcasts as literals.
     */
    public static final String BROADCAST_ACTION_UPLOAD_STARTED = "dk.evbefen.borgertip.UPLOAD_STARTED";
    public static final String BROADCAST_ACTION_UPLOAD_COMPLETED = "dk.evbefen.borgertip.SUBMIT_OK";
    public static final String BROADCAST_ACTION_UPLOAD_FAILED = "dk.evbefen.borgertip.SUBMIT_FAILED";
    /**
     * Same string as the category that onStartCommand sends to tryUpload.
     */
    public static final String BROADCAST_ACTION_START_UPLOAD = "dk.evbefen.borgertip.TRY_UPLOAD_OK";
    /**
     * initialize compares this with the stored control version. On a mismatch it clears the cached
     * customer prefs and stores this value, so the next steps reload from assets.
     */
    public static final int CURRENT_UNIQUE_ID_VERSION_CONTROL = 2;
    /**
     * Extra keys that prepareErrorResponse fills only when the server result code is 120.
     */
    public static final String BROADCAST_PROFILE_UPLOAD_FAILED_CODE = "uploadFailedCode";
    public static final String BROADCAST_PROFILE_UPLOAD_FAILED_TEXT = "uploadFailedText";
    /**
     * Preferences file holding raw JSON: the customer info under CUSTOMER_INFO_KEY and the
     * standard and code-protected feature lists under the STD and ADM keys. initialize uses the
     * cached copy only when all three are present and non-empty.
     */
    private static final String SHARED_PREFS_CUSTOMER_INFO = "customerInfoPrefs";
    private static final String CUSTOMER_INFO_KEY = "customerInfoKey";
    private static final String CUSTOMER_INFO_STD_KEY = "customerFSTD";
    private static final String CUSTOMER_INFO_ADM_KEY = "customerFADM";

    /**
     * Used both in the tip's registration source label and in device token registration.
     */
    private static final String DEVICE_OS = "Android";

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // onStartCommand returns at once. The chosen operation continues on its own thread.
        Utils.log("onstartcommand");
        for (String category : intent.getCategories()) {
            Utils.log("Service modtog " + category);
        }
        // Categories are tested in this fixed order and only the first match runs, so an intent
        // carrying several of them starts just one operation. An intent with none of these
        // categories does nothing.
        if (intent.getCategories().contains("dk.evbefen.borgertip.CHECK_VERSION")) {
            checkVersion();
        } else if (intent.getCategories().contains("dk.evbefen.borgertip.TRY_UPLOAD_OK")) {
            tryUpload();
        } else if (intent.getCategories().contains("dk.evbefen.borgertip.INITIALIZE")) {
            initialize();
        } else if (intent.getCategories().contains("dk.evbefen.borgertip.SEARCH")) {
            search(intent);
        } else if (intent.getCategories().contains("dk.evbefen.borgertip.SEARCH_STREET")) {
            searchStreet(intent);
        } else if (intent.getCategories().contains("dk.evbefen.borgertip.SUBMIT")) {
            submit(intent);
        } else if (intent.getCategories().contains("dk.evbefen.borgertip.UPDATE_PROFILE")) {
            updateProfile(intent);
        } else if (intent.getCategories().contains("dk.evbefen.borgertip.GET_TIPS")) {
            getTips();
        } else if (intent.getCategories().contains("dk.evbefen.borgertip.DELETE_TIP")) {
            deleteTip(intent);
        } else if (intent.getCategories().contains("dk.evbefen.borgertip.HANDLE_IMAGE")) {
            handleImage(intent);
        }

        // START_NOT_STICKY tells the system not to recreate the service with a null intent if its
        // process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Stores a picture path as an attribute value of type jpg under the ID and MAPPED extras. The
     * OK broadcast carries the same ID back as AID so the receiver can tell which attribute was
     * filled. A missing ID becomes -1.
     */
    private void handleImage(final Intent intent) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Utils.log("Handle image -->");

                    DataAccess d = new DataAccess();
                    String path = intent.getStringExtra("PATH");
                    int aid = intent.getIntExtra("ID", -1);
                    d.addAttributeValue(aid, intent.getStringExtra("MAPPED"), "jpg", path);

                    Intent success = new Intent("dk.evbefen.borgertip.HANDLE_IMAGE_OK");
                    success.putExtra("AID", aid);
                    BorgertipService.this.sendBroadcast(success);
                } catch (Exception ex) {
                    Utils.log(ex.toString());
                    Intent failed = new Intent("dk.evbefen.borgertip.HANDLE_IMAGE_FAILED");
                    BorgertipService.this.sendBroadcast(failed);
                }
            }
        }.start();
    }

    /**
     * The order matters: the server delete runs first, so if it throws, no image file or local row
     * is removed and only DELETE_TIP_FAILED is sent.
     */
    private void deleteTip(final Intent intent) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Utils.log("Delete tips -->");
                    DataAccess d = new DataAccess();
                    int tipId = intent.getIntExtra("TIP_ID", -1);
                    String unique_id = d.getSavedUniqueId();
                    WebAccess service = new WebAccess();
                    service.deleteTip(unique_id, tipId);
                    //Also delete any images
                    ArrayList<AttributeInfo> attrs = ObjectParser.parseAttributes(d.getTip(tipId).Attributes);
                    for (AttributeInfo mappedattr : attrs) {
                        // Only attributes whose Name contains "Billed" are treated as pictures.
                        // Their stored path is deleted from disk if the file exists, and the
                        // result of delete is not checked.
                        if (mappedattr.Name.contains("Billed")) {
                            String photopath = d.getPicture(tipId, mappedattr.AttributeNameMapped);
                            if (!TextUtils.isEmpty(photopath)) {
                                File f = new File(photopath);
                                if (f.exists()) {
                                    Utils.log("Deleting " + f.getAbsolutePath());
                                    f.delete();
                                }
                            }
                        }
                    }
                    d.deleteTip(tipId);

                    Intent success = new Intent("dk.evbefen.borgertip.DELETE_TIP_OK");
                    BorgertipService.this.sendBroadcast(success);
                } catch (Exception ex) {
                    Utils.log(ex.toString());
                    Intent failed = new Intent("dk.evbefen.borgertip.DELETE_TIP_FAILED");
                    BorgertipService.this.sendBroadcast(failed);
                }
            }
        }.start();
    }

    /**
     * The server list is fetched before anything local changes, so a failed fetch leaves the local
     * tips as they were.
     */
    private void getTips() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Utils.log("Get tips -->");
                    DataAccess d = new DataAccess();
                    String unique_id = d.getSavedUniqueId();
                    WebAccess service = new WebAccess();
                    ArrayList<TipInfo> tips = service.getTips(unique_id);
                    // Local tips are cleared before the fetched ones are written, so afterwards
                    // the local set matches the server list rather than merging with it.
                    d.deleteTips();
                    d.updateTips(tips);
                    Intent success = new Intent("dk.evbefen.borgertip.GET_TIPS_OK");
                    BorgertipService.this.sendBroadcast(success);
                } catch (Exception ex) {
                    Utils.log(ex.toString());
                    Intent failed = new Intent("dk.evbefen.borgertip.GET_TIPS_FAILED");
                    BorgertipService.this.sendBroadcast(failed);
                }
            }
        }.start();
    }

    /**
     * Copies the profile extras into a UserInfo. The outcome depends on whether CODE is empty and,
     * if not, on the server accepting it.
     */
    private void updateProfile(final Intent intent) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Utils.log("Update profile-->");
                    DataAccess d = new DataAccess();
                    String unique_id = d.getSavedUniqueId();
                    WebAccess service = new WebAccess();
                    UserInfo u = new UserInfo();
                    u.FirstName = intent.getStringExtra("FIRSTNAME");
                    u.LastName = intent.getStringExtra("LASTNAME");
                    u.StreetName = intent.getStringExtra("STREETNAME");
                    u.HouseNo = intent.getStringExtra("HOUSENO");
                    u.Postcode = intent.getStringExtra("ZIP");
                    u.City = intent.getStringExtra("CITY");
                    u.Email = intent.getStringExtra("EMAIL");
                    u.Phone = intent.getStringExtra("PHONE");
                    u.Code = intent.getStringExtra("CODE");

                    //Users without a code use the standard data dictionary.
                    //If a user gives a code we must check if it works
                    if(u.Code == null || u.Code.equals("")) {
                        Pair<Integer, String> result = service.updateUserIdentity(unique_id, u);
                        if (result.first == 0) {
                            CustomerInfo customer = d.getCustomerInfo();
                            d.setSelectedDataDictionary(customer.DataDictionaryStd);
                            d.addUser(u);
                            Intent successIntent = new Intent("dk.evbefen.borgertip.UPDATE_PROFILE_OK");
                            BorgertipService.this.sendBroadcast(successIntent);
                        } else {
                            Intent failedIntent = new Intent("dk.evbefen.borgertip.UPDATE_PROFILE_FAILED");
                            prepareErrorResponse(result, failedIntent);
                            BorgertipService.this.sendBroadcast(failedIntent);
                        }
                    } else if (service.verifyCode(unique_id, u.Code)) {
                        Pair<Integer, String> result = service.updateUserIdentity(unique_id, u);
                        if (result.first == 0) {
                            d.addUser(u);
                            CustomerInfo customer = d.getCustomerInfo();
                            d.setSelectedDataDictionary(customer.DataDictionaryAdm);
                            Intent successIntent = new Intent("dk.evbefen.borgertip.UPDATE_PROFILE_OK");
                            BorgertipService.this.sendBroadcast(successIntent);
                        } else {
                            Intent failedIntent = new Intent("dk.evbefen.borgertip.UPDATE_PROFILE_FAILED");
                            prepareErrorResponse(result, failedIntent);
                            BorgertipService.this.sendBroadcast(failedIntent);
                        }
                    } else {
                        // A rejected code gets its own action, UPDATE_PROFILE_CODE_FAILED, so the
                        // screen can tell it apart from a server or network failure.
                        Intent failedIntent = new Intent("dk.evbefen.borgertip.UPDATE_PROFILE_CODE_FAILED");
                        BorgertipService.this.sendBroadcast(failedIntent);
                    }
                } catch (Exception ex) {
                    Utils.log(ex.toString());
                    Intent failed = new Intent("dk.evbefen.borgertip.UPDATE_PROFILE_FAILED");
                    BorgertipService.this.sendBroadcast(failed);
                }
            }
        }.start();
    }

    /**
     * Only code 120 adds the code and text extras. For example, Pair(120, "msg") yields
     * uploadFailedCode=120 and uploadFailedText="msg", while Pair(5, "msg") leaves the intent
     * without extras.
     */
    private void prepareErrorResponse(Pair<Integer, String> result, Intent failedIntent) {
        if (result.first == 120) {
            failedIntent.putExtra(BROADCAST_PROFILE_UPLOAD_FAILED_CODE, result.first);
            failedIntent.putExtra(BROADCAST_PROFILE_UPLOAD_FAILED_TEXT, result.second);
        }
    }

    /**
     * Hands uploading to TipUploadJobIntent with this service as context. It is reached both from
     * the TRY_UPLOAD_OK category and at the end of submit.
     */
    private void tryUpload() {
        TipUploadJobIntent.enqueueWork(this);
    }

    private void submit(final Intent intent) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Utils.log("SUBMIT-->");
                    DataAccess d = new DataAccess();
                    UserInfo user = d.getUser();
                    // The label is "BorgerTip Android" by default. It becomes "MedarbejderTip
                    // Android" when a saved user has a non-empty Code.
                    String source = "BorgerTip " + DEVICE_OS;
                    if (user != null && !user.Code.equals(""))
                        source = "MedarbejderTip " + DEVICE_OS;
                    String unique_id = d.getSavedUniqueId();
                    // The data dictionary and feature come from the current local selection, not
                    // from the intent. Only accuracy and coordinates come from the intent.
                    int dataDictionaryId = d.getSelectedDataDictionary();
                    int featureId = d.getSelectedFeature().FeatureId;
                    ArrayList<AttributeInfo> attrs = d.getAttributeValues();
                    TipInfo tip = new TipInfo();
                    tip.Accuracy = intent.getStringExtra("ACCURACY");
                    tip.DataDictionaryId = dataDictionaryId;
                    tip.FeatureId = featureId;
                    tip.RegistrationSource = source;
                    // LONGITUDE goes to X and LATITUDE to Y. A missing extra gives 0.
                    tip.X = intent.getDoubleExtra("LONGITUDE", 0);
                    tip.Y = intent.getDoubleExtra("LATITUDE", 0);

                    //The registration is stored locally and uploaded from there
                    int registrationId = d.addRegistration(unique_id, tip.Accuracy, tip.CustomerId, tip.DataDictionaryId, tip.FeatureId, tip.RegistrationSource, tip.X, tip.Y, getString(R.string.app_dir));

                    for (AttributeInfo attr : attrs) {
                        d.addRegistrationValue(registrationId, attr.AttributeId, attr.AttributeNameMapped, attr.Type, attr.Value);
                    }

                    //We return immediately, the upload is performed by the upload job
                    tryUpload();
                    // SUBMIT_OK means the tip was stored and queued, not that the server received
                    // it.
                    Intent success = new Intent("dk.evbefen.borgertip.SUBMIT_OK");
                    BorgertipService.this.sendBroadcast(success);
                } catch (Exception ex) {
                    CrashlyticsHelper.logE(ex);
                    Intent failed = new Intent("dk.evbefen.borgertip.SUBMIT_FAILED");
                    BorgertipService.this.sendBroadcast(failed);
                }
            }
        }.start();
    }

    /**
     * Looks up house numbers for a street. MUNICIPALITY and STREET default to -1 when missing.
     */
    private void searchStreet(final Intent intent) {
        new Thread() {
            @Override
            public void run() {
                try {
                    int municipalityId = intent.getIntExtra("MUNICIPALITY", -1);
                    int streetId = intent.getIntExtra("STREET", -1);
                    Utils.log("Søger efter vej " + municipalityId + " " + streetId);
                    WebAccess service = new WebAccess();
                    String res = service.searchHouseNumbers(municipalityId, streetId);
                    JSONArray arr = new JSONArray(res);
                    // The shared result list is cleared before filling, so it holds only this
                    // search. If a later element fails to parse, the list keeps the entries added
                    // so far and SEARCH_FAILED is sent.
                    GlobalState.SearchResult.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject elem = arr.getJSONObject(i);
                        AddressInfo address = new AddressInfo();
                        address.Geometry = elem.getString("Geometry");
                        address.Id = elem.getString("Id");
                        address.Identification = elem.getString("Identification");
                        address.Type = elem.getInt("Type");
                        GlobalState.SearchResult.add(address);
                    }
                    Intent success = new Intent("dk.evbefen.borgertip.SEARCH_OK");
                    BorgertipService.this.sendBroadcast(success);
                } catch (Exception ex) {
                    Utils.log(ex.toString());
                    Intent failed = new Intent("dk.evbefen.borgertip.SEARCH_FAILED");
                    BorgertipService.this.sendBroadcast(failed);
                }
            }
        }.start();
    }

    /**
     * Free-text address search that fills the same GlobalState.SearchResult list and sends the
     * same SEARCH_OK and SEARCH_FAILED actions as searchStreet.
     */
    private void search(final Intent intent) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String query = intent.getStringExtra("QUERY");
                    Utils.log("Søger efter " + query);
                    WebAccess service = new WebAccess();
                    String res;
                    int filter = 0;
                    // If the search_filter resource is not an integer, the filter stays 0.
                    try {
                        filter = Integer.parseInt(getString(R.string.search_filter));
                    } catch (Exception ex) {
                    }
                    // When the land resource is "sv", the search goes through searchAddressSV with
                    // the customer's standard data dictionary id and the filter is not used. Every
                    // other value uses searchAddress with the filter.
                    switch (getString(R.string.land)) {
                        case "sv":
                            DataAccess d = new DataAccess();
                            CustomerInfo cInfo = d.getCustomerInfo();
                            res = service.searchAddressSV(query, cInfo.DataDictionaryStd);
                            break;
                        default:
                            res = service.searchAddress(query, filter);
                            break;
                    }
                    // Every element must have Geometry, Id, Identification and an integer Type, or
                    // getString or getInt throws and the whole search reports failure.
                    JSONArray arr = new JSONArray(res);
                    GlobalState.SearchResult.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject elem = arr.getJSONObject(i);
                        AddressInfo address = new AddressInfo();
                        address.Geometry = elem.getString("Geometry");
                        address.Id = elem.getString("Id");
                        address.Identification = elem.getString("Identification");
                        address.Type = elem.getInt("Type");
                        GlobalState.SearchResult.add(address);
                    }
                    Intent success = new Intent("dk.evbefen.borgertip.SEARCH_OK");
                    BorgertipService.this.sendBroadcast(success);
                } catch (Exception ex) {
                    Utils.log(ex.toString());
                    Intent failed = new Intent("dk.evbefen.borgertip.SEARCH_FAILED");
                    BorgertipService.this.sendBroadcast(failed);
                }
            }
        }.start();
    }

    /**
     * Reads an asset file into a string in chunks of up to 1024 chars, using InputStreamReader's
     * default charset. For example, 2500 chars are read as 1024, 1024 and 452 before read returns
     * -1. On any error it logs and returns "", because ret is only assigned after the full read.
     */
    private String readFile(String filename) {
        String ret = "";
        try {
            InputStream is = this.getAssets().open(filename);
            InputStreamReader isr = new InputStreamReader(is);
            StringBuilder builder = new StringBuilder();
            int charRead;
            char[] inputBuffer = new char[1024];
            while ((charRead = isr.read(inputBuffer, 0, inputBuffer.length)) != -1) {
                for (int i = 0; i < charRead; i++) {
                    builder.append(inputBuffer[i]);
                }
            }
            ret = builder.toString();
            isr.close();
        } catch (Exception ex) {
            Utils.log(ex.toString());
        }
        return ret;
    }

    /*
     * Loads customer info and features from prefs or bundled assets and stores them in the database
     */
    private void initialize() {
        // Success is not broadcast here. After the local load, checkVersion sends CHECK_VERSION_OK
        // or CHECK_VERSION_FAILED, and this thread only sends INITIALIZE_FAILED.
        new Thread() {
            @Override
            public void run() {
                Utils.log("Henter nyt unikt id og indlæser data");
                try {
                    DataAccess d = new DataAccess();
                    if (d.getSavedUniqueId().equals(""))
                        d.updateSavedUniqueId(d.getSavedUniqueId());

                    SharedPreferences customerInfoPrefs = getSharedPreferences(SHARED_PREFS_CUSTOMER_INFO, MODE_PRIVATE);
                    // A changed control version drops the cached customer prefs, so the three
                    // contains checks below fail and the bundled assets are loaded and saved
                    // again.
                    if (CURRENT_UNIQUE_ID_VERSION_CONTROL != d.getUniqueIDControlVersion()) {
                        clearBorgerCustomerPrefs(customerInfoPrefs);
                        String newUniqueId = d.getSavedUniqueId();
                        d.updateSavedUniqueId(newUniqueId);
                        d.setUniqueIDControlVersion(CURRENT_UNIQUE_ID_VERSION_CONTROL);
                    }
                    String customerInfo = null, customerFeaturesStd = null, customerFeaturesAdm = null;
                    // The prefs copy wins only if all three keys exist, none is empty, and the
                    // bundled customer_info.json does not have a higher Version.
                    if (customerInfoPrefs.contains(CUSTOMER_INFO_KEY) && customerInfoPrefs.contains(CUSTOMER_INFO_ADM_KEY) && customerInfoPrefs.contains(CUSTOMER_INFO_STD_KEY)) {
                        customerInfo = customerInfoPrefs.getString(CUSTOMER_INFO_KEY, "");
                        customerFeaturesStd = customerInfoPrefs.getString(CUSTOMER_INFO_STD_KEY, "");
                        customerFeaturesAdm = customerInfoPrefs.getString(CUSTOMER_INFO_ADM_KEY, "");
                        // A key that exists but holds empty text counts as missing, so all three
                        // values are reloaded from assets together.
                        if (TextUtils.isEmpty(customerInfo) || TextUtils.isEmpty(customerFeaturesAdm) || TextUtils.isEmpty(customerFeaturesStd)) {
                            customerInfo = readFile("customer_info.json");
                            customerFeaturesStd = readFile("features_std.json");
                            customerFeaturesAdm = readFile("features_adm.json");
                            saveBorgerCustomerInfoToPrefs(customerInfo, customerFeaturesStd, customerFeaturesAdm, customerInfoPrefs);
                        } else {
                            String customerInfoFromRes = readFile("customer_info.json");
                            CustomerInfo custFromRes = ObjectParser.parseCustomerInfo(customerInfoFromRes);
                            CustomerInfo customerInfoFromPrefs = ObjectParser.parseCustomerInfo(customerInfo);
                            // For example, prefs Version 3 and asset Version 4 replace all three
                            // cached values with the assets. Prefs Version 5, for instance saved
                            // from the server by checkVersion, against asset Version 4 keeps the
                            // prefs.
                            if (custFromRes.Version > customerInfoFromPrefs.Version) {
                                customerInfo = customerInfoFromRes;
                                customerFeaturesStd = readFile("features_std.json");
                                customerFeaturesAdm = readFile("features_adm.json");
                                saveBorgerCustomerInfoToPrefs(customerInfo, customerFeaturesStd, customerFeaturesAdm, customerInfoPrefs);
                            }
                        }
                    } else {
                        customerInfo = readFile("customer_info.json");
                        customerFeaturesStd = readFile("features_std.json");
                        customerFeaturesAdm = readFile("features_adm.json");
                        saveBorgerCustomerInfoToPrefs(customerInfo, customerFeaturesStd, customerFeaturesAdm, customerInfoPrefs);
                    }

                    // Whichever source was chosen, the customer JSON is parsed and written to
                    // local storage. Features, attributes and entered attribute values are then
                    // wiped so the two lists below replace them completely.
                    CustomerInfo customerInfoObj = ObjectParser.parseCustomerInfo(customerInfo);
                    d.updateCustomerInfo(customerInfoObj.Link, customerInfoObj.DataDictionaryStd, customerInfoObj.DataDictionaryAdm, customerInfoObj.Version);
                    d.deleteFeatures();
                    d.deleteAttributes();
                    d.deleteAttributeValues();
                    int dataDictionaryStd = customerInfoObj.DataDictionaryStd;
                    int dataDictionaryAdm = customerInfoObj.DataDictionaryAdm;
                    // Both dictionaries are loaded, the standard one and the code-protected one,
                    // so switching profile later needs no reload.
                    updateContent(dataDictionaryStd, ObjectParser.parseFeatures(dataDictionaryStd, customerFeaturesStd));
                    updateContent(dataDictionaryAdm, ObjectParser.parseFeatures(dataDictionaryAdm, customerFeaturesAdm));
                    //Start as BorgerTip, or as MedarbejderTip when the saved profile has a Code
                    UserInfo user = d.getUser();
                    // Starts as BorgerTip, or as MedarbejderTip when the saved profile has a
                    // non-empty Code. This is the same rule updateProfile and checkVersion apply.
                    d.setSelectedDataDictionary(user != null && !TextUtils.isEmpty(user.Code) ? dataDictionaryAdm : dataDictionaryStd);

                    // Starts the server check on another thread. It may overwrite what was just
                    // loaded if the server version is newer.
                    checkVersion();

                    // Set right after checkVersion is started, not after it finishes.
                    GlobalState.Upgraded = true;
                } catch (Exception ex) {
                    Utils.log(ex.toString());
                    Intent failed = new Intent("dk.evbefen.borgertip.INITIALIZE_FAILED");
                    BorgertipService.this.sendBroadcast(failed);
                }
            }
        }.

                start();
    }

    /**
     * All three values go into one editor. apply() updates the in-memory prefs at once and writes
     * to disk in the background.
     */
    private void saveBorgerCustomerInfoToPrefs(String customerInfo, String customerFeaturesStd, String customerFeaturesAdm, SharedPreferences customerInfoPrefs) {
        customerInfoPrefs.edit().putString(CUSTOMER_INFO_KEY, customerInfo).
                putString(CUSTOMER_INFO_STD_KEY, customerFeaturesStd).
                putString(CUSTOMER_INFO_ADM_KEY, customerFeaturesAdm).apply();
    }

    /**
     * Removes only the three customer keys. Other entries in the same prefs file stay.
     */
    private void clearBorgerCustomerPrefs(SharedPreferences customerInfoPrefs) {
        customerInfoPrefs.edit().
                remove(CUSTOMER_INFO_KEY).
                remove(CUSTOMER_INFO_ADM_KEY).
                remove(CUSTOMER_INFO_STD_KEY).apply();
    }

    /**
     * Writes the feature list for one dictionary, then each feature's attributes under the same
     * dictionary id. Exceptions go to the caller's catch and end in its FAILED broadcast.
     */
    private void updateContent(int dataDictionaryId, ArrayList<FeatureInfo> features) throws Exception {
        DataAccess d = new DataAccess();
        d.updateFeatures(dataDictionaryId, features);
        for (FeatureInfo featureinfo : features) {
            d.updateAttributes(dataDictionaryId, featureinfo.Attributes);
        }
    }

    /**
     * Fetches the app config, stores it, and registers the device token every time. It reloads
     * customer info and features only when the server version is higher than the local one.
     */
    private void checkVersion() {
        new Thread() {
            @Override
            public void run() {
                try {
                    WebAccess service = new WebAccess();
                    DataAccess d = new DataAccess();
                    String unique_id = d.getSavedUniqueId();
                    if (TextUtils.isEmpty(unique_id)) {
                        d.updateSavedUniqueId(unique_id);
                    }
                    CustomerInfo cInfo = d.getCustomerInfo();
                    int currentServerVersion = 0;
                    BorgertipEndpoint borgertipEndpoint = new RetrofitManager().getBorgertipEndpoint();
                    AppConfig appConfig = null;
                    try {
                        // blockingFirst waits on this worker thread for the Retrofit call. Any
                        // error or a null config sends CHECK_VERSION_FAILED and returns before
                        // anything is stored.
                        appConfig = borgertipEndpoint.getAppConfig(new AppConfigRequest(unique_id)).blockingFirst();
                    } catch (Exception e) {
                        CrashlyticsHelper.logE(e);
                        Intent failed = new Intent("dk.evbefen.borgertip.CHECK_VERSION_FAILED");
                        BorgertipService.this.sendBroadcast(failed);
                        return;
                    }
                    if (appConfig == null) {
                        Intent failed = new Intent("dk.evbefen.borgertip.CHECK_VERSION_FAILED");
                        BorgertipService.this.sendBroadcast(failed);
                        return;
                    }
                    currentServerVersion = appConfig.getGetAppConfigResult().getCustomer().getVersionNumber();
                    d.storeAppConfig(appConfig);
                    Utils.log("lokal " + cInfo.Version + " remote " + currentServerVersion);

                    //Register the device token on every version check
                    GCMBorgertip gcm = new GCMBorgertip();
                    String token = gcm.getDeviceToken(BorgertipService.this.getApplicationContext());
                    Utils.log("device_token " + token);

                    service.registerDeviceToken(new RegisterDeviceTokenRequest(unique_id, token, DEVICE_OS, Integer.toString(Build.VERSION.SDK_INT), "2.14.0(2140003)", Build.MODEL));
                    // For example, local Version 3 against server Version 5 triggers the reload.
                    // Equal versions, or a higher local one, only send CHECK_VERSION_OK.
                    if (cInfo.Version < currentServerVersion) {
                        Customer customer = appConfig.getGetAppConfigResult().getCustomer();
                        String customerJsonStr = new Gson().toJson(new CustomerInfo(customer));
                        int dataDictionaryIdStd = 0;
                        int dataDictionaryIdAdm = 0;
                        // A dictionary that requires a code becomes the Adm id and any other
                        // becomes the Std id. If there are several of one kind the last one wins,
                        // and if there are none that id stays 0.
                        for (DataDictionariesItem dataDictionariesItem : customer.getDataDictionaries()) {
                            if (dataDictionariesItem.requiresCode()) {
                                dataDictionaryIdAdm = dataDictionariesItem.getDataDictionaryId();
                            } else {
                                dataDictionaryIdStd = dataDictionariesItem.getDataDictionaryId();
                            }
                        }
                        // The customer info is written locally before the two feature lists are
                        // fetched.
                        d.updateCustomerInfo(customer.getCustomerLink(), dataDictionaryIdStd, dataDictionaryIdAdm, customer.getVersionNumber());
                        FeatureInfoPacked customerFeaturesResponseStd = service.getFeatures(unique_id, dataDictionaryIdStd);
                        FeatureInfoPacked customerFeaturesResponseAdm = service.getFeatures(unique_id, dataDictionaryIdAdm);

                        final ArrayList<FeatureInfo> featuresFromServerStd = customerFeaturesResponseStd.featureInfos;
                        final ArrayList<FeatureInfo> featuresFromServerAdm = customerFeaturesResponseAdm.featureInfos;
                        // The server JSON replaces the cached prefs, so a later initialize keeps
                        // it unless a bundled asset has a higher Version.
                        saveBorgerCustomerInfoToPrefs(customerJsonStr, customerFeaturesResponseStd.outputJson, customerFeaturesResponseAdm.outputJson, getSharedPreferences(SHARED_PREFS_CUSTOMER_INFO, MODE_PRIVATE));

                        // Unlike initialize, this path clears features and attributes but leaves
                        // entered attribute values in place.
                        d.deleteFeatures();
                        d.deleteAttributes();
                        updateContent(dataDictionaryIdStd, featuresFromServerStd);
                        updateContent(dataDictionaryIdAdm, featuresFromServerAdm);

                        // Selects the Adm dictionary for a saved user with a non-empty Code,
                        // otherwise Std, including when there is no user.
                        UserInfo user = d.getUser();
                        if (user != null) {
                            if (user.Code.equals(""))
                                d.setSelectedDataDictionary(dataDictionaryIdStd);
                            else
                                d.setSelectedDataDictionary(dataDictionaryIdAdm);
                        } else {
                            d.setSelectedDataDictionary(dataDictionaryIdStd);
                        }
                        Intent success = new Intent("dk.evbefen.borgertip.CHECK_VERSION_OK");
                        BorgertipService.this.sendBroadcast(success);
                    } else {
                        Intent success = new Intent("dk.evbefen.borgertip.CHECK_VERSION_OK");
                        BorgertipService.this.sendBroadcast(success);
                    }
                } catch (Exception ex) {
                    // Any exception after the config was fetched also ends here, and local data
                    // written before the failing step stays written.
                    Intent failed = new Intent("dk.evbefen.borgertip.CHECK_VERSION_FAILED");
                    BorgertipService.this.sendBroadcast(failed);
                }
            }
        }.

                start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.log("Service started");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.log("Service stopped");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is used only through start commands with a
        // category.
        return null;
    }


}
