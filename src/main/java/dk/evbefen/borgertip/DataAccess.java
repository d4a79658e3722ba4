/*
 * Keeps the app's local data in the SQLite file borgertip.db and in the BORGERTIP shared
 * preferences. Most public database methods take GlobalState.Lock, open their own connection, run
 * their statements and close it again, so no connection outlives a call. Registrations are created
 * by addRegistration, given field values by addRegistrationValue, and later stamped with an upload
 * state and tip id. Reading a registration also pulls its values from registration_value through
 * fillRegistrationObject. The constructor only creates missing tables, so older tables lacking
 * newer columns are rebuilt or altered later, when a query or insert on them fails.
 */
package dk.evbefen.borgertip;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import dk.evbefen.borgertip.object.AppConfig;
import dk.evbefen.borgertip.object.AttributeInfo;
import dk.evbefen.borgertip.object.CustomerInfo;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.borgertip.object.Registration;
import dk.evbefen.borgertip.object.RegistrationValue;
import dk.evbefen.borgertip.object.TipInfo;
import dk.evbefen.borgertip.object.UserInfo;

import java.util.ArrayList;

/**
 * Here is all Database access code
 */
public class DataAccess {

    /**
     * File name of the SQLite database; every method reopens it through GlobalState's
     * openOrCreateDatabase instead of keeping a connection.
     */
    private String m_Database;
    /**
     * Private preferences store named DEFAULT_PREF_NAME; every getter reads from it directly.
     */
    private SharedPreferences m_Pref;
    public static final String DEFAULT_PREF_NAME = "BORGERTIP";
    /**
     * Preference key for the map toggle; getIsMapEnabled falls back to true when it is absent.
     */
    public static final String KEY_IS_MAP_ENABLED = "IS_MAP_ENABLED";
    /**
     * One editor, created in the constructor and reused by most setters; each commit or apply
     * through it writes every change pending on it, including ones put by other setters.
     */
    private SharedPreferences.Editor m_Editor;
    /**
     * Preference key holding the AppConfig as a Gson JSON string.
     */
    public static final String KEY_APP_CONFIG = "app_config";
    /**
     * Preference key for an int that getUniqueIDControlVersion reads with a default of 0.
     */
    public static final String KEY_UNIQUE_ID_VERSION_CONTROL = "UNIQUE_ID_VERSION_CONTROL";


    /**
     * Creates tables as needed
     */
    public DataAccess() {

        // Holding the shared lock keeps table creation from interleaving with another thread's
        // reads or writes through this class.
        synchronized (GlobalState.Lock) {

            m_Database = "borgertip.db";
            // GlobalState.getInstance() serves as the Context for both the preferences and the
            // database file.
            m_Pref = GlobalState.getInstance().getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
            m_Editor = m_Pref.edit();
            String sql;

            // OPEN_READWRITE with a null cursor factory; the file is created on first use.
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);

            // "create table if not exists" never alters an existing table, so a table made under
            // an older schema keeps its old columns until upgradeTableRegistration,
            // upgradeTableUser or the attribute alter statements change it.
            sql = "create table if not exists customer_info (image text not null, image_small text not null, link text not null, data_dictionary_std int not null, data_dictionary_adm int not null, version int not null);";
            db.execSQL(sql);
            sql = "create table if not exists feature (dd int not null, fid int not null, name text not null);";
            db.execSQL(sql);
            sql = "create table if not exists attribute (aid int not null, fid int not null, name text not null, name_mapped text not null, type text not null, val text not null, list_values text not null, required text not null);";
            db.execSQL(sql);
            sql = "create table if not exists attribute_value (aid int not null, mapped text not null, type text not null, val text not null);";
            db.execSQL(sql);

            // Only the row with uid 0 is ever written by this class; getUser and addUser both
            // filter on uid=0.
            sql = "create table if not exists user (uid int not null, firstname text not null, lastname text not null, vejnavn text not null, husnr text not null, postnr text not null, by text not null, cpr text not null, phone text not null, email text not null, code text not null);";
            db.execSQL(sql);
            sql = "create table if not exists tip (tid int not null, tip_timestamp text not null, feature text not null, address text not null, status text not null, attributes text not null, tiplog text not null);";
            db.execSQL(sql);
            sql = "create table if not exists picture (tid int not null, attr_name_mapped text not null, path text not null);";
            db.execSQL(sql);

            // r_id is the only declared key in the schema; the other tables have none, so
            // duplicate rows are possible wherever an insert is not preceded by a lookup.
            sql = "create table if not exists registration (r_id integer primary key autoincrement, unique_id varchar(60) not null, accuracy varchar(60) not null, customer_id int not null, data_dictionary_id int not null, feature_id int not null, reg_source varchar(30) not null, longitude double not null, latitude double not null, upload int not null, adaptation varchar(10) not null, tip_id int not null, tip_date varchar(20) not null, tip_time varchar(20) not null);";
            db.execSQL(sql);
            // Rows belong to a registration only through r_id; there is no foreign key, so
            // deleting a registration does not remove them by itself.
            sql = "create table if not exists registration_value (r_id int not null, aid int not null, mapped text not null, type text not null, val text not null, upload int not null);";
            db.execSQL(sql);

            // Closed at once; every later method opens its own connection.
            db.close();
        }
    }


    /**
     * Updates a registration with tip_id, and sets upload to 1 on success or -1 otherwise
     *
     * @param rid
     * @param tipId
     * @param success
     */
    public void updateRegistrationUpload(int rid, int tipId, boolean success) {

        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);

            ContentValues cv = new ContentValues();
            // Upload states used in this class: 0 pending (set by addRegistration and
            // updateRegistrationUploadAsDefault), 1 success, -1 failure.
            cv.put("upload", success ? 1 : -1);
            cv.put("tip_id", tipId);
            // An rid with no row updates zero rows and raises no error.
            db.update("registration", cv, "r_id=" + rid, null);
            db.close();
        }
    }

    /**
     * Puts the registration back into upload state 0, the state addRegistration starts with, while
     * still recording the given tip id; it pairs with updateRegistrationUpload, which sets 1 or -1
     * instead.
     */
    public void updateRegistrationUploadAsDefault(int rid, int tipId) {

        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);

            ContentValues cv = new ContentValues();
            cv.put("upload", 0);
            cv.put("tip_id", tipId);
            db.update("registration", cv, "r_id=" + rid, null);
            db.close();
        }
    }

    /**
     * Updates a registration_value upload to 1
     *
     * @param rid
     * @param aid
     */
    public void updateRegistrationValueUpload(int rid, int aid) {

        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);

            ContentValues cv = new ContentValues();
            cv.put("upload", 1);
            // Both r_id and aid must match, so only that attribute's rows are marked and the
            // registration's other values keep upload 0.
            db.update("registration_value", cv, "r_id=" + rid + " and aid = " + aid, null);
            db.close();
        }
    }

    /**
     * Deletes a registration and its associated registration values
     *
     * @param rId
     */
    public void deleteRegistration(int rId) {

        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);

            db.delete("registration", "r_id=" + rId, null);
            // registration_value has no foreign key to registration, so its rows are removed
            // explicitly; without this they would stay behind with no parent row.
            db.delete("registration_value", "r_id=" + rId, null);
            db.close();
        }
    }

    /**
     * @return all registrations
     */
    public ArrayList<Registration> getRegistrations() {

        synchronized (GlobalState.Lock) {
            ArrayList<Registration> registrations = new ArrayList<Registration>();
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            Cursor c1;

            try {
                // Naming adaptation in the column list makes the query throw on a table created
                // before that column existed, which sends control to the catch block.
                c1 = db.query("registration", new String[]{"r_id", "unique_id", "accuracy", "customer_id", "data_dictionary_id", "feature_id", "reg_source", "longitude", "latitude", "upload", "adaptation", "tip_id", "tip_date", "tip_time"}, null, null, null, null, null);
                for (boolean next = c1.moveToFirst(); next; next = c1.moveToNext()) {
                    // fillRegistrationObject calls getRegistrationValues, which synchronizes on
                    // the same GlobalState.Lock; Java monitors are reentrant, so the nested lock
                    // does not block this thread.
                    Registration registration = fillRegistrationObject(c1);
                    registrations.add(registration);
                }
                c1.close();
            } catch (Exception e) {
                // Rebuilds the table with the adaptation column and repeats the same read; if the
                // retry fails as well, the exception propagates to the caller.
                upgradeTableRegistration(db);
                c1 = db.query("registration", new String[]{"r_id", "unique_id", "accuracy", "customer_id", "data_dictionary_id", "feature_id", "reg_source", "longitude", "latitude", "upload", "adaptation", "tip_id", "tip_date", "tip_time"}, null, null, null, null, null);
                for (boolean next = c1.moveToFirst(); next; next = c1.moveToNext()) {
                    Registration registration = fillRegistrationObject(c1);
                    registrations.add(registration);
                }
                c1.close();
            }

            db.close();
            return registrations;
        }
    }


    //Recreates the registration table with the adaptation column and copies the old rows into it
    private void upgradeTableRegistration(SQLiteDatabase db) {
        // Selects the old column set, with is_le34 at index 10 where adaptation now sits; index 10
        // is never read during the copy.
        Cursor cursor = db.query("registration", new String[]{"r_id", "unique_id", "accuracy", "customer_id", "data_dictionary_id", "feature_id", "reg_source", "longitude", "latitude", "upload", "is_le34", "tip_id", "tip_date", "tip_time"}, null, null, null, null, null);
        // moveToFirst makes the cursor run its query against the old table before the drop below,
        // and reports whether there is any row to copy.
        boolean next = cursor.moveToFirst();
        db.execSQL("drop table registration;");
        db.execSQL("create table if not exists registration (r_id integer primary key autoincrement, unique_id varchar(60) not null, accuracy varchar(60) not null, customer_id int not null, data_dictionary_id int not null, feature_id int not null, reg_source varchar(30) not null, longitude double not null, latitude double not null, upload int not null, adaptation varchar(10) not null, tip_id int not null, tip_date varchar(20) not null, tip_time varchar(20) not null);");
        // Continues from the row already positioned by the moveToFirst call above, so the first
        // row is not skipped.
        for (; next; next = cursor.moveToNext()) {
            ContentValues cv = new ContentValues();
            // Copying r_id explicitly keeps each registration's id, so registration_value rows
            // keyed by r_id still point at the same registration.
            cv.put("r_id", cursor.getInt(0));
            cv.put("unique_id", cursor.getString(1));
            cv.put("accuracy", cursor.getString(2));
            cv.put("customer_id", cursor.getInt(3));
            cv.put("data_dictionary_id", cursor.getInt(4));
            cv.put("feature_id", cursor.getInt(5));
            cv.put("reg_source", cursor.getString(6));
            cv.put("longitude", cursor.getDouble(7));
            cv.put("latitude", cursor.getDouble(8));
            cv.put("upload", cursor.getInt(9));
            // Every migrated row gets the app_dir string resource as its adaptation, whatever the
            // old row held.
            cv.put("adaptation", GlobalState.getInstance().getResources().getString(R.string.app_dir));
            cv.put("tip_id", cursor.getInt(11));
            cv.put("tip_date", cursor.getString(12));
            cv.put("tip_time", cursor.getString(13));
            // Inserts run outside any transaction, so each copied row is committed on its own.
            db.insert("registration", null, cv);
        }
        cursor.close();
    }

    /**
     * Simply gets a single Registration object by r_id
     *
     * @param rId
     * @return the registration, or null if not found
     */
    public Registration getRegistration(int rId) {

        Registration registration = null;
        SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
        // r_id is the primary key, so at most one row can match.
        Cursor c1 = db.query("registration", new String[]{"r_id", "unique_id", "accuracy", "customer_id", "data_dictionary_id", "feature_id", "reg_source", "longitude", "latitude", "upload", "adaptation", "tip_id", "tip_date", "tip_time"}, "r_id=" + rId, null, null, null, null);

        try {
            // A fresh cursor sits before the first row, so moveToNext lands on the first match;
            // with no match, registration stays null.
            if (c1.moveToNext()) {
                registration = fillRegistrationObject(c1);
            }
        } finally {
            // The finally block closes the cursor and the connection even when
            // fillRegistrationObject throws.
            c1.close();
            db.close();
        }

        return registration;
    }

    /**
     * Helper function to fill a Registration object
     *
     * @param c1
     * @return
     */
    private Registration fillRegistrationObject(Cursor c1) {

        Registration registration = new Registration();
        // Columns are read by position, so this index order must match the column arrays in
        // getRegistrations and getRegistration.
        registration.RId = c1.getInt(0);
        registration.UniqueId = c1.getString(1);
        registration.Accuracy = c1.getString(2);
        registration.CustomerId = c1.getInt(3);
        registration.DataDictionaryId = c1.getInt(4);
        registration.FeatureId = c1.getInt(5);
        registration.RegSource = c1.getString(6);
        registration.Longitude = c1.getDouble(7);
        registration.Latitude = c1.getDouble(8);
        registration.Upload = c1.getInt(9);
        // Index 10 (adaptation) is skipped, so the returned Registration carries no adaptation
        // value; reading resumes at 11.
        registration.TipId = c1.getInt(11);
        registration.TipDate = c1.getString(12);
        registration.TipTime = c1.getString(13);

        // One extra query per registration: listing N registrations through getRegistrations runs
        // N+1 queries.
        registration.Attributes = getRegistrationValues(registration.RId);
        return registration;
    }


    /**
     * @param rId
     * @return a RegistrationValue array for a given rId
     */
    public ArrayList<RegistrationValue> getRegistrationValues(int rId) {

        synchronized (GlobalState.Lock) {

            ArrayList<RegistrationValue> values = new ArrayList<>();
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // No ordering is requested; an rId with no values yields an empty list, never null.
            Cursor c1 = db.query("registration_value", new String[]{"aid", "mapped", "type", "val", "upload"}, "r_id=" + rId, null, null, null, null);
            for (boolean next = c1.moveToFirst(); next; next = c1.moveToNext()) {
                RegistrationValue value = new RegistrationValue();

                value.AttributeId = c1.getInt(0);
                value.AttributeNameMapped = c1.getString(1);
                value.Type = c1.getString(2);
                value.Value = c1.getString(3);
                value.Upload = c1.getInt(4);

                values.add(value);
            }
            c1.close();
            db.close();
            return values;
        }
    }


    /**
     * Adds a new registration
     *
     * @param uniqueId      datacollectors unique id
     * @param accuracy      accuracy
     * @param customerId    customerId
     * @param dataId        data dictionary id
     * @param featureId     feature id
     * @param regSource registration source
     * @param longitude     longitude
     * @param latitude      latitude
     * @param adaptation    adaptation
     * @return the r_id of the new registration
     */
    public int addRegistration(String uniqueId, String accuracy, int customerId, int dataId, int featureId, String regSource, double longitude, double latitude, String adaptation) {

        synchronized (GlobalState.Lock) {
            long rid;

            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            ContentValues cv = new ContentValues();
            cv.put("unique_id", uniqueId);
            // A null accuracy is stored as "" because the column is not null; the other strings
            // are put exactly as passed.
            cv.put("accuracy", (accuracy == null ? "" : accuracy));
            cv.put("customer_id", customerId);
            cv.put("data_dictionary_id", dataId);
            cv.put("feature_id", featureId);
            cv.put("reg_source", regSource);
            cv.put("longitude", longitude);
            cv.put("latitude", latitude);
            // New registrations start pending with tip_id -1 until updateRegistrationUpload or
            // updateRegistrationUploadAsDefault records a real tip id.
            cv.put("upload", 0);
            cv.put("adaptation", adaptation);
            cv.put("tip_id", -1);
            // tip_date takes the first ten characters of Utils.getCurrentTime and tip_time
            // everything from index 11, so the character at index 10 goes into neither; the result
            // must be at least eleven characters long or substring throws.
            cv.put("tip_date", Utils.getCurrentTime().substring(0, 10));
            cv.put("tip_time", Utils.getCurrentTime().substring(11));

            try {
                // insertOrThrow throws where insert would only return -1, which is what lets a
                // table without the adaptation column be detected and upgraded here.
                rid = db.insertOrThrow("registration", null, cv);
            } catch (Exception e) {
                upgradeTableRegistration(db);
                // The retry uses plain insert, so a second failure gives -1 instead of an
                // exception.
                rid = db.insert("registration", null, cv);
            }

            // The long row id is narrowed to int; a failed insert's -1 stays -1, so callers
            // receive -1 as the failure marker.
            int registrationId = (int) rid;
            Utils.log("Registration insert " + registrationId);
            db.close();
            return registrationId;
        }
    }


    /**
     * Adds a field value to a registration
     *
     * @param rId       registration RId
     * @param aid       attribute id
     * @param mapped    mapped attribute name
     * @param type      attribute type
     * @param value     -- field value
     */
    public void addRegistrationValue(int rId, int aid, String mapped, String type, String value) {

        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            ContentValues cv = new ContentValues();
            cv.put("r_id", rId);
            cv.put("aid", aid);
            cv.put("mapped", mapped);
            cv.put("type", type);
            cv.put("val", value);
            cv.put("upload", 0);
            // No lookup precedes the insert, so adding the same rId and aid twice stores two rows
            // and getRegistrationValues returns both.
            db.insert("registration_value", null, cv);
            db.close();
        }
    }


    /**
     * Clears all tables and sets the selected data dictionary to -1
     */
    public void clearAll() {

        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // Rows are deleted but table definitions remain, so no schema has to be recreated
            // afterwards.
            db.delete("customer_info", null, null);
            db.delete("feature", null, null);
            db.delete("attribute", null, null);
            db.delete("attribute_value", null, null);
            db.delete("user", null, null);
            db.delete("tip", null, null);
            db.delete("picture", null, null);
            db.delete("registration", null, null);
            db.delete("registration_value", null, null);
            db.close();
            // -1 is also the default getSelectedDataDictionary returns when nothing is stored;
            // other preferences such as FID, UNIQUE_ID and the app config are left untouched.
            setSelectedDataDictionary(-1);
        }
    }

    /**
     * Logs all rows of the picture table
     *
     * @return an empty string
     */
    public String dumpTable() {

        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            Cursor c1 = db.query("picture", new String[]{"tid", "attr_name_mapped", "path"}, null, null, null, null, null);

            for (boolean next = c1.moveToFirst(); next; next = c1.moveToNext()) {
                // getString on the int tid column returns its text form.
                Utils.log(c1.getString(0) + " " + c1.getString(1) + " " + c1.getString(2));
            }
            c1.close();
            db.close();
        }
        return "";
    }


    /**
     * Get picture for attribute
     *
     * @param tid
     * @param attrNameMapped
     * @return
     */
    public String getPicture(int tid, String attrNameMapped) {

        synchronized (GlobalState.Lock) {
            String path = "";
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // tid is written into the filter text while the name is bound as an argument to LIKE;
            // with no wildcards it matches the name ignoring ASCII case, any % or _ in it acts as
            // a wildcard, and String.valueOf turns a null name into the text "null".
            Cursor c1 = db.query("picture", new String[]{"path"}, "tid=" + tid + " and attr_name_mapped like ?", new String[]{String.valueOf(attrNameMapped)}, null, null, null);
            // Only the first matching row is used; path stays "" when nothing matches.
            if (c1.moveToFirst()) {
                path = c1.getString(0);
            }
            c1.close();
            db.close();
            return path;
        }
    }

    /**
     * Add picture for attribute
     *
     * @param tid
     * @param attrNameMapped
     */
    public void addPicture(int tid, String attrNameMapped, String path) {

        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            ContentValues cv = new ContentValues();
            cv.put("tid", tid);
            cv.put("attr_name_mapped", attrNameMapped);
            cv.put("path", path);
            Utils.log("INSERT picture [" + tid + "] [" + attrNameMapped + "] " + path);
            // No lookup precedes the insert, so repeated calls for the same tid and name add
            // further rows, and getPicture returns whichever the query yields first.
            db.insert("picture", null, cv);
            db.close();
        }
    }


    /**
     * Deletes a tip
     *
     * @param tid
     */
    public void deleteTip(int tid) {

        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // Removes every row with this tid, including duplicates left by repeated updateTips
            // calls; picture rows with the same tid are kept.
            db.delete("tip", "tid=" + tid, null);
            db.close();
        }
    }

    /**
     * Gets a single Tip by tid
     *
     * @param tid
     * @return
     */
    public TipInfo getTip(int tid) {

        synchronized (GlobalState.Lock) {
            TipInfo info = null;
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // If several rows share the tid, the descending order on tip_timestamp returns the one
            // with the greatest text; text comparison matches time order only when all timestamps
            // share one fixed-width format.
            Cursor c1 = db.query("tip", new String[]{"tid", "tip_timestamp", "feature", "address", "status", "attributes", "tiplog"}, "tid=" + tid, null, null, null, "tip_timestamp desc");

            if (c1.moveToFirst()) {
                info = new TipInfo();
                info.TipId = c1.getInt(0);
                info.Timestamp = c1.getString(1);
                info.Feature = c1.getString(2);
                info.Address = c1.getString(3);
                info.Status = c1.getString(4);
                info.Attributes = c1.getString(5);
                info.TipLog = c1.getString(6);
            }
            c1.close();
            db.close();

            return info;
        }
    }


    /**
     * @return all saved Tips
     */
    public ArrayList<TipInfo> getTips() {
        synchronized (GlobalState.Lock) {
            ArrayList<TipInfo> info = new ArrayList<TipInfo>();
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // Newest first under the same text ordering used by getTip; an empty table gives an
            // empty list.
            Cursor c1 = db.query("tip", new String[]{"tid", "tip_timestamp", "feature", "address", "status", "attributes", "tiplog"}, null, null, null, null, "tip_timestamp desc");

            for (boolean next = c1.moveToFirst(); next; next = c1.moveToNext()) {
                TipInfo tipInfo = new TipInfo();
                tipInfo.TipId = c1.getInt(0);
                tipInfo.Timestamp = c1.getString(1);
                tipInfo.Feature = c1.getString(2);
                tipInfo.Address = c1.getString(3);
                tipInfo.Status = c1.getString(4);
                tipInfo.Attributes = c1.getString(5);
                tipInfo.TipLog = c1.getString(6);

                info.add(tipInfo);
            }
            c1.close();
            db.close();

            return info;
        }
    }

    /**
     * Inserts the given tips
     *
     * @param tips
     */
    public void updateTips(ArrayList<TipInfo> tips) {
        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // Rows are appended, not merged: calling this twice with the same list stores every
            // tip twice unless deleteTips runs in between.
            db.beginTransaction();
            for (TipInfo tip : tips) {
                ContentValues cv = new ContentValues();
                cv.put("tid", tip.TipId);
                cv.put("tip_timestamp", tip.Timestamp);
                cv.put("feature", tip.Feature);
                cv.put("address", tip.Address);
                cv.put("status", tip.Status);
                cv.put("attributes", tip.Attributes);
                cv.put("tiplog", tip.TipLog);
                db.insert("tip", null, cv);
            }
            // setTransactionSuccessful before endTransaction is what makes all the inserts commit
            // together; ending without it would roll them back.
            db.setTransactionSuccessful();
            db.endTransaction();

            db.close();
        }
    }


    /**
     * @return a customers UserInfo object
     */
    public UserInfo getUser() {

        synchronized (GlobalState.Lock) {
            UserInfo user = null;
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            try {
                // Naming the address columns makes this query throw on an older user table that
                // lacks them, which leads to the catch block and upgradeTableUser.
                Cursor c1 = db.query("user", new String[]{"firstname", "lastname", "vejnavn", "husnr", "postnr", "by", "cpr", "phone", "email", "code"}, "uid=0", null, null, null, null);
                if (c1.moveToFirst()) {
                    user = new UserInfo();
                    user.FirstName = c1.getString(0);
                    user.LastName = c1.getString(1);
                    user.StreetName = c1.getString(2);
                    user.HouseNo = c1.getString(3);
                    user.Postcode = c1.getString(4);
                    user.City = c1.getString(5);
                    // Index 6 (cpr) is fetched but never assigned, so the phone is read from index
                    // 7.
                    user.Phone = c1.getString(7);
                    user.Email = c1.getString(8);
                    user.Code = c1.getString(9);
                }
                c1.close();
            } catch (Exception e) {
                // After the rebuild, a migrated user comes back with empty address fields.
                upgradeTableUser(db);
                Cursor c1 = db.query("user", new String[]{"firstname", "lastname", "vejnavn", "husnr", "postnr", "by", "cpr", "phone", "email", "code"}, "uid=0", null, null, null, null);
                if (c1.moveToFirst()) {
                    user = new UserInfo();
                    user.FirstName = c1.getString(0);
                    user.LastName = c1.getString(1);
                    user.StreetName = c1.getString(2);
                    user.HouseNo = c1.getString(3);
                    user.Postcode = c1.getString(4);
                    user.City = c1.getString(5);
                    user.Phone = c1.getString(7);
                    user.Email = c1.getString(8);
                    user.Code = c1.getString(9);
                }
                c1.close();
            }
            db.close();
            return user;
        }
    }

    /**
     * Add customers UserInfo object
     *
     * @param info
     */
    public void addUser(UserInfo info) {

        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            ContentValues cv = new ContentValues();
            boolean found;

            // The existence check decides between insert and update; the lock keeps other callers
            // of this class from inserting the uid 0 row in between.
            Cursor c1 = db.query("user", new String[]{"uid"}, "uid=0", null, null, null, null);
            found = c1.moveToFirst();
            c1.close();

            cv.put("firstname", info.FirstName);
            cv.put("lastname", info.LastName);
            // Address fields and code fall back to "" because their columns are not null; cpr is
            // always stored as "".
            cv.put("vejnavn", info.StreetName != null ?  info.StreetName : "");
            cv.put("husnr", info.HouseNo != null ? info.HouseNo : "");
            cv.put("postnr", info.Postcode != null ? info.Postcode : "");
            cv.put("cpr", "");
            cv.put("by", info.City != null ? info.City : "");
            cv.put("phone", info.Phone);
            cv.put("email", info.Email);
            cv.put("code", info.Code != null ? info.Code : "");

            try {
                if (!found) {
                    Utils.log("INSERT user");
                    // uid is only put for the insert; the update's uid=0 filter already fixes the
                    // row.
                    cv.put("uid", 0);
                    db.insert("user", null, cv);
                } else {
                    Utils.log("Update user");
                    db.update("user", cv, "uid=0", null);
                }
            } catch (Exception e) {
                // Reached when the statement throws on an older table; upgradeTableUser re-creates
                // the uid 0 row whenever one existed, so the found value taken before the rebuild
                // still picks the right branch.
                upgradeTableUser(db);
                if (!found) {
                    Utils.log("INSERT user");
                    cv.put("uid", 0);
                    db.insert("user", null, cv);
                } else {
                    Utils.log("Update user");
                    db.update("user", cv, "uid=0", null);
                }
            }

            db.close();
        }
    }


    /**
     * Recreates the user table with the address columns and keeps the existing user
     *
     * @param db
     */
    private void upgradeTableUser(SQLiteDatabase db) {

        //take old data
        Cursor c1 = db.query("user", new String[]{"firstname", "lastname", "phone", "email", "code"}, "uid=0", null, null, null, null);
        // The caller must hold GlobalState.Lock and pass an open connection, which this method
        // leaves open; moveToFirst runs the query before the drop, so the old row can still be
        // read afterwards.
        boolean found = c1.moveToFirst();

        db.execSQL("drop table user;");
        // The new table has every column that getUser and addUser name, so their retries after
        // this rebuild use the full column set.
        db.execSQL("create table if not exists user (uid integer not null, firstname text not null, lastname text not null, vejnavn text not null, husnr text not null, postnr text not null, by text not null, cpr text not null, phone text not null, email text not null, code text not null);");
        if (found) { //copy old data to new table
            ContentValues cv = new ContentValues();
            cv.put("uid", 0);
            cv.put("firstname", c1.getString(0));
            cv.put("lastname", c1.getString(1));
            // Fields the old schema did not have, and cpr, are stored as "" to satisfy the
            // not-null constraints.
            cv.put("vejnavn", "");
            cv.put("husnr", "");
            cv.put("postnr", "");
            cv.put("by", "");
            cv.put("cpr", "");
            cv.put("phone", c1.getString(2));
            cv.put("email", c1.getString(3));
            cv.put("code", c1.getString(4));
            db.insert("user", null, cv);
        }
        c1.close();
    }

    /**
     * A simple delete of all customers tips
     */
    public void deleteTips() {
        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // Removes every tip row; picture rows keyed by tid stay in place.
            db.delete("tip", null, null);
            db.close();
        }
    }

    /**
     * A simple delete of all customers features
     */
    public void deleteFeatures() {
        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // Deletes features of every data dictionary, not only the selected one; the FID
            // preference keeps whatever it held.
            db.delete("feature", null, null);
            db.close();
        }
    }

    /**
     * A simple delete of all customers attributes
     */
    public void deleteAttributes() {
        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // Deletes the attributes of every feature, so getSelectedFeature returns an empty
            // attribute list until updateAttributes inserts new ones.
            db.delete("attribute", null, null);
            db.close();
        }
    }

    /**
     * A simple delete of all attribute_values
     */
    public void deleteAttributeValues() {
        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // With a null filter, delete returns the number of rows removed, which is what gets
            // logged.
            int num = db.delete("attribute_value", null, null);
            Utils.log("Slettede " + num + " attribute_value");
            db.close();
        }
    }

    /**
     * A simple delete of only one attribute_value
     *
     * @param aid
     */
    public void deleteAttributeValue(int aid) {
        synchronized (GlobalState.Lock) {
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // Removes every row with this aid; an aid with no rows deletes nothing.
            db.delete("attribute_value", "aid=" + aid, null);
            db.close();
            Utils.log("Sletter " + aid);
        }
    }

    /**
     * @return AttributeInfo Array of all attribute_values
     */
    public ArrayList<AttributeInfo> getAttributeValues() {

        synchronized (GlobalState.Lock) {
            ArrayList<AttributeInfo> values = new ArrayList<AttributeInfo>();
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // No ordering is requested; an empty table gives an empty list.
            Cursor c1 = db.query("attribute_value", new String[]{"aid", "mapped", "type", "val"}, null, null, null, null, null);
            for (boolean next = c1.moveToFirst(); next; next = c1.moveToNext()) {
                AttributeInfo info = fillAttributeInfo(c1);
                values.add(info);
            }
            c1.close();
            db.close();

            return values;
        }
    }

    /**
     * Queries all attribute_values; the result is not used
     *
     * @param aid
     */
    public void getAttributeInfo(int... aid) {

        SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
        db.query("attribute_value", new String[]{"aid", "mapped", "type", "val"}, null, null, null, null, null).close();
        db.close();
    }

    /**
     * @param c1
     * @return AttributeInfo object
     */
    private AttributeInfo fillAttributeInfo(Cursor c1) {
        AttributeInfo info = new AttributeInfo();

        // Positions follow the column order aid, mapped, type, val used by getAttributeValues.
        info.AttributeId = c1.getInt(0);
        info.AttributeNameMapped = c1.getString(1);
        info.Type = c1.getString(2);
        info.Value = c1.getString(3);
        return info;
    }

    /**
     * @param aid
     * @return AttributeValue for a given aid
     */
    public String getAttributeValue(int aid) {

        synchronized (GlobalState.Lock) {
            String result = "";
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // With duplicates, the first row returned wins; result stays "" when the aid has no
            // row.
            Cursor c1 = db.query("attribute_value", new String[]{"val"}, "aid=" + aid, null, null, null, null);
            if (c1.moveToFirst()) {

                result = c1.getString(0);
            }
            c1.close();
            db.close();
            return result;
        }
    }

    /**
     * Add a new attribute_value
     *
     * @param aid
     * @param mapped
     * @param type
     * @param val
     */
    public void addAttributeValue(int aid, String mapped, String type, String val) {
        synchronized (GlobalState.Lock) {

            boolean found;
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            ContentValues cv = new ContentValues();

            Cursor c1 = db.query("attribute_value", new String[]{"aid"}, "aid=" + aid, null, null, null, null);
            // Together with the lock, this check makes the method an upsert keyed on aid, so once
            // it alone has written a given aid, that aid has at most one row.
            found = c1.moveToFirst();
            c1.close();


            cv.put("mapped", mapped);
            cv.put("type", type);
            cv.put("val", val);
            if (!found) {
                Utils.log("INSERT " + aid + " " + val);
                // aid is only put for the insert; the update's filter already fixes it.
                cv.put("aid", aid);
                db.insert("attribute_value", null, cv);
            } else {
                Utils.log("Update " + aid + " " + val);
                db.update("attribute_value", cv, "aid=" + aid, null);
            }

            db.close();
        }
    }

    /**
     * @param db  since this db conn is needed many places, we set it as input as well
     * @param fid Retreives all attributes based on fid parameter
     * @return Array of AttributeInfo objects
     */
    private ArrayList<AttributeInfo> getAttributes(SQLiteDatabase db, int fid) {

        // The caller must hold the lock and pass an open connection, which stays open here so the
        // caller can go on using and closing it.
        ArrayList<AttributeInfo> list = new ArrayList<AttributeInfo>();

        try {
            // Naming the required column makes the query throw on an attribute table created
            // before that column existed.
            Cursor c1 = db.query("attribute", new String[]{"aid", "fid", "name", "name_mapped", "type", "val", "list_values", "required"}, "fid=" + fid, null, null, null, null);

            for (boolean next = c1.moveToFirst(); next; next = c1.moveToNext()) {
                AttributeInfo attrinfo = new AttributeInfo();
                attrinfo.AttributeId = c1.getInt(0);
                attrinfo.AttributeNameMapped = c1.getString(3);
                attrinfo.FeatureId = c1.getInt(1);
                attrinfo.ListValues = c1.getString(6);
                attrinfo.Name = c1.getString(2);
                attrinfo.Type = c1.getString(4);
                attrinfo.Value = c1.getString(5);
                attrinfo.Required = c1.getString(7);
                list.add(attrinfo);
            }
            c1.close();

        } catch (Exception e) {
            //add column
            db.execSQL("alter table attribute add column required text not null default 'normal'");
            // After the alter, rows that existed before it read 'normal' as their required value.
            Cursor c1 = db.query("attribute", new String[]{"aid", "fid", "name", "name_mapped", "type", "val", "list_values", "required"}, "fid=" + fid, null, null, null, null);
            for (boolean next = c1.moveToFirst(); next; next = c1.moveToNext()) {
                AttributeInfo attrinfo = new AttributeInfo();
                attrinfo.AttributeId = c1.getInt(0);
                attrinfo.AttributeNameMapped = c1.getString(3);
                attrinfo.FeatureId = c1.getInt(1);
                attrinfo.ListValues = c1.getString(6);
                attrinfo.Name = c1.getString(2);
                attrinfo.Type = c1.getString(4);
                attrinfo.Value = c1.getString(5);
                attrinfo.Required = c1.getString(7);

                list.add(attrinfo);
            }
            c1.close();
        }
        return list;
    }

    public boolean getIsMapEnabled() {

        // With no stored value the map counts as enabled.
        return m_Pref.getBoolean(KEY_IS_MAP_ENABLED, true);
    }


    /**
     * Called when updating the table attributes based on AttributeInfo array
     *
     * @param fid
     * @param attrInfoArr
     */
    public void updateAttributes(int fid, ArrayList<AttributeInfo> attrInfoArr) {

        synchronized (GlobalState.Lock) {

            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // The transaction turns all inserts into one commit, made only when
            // setTransactionSuccessful is reached.
            db.beginTransaction();

            Utils.log("insert new attributes " + attrInfoArr.size());
            // Rows are appended, and their fid comes from each AttributeInfo.FeatureId; earlier
            // rows stay unless deleteAttributes ran first.
            for (AttributeInfo attrinfo : attrInfoArr) {

                ContentValues cv = new ContentValues();
                cv.put("aid", attrinfo.AttributeId);
                cv.put("fid", attrinfo.FeatureId);
                cv.put("name", attrinfo.Name);
                cv.put("name_mapped", attrinfo.AttributeNameMapped);
                cv.put("type", attrinfo.Type);
                cv.put("val", attrinfo.Value);
                cv.put("list_values", attrinfo.ListValues);
                cv.put("required", attrinfo.Required);
                long num;

                // SQLiteDatabase.insert returns -1 rather than throwing when the statement fails,
                // so -1 is taken as the sign that the required column is missing.
                num = db.insert("attribute", null, cv);


                //adding required to existing db
                if (num == -1) {
                    try {
                        db.execSQL("alter table attribute add column required text not null default 'normal'");
                    } catch (RuntimeException e) {
                        // Ending without setTransactionSuccessful rolls back the rows inserted so
                        // far in this call before the exception is rethrown.
                        db.endTransaction();
                        db.close();
                        throw e;
                    }
                    // After the column is added, the same values are inserted again; this second
                    // result is not checked.
                    db.insert("attribute", null, cv);

                }

            }
            db.setTransactionSuccessful();
            db.endTransaction();

            db.close();
        }
    }

    /**
     * @param dataid
     * @return all FeatureInfo from a given dataid
     */
    public ArrayList<FeatureInfo> getFeatures(int dataid) {

        synchronized (GlobalState.Lock) {

            ArrayList<FeatureInfo> features = new ArrayList<FeatureInfo>();
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // Only features of the given data dictionary are returned; an unknown id gives an
            // empty list.
            Cursor c1 = db.query("feature", new String[]{"dd", "fid", "name"}, "dd=" + dataid, null, null, null, null);
            boolean next = c1.moveToFirst();
            while (next) {
                FeatureInfo info = new FeatureInfo();
                info.DataDictionaryId = c1.getInt(0);
                info.FeatureId = c1.getInt(1);
                info.Name = c1.getString(2);
                features.add(info);

                next = c1.moveToNext();
            }
            c1.close();
            db.close();
            return features;
        }
    }

    /**
     * Inserts the given FeatureInfos into table feature
     *
     * @param dataid
     * @param featureInfoArr
     */
    public void updateFeatures(int dataid, ArrayList<FeatureInfo> featureInfoArr) {

        synchronized (GlobalState.Lock) {

            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            db.beginTransaction();

            Utils.log("insert new features " + featureInfoArr.size());
            // Rows are appended inside one transaction; earlier features stay unless
            // deleteFeatures ran first.
            for (FeatureInfo info : featureInfoArr) {

                ContentValues cv = new ContentValues();
                cv.put("dd", info.DataDictionaryId);
                cv.put("fid", info.FeatureId);
                cv.put("name", info.Name);

                db.insert("feature", null, cv);
            }
            db.setTransactionSuccessful();
            db.endTransaction();

            db.close();
        }
    }

    /**
     * @return customer info
     */
    public CustomerInfo getCustomerInfo() {

        synchronized (GlobalState.Lock) {

            CustomerInfo info = null;
            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
            // Only the first row is read and the image columns are ignored; an empty table gives
            // null.
            Cursor c1 = db.query("customer_info", new String[]{"link", "data_dictionary_std", "data_dictionary_adm", "version"}, null, null, null, null, null);
            if (c1.moveToFirst()) {
                info = new CustomerInfo();
                info.DataDictionaryAdm = c1.getInt(2);
                info.DataDictionaryStd = c1.getInt(1);
                info.Link = c1.getString(0);
                info.Version = c1.getInt(3);
            }
            c1.close();
            db.close();
            return info;
        }
    }

    /**
     * Updates table customer_info
     *
     * @param link
     * @param dataStd
     * @param dataAdm
     * @param version
     */
    public void updateCustomerInfo(String link, int dataStd, int dataAdm, int version) {

        synchronized (GlobalState.Lock) {

            SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);

            // Deleting every row first means that after a successful insert the table holds
            // exactly this one row, so getCustomerInfo's first row is always the latest.
            long num = db.delete("customer_info", null, null);
            Utils.log("customer_info delete " + num);

            ContentValues cv = new ContentValues();
            // The image columns are not null but not passed in, so they are always stored as "".
            cv.put("image", "");
            cv.put("image_small", "");
            cv.put("link", link);
            cv.put("data_dictionary_std", dataStd);
            cv.put("data_dictionary_adm", dataAdm);
            cv.put("version", version);

            // The long row id is narrowed to int for logging only; -1 signals a failed insert.
            int rowId = (int) db.insert("customer_info", null, cv);

            Utils.log("customer_info insert " + rowId);

            db.close();
        }
    }


    public void setSelectedFeature(int fid) {
        // commit writes synchronously; getSelectedFeature treats a missing FID, read as -1, as no
        // selection.
        m_Editor.putInt("FID", fid);
        m_Editor.commit();
    }


    /**
     * @return the FeatureInfo object for selected fid
     */
    public FeatureInfo getSelectedFeature() {

        FeatureInfo info = null;

        // The preference is read outside the lock; a value of -1 returns null without opening the
        // database.
        int fid = m_Pref.getInt("FID", -1);
        if (fid != -1) {
            synchronized (GlobalState.Lock) {

                SQLiteDatabase db = GlobalState.getInstance().openOrCreateDatabase(m_Database, SQLiteDatabase.OPEN_READWRITE, null);
                // If the same fid appears under several data dictionaries, the first row returned
                // is used.
                Cursor c1 = db.query("feature", new String[]{"dd", "fid", "name"}, "fid=" + fid, null, null, null, null);
                if (c1.moveToFirst()) {

                    info = new FeatureInfo();
                    info.DataDictionaryId = c1.getInt(0);
                    info.FeatureId = c1.getInt(1);
                    info.Name = c1.getString(2);

                    //set attributes
                    info.Attributes = getAttributes(db, info.FeatureId);

                }
                c1.close();
                db.close();
            }
        }

        return info;
    }


    public void setShowHelpPopups(boolean val) {

        // commit writes at once and also flushes anything else pending on the shared editor.
        m_Editor.putBoolean("SHOW_HELP", val);
        m_Editor.commit();
    }

    public void setIsMapEnabled(boolean bool) {

        // apply writes asynchronously, but m_Pref already returns the new value to the next read.
        m_Editor.putBoolean(KEY_IS_MAP_ENABLED, bool).apply();
    }


    public boolean getShowHelpPopups() {

        // Help popups are shown when the flag was never stored.
        return m_Pref.getBoolean("SHOW_HELP", true);
    }

    public void setBreadcrum(int bread) {

        m_Editor.putInt("BREADCRUM", bread);
        m_Editor.commit();
    }

    public int getBreadcrum() {

        // 0 is returned when no breadcrumb was stored.
        return m_Pref.getInt("BREADCRUM", 0);
    }


    public void setSelectedDataDictionary(int val) {

        m_Editor.putInt("SELECTED_DATA_DICTIONARY_ID", val);
        m_Editor.commit();
    }


    public int getSelectedDataDictionary() {

        // -1 means no data dictionary is selected, the same value clearAll stores.
        return m_Pref.getInt("SELECTED_DATA_DICTIONARY_ID", -1);
    }

    public void updateSavedUniqueId(String currentUniqueId) {

        WebAccess w = new WebAccess();
        try {
            // The current id is passed to WebAccess.getUniqueId; any exception is logged and
            // UNIQUE_ID keeps its previous value.
            String uniqueId = w.getUniqueId(currentUniqueId);
            Utils.log(uniqueId);
            m_Editor.putString("UNIQUE_ID", uniqueId);
            m_Editor.commit();
        } catch (Exception e) {
            Utils.log(e.toString());
        }
    }

    public void deleteSavedUniqueId() {

        // "" is stored instead of removing the key; getSavedUniqueId returns "" either way.
        m_Editor.putString("UNIQUE_ID", "");
        m_Editor.commit();
    }

    public String getSavedUniqueId() {

        return m_Pref.getString("UNIQUE_ID", "");
    }

    public int getUniqueIDControlVersion() {
        // 0 is returned until setUniqueIDControlVersion stores a value.
        return m_Pref.getInt(KEY_UNIQUE_ID_VERSION_CONTROL, 0);
    }

    public void setUniqueIDControlVersion(int version) {
        // A fresh editor is used here, so changes pending on the shared m_Editor are not written
        // along with this one.
        m_Pref.edit().putInt(KEY_UNIQUE_ID_VERSION_CONTROL, version).apply();
    }


    public void storeAppConfig(AppConfig appConfig) {
        Gson gson = new Gson();
        // Gson serializes the AppConfig fields to JSON; apply stores it asynchronously.
        m_Editor.putString(KEY_APP_CONFIG, gson.toJson(appConfig)).apply();
    }

    public AppConfig getAppConfig() {
       Gson gson = new Gson();
        String config = m_Pref.getString(KEY_APP_CONFIG, "");
        // With nothing stored, the default "" is parsed, and Gson returns null for empty input, so
        // callers get null until storeAppConfig has run.
        AppConfig appConfig = gson.fromJson(config, AppConfig.class);
        return appConfig;
    }
}
