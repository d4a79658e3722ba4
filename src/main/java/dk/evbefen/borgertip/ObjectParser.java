package dk.evbefen.borgertip;

import dk.evbefen.borgertip.object.AttributeInfo;
import dk.evbefen.borgertip.object.CustomerInfo;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.borgertip.object.TipInfo;
import dk.evbefen.borgertip.object.TipLogInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the JSON texts of the services, of the bundled assets and of the saved copies into the
 * app's objects. Texts that are stored in NOT NULL columns come out as "" rather than null.
 */
public class ObjectParser {

    private static final String REQUIRED = "required";
    private static final String NOT_REQUIRED = "normal";
    private static final String DEFAULT_TYPE = "text";
    private static final String EMPTY_ARRAY = "[]";

    /**
     * Reads the flat customer info: assets/customer_info.json or the Gson text of CustomerInfo.
     *
     * @param json {"Link","DataDictionaryStd","DataDictionaryAdm","Version"}
     */
    public static CustomerInfo parseCustomerInfo(String json) throws JSONException {
        JSONObject object = new JSONObject(json);

        CustomerInfo info = new CustomerInfo();
        info.Link = getText(object, "Link", "");
        info.DataDictionaryStd = object.getInt("DataDictionaryStd");
        info.DataDictionaryAdm = object.getInt("DataDictionaryAdm");
        info.Version = object.optInt("Version", 0);
        return info;
    }

    /**
     * Reads a GetFeatures reply ({"GetFeaturesResult":{"StatusKode","Features":[...]}}), which is
     * also the shape of assets/features_std.json and features_adm.json.
     *
     * @param dataDictionaryId the data dictionary the features belong to
     */
    public static ArrayList<FeatureInfo> parseFeatures(int dataDictionaryId, String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject result = root.has("GetFeaturesResult") ? root.getJSONObject("GetFeaturesResult") : root;
        JSONArray features = result.getJSONArray("Features");

        ArrayList<FeatureInfo> list = new ArrayList<>();
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);

            FeatureInfo info = new FeatureInfo();
            info.FeatureId = feature.getInt("ID");
            info.Name = getText(feature, "Name", "");
            info.DataDictionaryId = dataDictionaryId;

            JSONArray attributes = feature.optJSONArray("Attributes");
            if (attributes != null) {
                for (int j = 0; j < attributes.length(); j++) {
                    info.Attributes.add(parseFeatureAttribute(attributes.getJSONObject(j), info.FeatureId));
                }
            }
            list.add(info);
        }
        return list;
    }

    private static AttributeInfo parseFeatureAttribute(JSONObject attribute, int featureId) throws JSONException {
        AttributeInfo info = new AttributeInfo();
        info.AttributeId = attribute.getInt("AttributeId");
        info.FeatureId = featureId;
        info.Name = getText(attribute, "Name", "");
        info.AttributeNameMapped = getText(attribute, "AttributeNameMapped", "");
        info.Type = getText(attribute, "Type", DEFAULT_TYPE);
        info.Default = getText(attribute, "Default", getText(attribute, "Value", ""));
        // the attribute table keeps the default value in its val column
        info.Value = info.Default;
        info.ListValues = getArrayText(attribute, "ListValues");

        Object required = attribute.opt("Required");
        if (required instanceof Boolean) {
            info.Required = (Boolean) required ? REQUIRED : NOT_REQUIRED;
        } else {
            info.Required = getText(attribute, "Required", NOT_REQUIRED);
        }
        return info;
    }

    /**
     * Reads the tips of a GetTips reply.
     *
     * @param getTipsResult the object under "GetTipsResult", holding the list "Tips"
     */
    public static ArrayList<TipInfo> parseTips(JSONObject getTipsResult) throws JSONException {
        ArrayList<TipInfo> list = new ArrayList<>();
        JSONArray tips = getTipsResult.optJSONArray("Tips");
        if (tips == null) {
            return list;
        }

        for (int i = 0; i < tips.length(); i++) {
            JSONObject tip = tips.getJSONObject(i);

            TipInfo info = new TipInfo();
            info.TipId = tip.getInt("TipId");
            info.CustomerId = tip.optInt("CustomerId", 0);
            info.Status = getText(tip, "Status", "");
            info.FeatureId = tip.optInt("FeatureId", 0);
            info.Feature = getText(tip, "Feature", "");
            info.Address = getText(tip, "Address", "");
            info.DataDictionaryId = tip.optInt("DataDictionaryId", 0);
            info.X = tip.optDouble("X", 0);
            info.Y = tip.optDouble("Y", 0);
            info.Accuracy = getText(tip, "Accuracy", "");
            info.Timestamp = getText(tip, "Timestamp", "");
            info.Attributes = getArrayText(tip, "Attributes");
            info.TipLog = getArrayText(tip, "TipLog");
            info.RegistrationSource = getText(tip, "RegistrationSource", "");
            list.add(info);
        }
        return list;
    }

    /**
     * Reads a tip's attributes (TipInfo.Attributes).
     *
     * @param json a JSON array of {"Name","AttributeNameMapped","Value",...}
     */
    public static ArrayList<AttributeInfo> parseAttributes(String json) throws JSONException {
        ArrayList<AttributeInfo> list = new ArrayList<>();
        if (isBlank(json)) {
            return list;
        }

        JSONArray attributes = new JSONArray(json);
        for (int i = 0; i < attributes.length(); i++) {
            JSONObject attribute = attributes.getJSONObject(i);

            AttributeInfo info = new AttributeInfo();
            info.AttributeId = attribute.optInt("AttributeId", 0);
            info.FeatureId = attribute.optInt("FeatureId", 0);
            info.Name = getText(attribute, "Name", "");
            info.AttributeNameMapped = getText(attribute, "AttributeNameMapped", "");
            info.Type = getText(attribute, "Type", "");
            info.Value = getText(attribute, "Value", "");
            info.Default = getText(attribute, "Default", "");
            info.Required = getText(attribute, "Required", NOT_REQUIRED);
            info.ListValues = getArrayText(attribute, "ListValues");
            list.add(info);
        }
        return list;
    }

    /**
     * Reads a tip's messages (TipInfo.TipLog).
     *
     * @param json a JSON array of {"Id","Log","TipId","Timestamp"}
     */
    public static ArrayList<TipLogInfo> parseTipLog(String json) throws JSONException {
        ArrayList<TipLogInfo> list = new ArrayList<>();
        if (isBlank(json)) {
            return list;
        }

        JSONArray log = new JSONArray(json);
        for (int i = 0; i < log.length(); i++) {
            JSONObject entry = log.getJSONObject(i);

            TipLogInfo info = new TipLogInfo();
            info.Id = entry.optInt("Id", 0);
            info.Log = getText(entry, "Log", "");
            info.TipId = entry.optInt("TipId", 0);
            info.Timestamp = getText(entry, "Timestamp", "");
            list.add(info);
        }
        return list;
    }

    /**
     * @return the value as text, or fallback when the key is missing or null
     */
    private static String getText(JSONObject object, String key, String fallback) {
        if (object.isNull(key)) {
            return fallback;
        }
        return object.opt(key).toString();
    }

    /**
     * A JSON array that the services send either as an array or as the text of one.
     *
     * @return the array's JSON text, "[]" when the key is missing, null or empty
     */
    private static String getArrayText(JSONObject object, String key) {
        if (object.isNull(key)) {
            return EMPTY_ARRAY;
        }
        String text = object.opt(key).toString().trim();
        return text.isEmpty() ? EMPTY_ARRAY : text;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
