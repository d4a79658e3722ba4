/*
 * Keeps map tiles and cached JSON strings in the private SQLite file gis34.db, in the tables tile
 * (looked up by url) and json_cache (looked up by key). Every method takes the shared
 * GIS34MapView.DatabaseLock, opens the database, does its work and closes it again, so calls from
 * different threads run one at a time and no connection stays open between calls. A tile is
 * inserted with ok = 0, and updateTile sets ok = 1; isAllTilesDownloaded relies on this flag.
 */
package dk.evbefen.gismo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.evbefen.openlayers.GIS34MapView;
import dk.evbefen.openlayers.Utils;

public class GIS34DataAccess {
    private String m_Database;
    private Context m_Context;

    public GIS34DataAccess(Context context) {
        initDB(context);
    }

    /**
     * Creates both tables if they are missing. It runs from the constructor, so every later method
     * can assume the tables exist.
     */
    private void initDB(Context context) {
        synchronized (GIS34MapView.DatabaseLock) {
            m_Database = "gis34.db";
            m_Context = context;
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
                    Context.MODE_PRIVATE, null);
            // tid is a char(19) timestamp from Utils.getCurrentTime. No column is declared unique,
            // so keeping one row per key or url is up to the callers.
            db.execSQL("create table if not exists "
                    + "json_cache (key text not null, "
                    + "json text not null, "
                    + "tid char(19) not null);");
            db.execSQL("create table if not exists "
                    + "tile (url text not null, "
                    + "mime_type text not null, "
                    + "data blob not null, "
                    + "tid char(19) not null, "
                    + "ok int not null);");
            db.close();
        }
    }

    /**
     * Adds a tile with ok = 0, meaning it is not yet downloaded. It does not check for an existing
     * row, so inserting the same url twice leaves two rows.
     */
    public void insertTile(String url, String mimeType, byte[] data) {
        synchronized (GIS34MapView.DatabaseLock) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
                    Context.MODE_PRIVATE, null);
            ContentValues values = new ContentValues();
            values.put("url", url);
            values.put("mime_type", mimeType);
            values.put("data", data);
            values.put("tid", Utils.getCurrentTime());
            values.put("ok", 0);
            db.insert("tile", null, values);
            db.close();
        }
    }

    /**
     * Replaces the data and time of every row with this url and sets ok = 1. If no row matches,
     * nothing is written, so insertTile must come first.
     */
    public void updateTile(String url, byte[] data) {
        synchronized (GIS34MapView.DatabaseLock) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
                    Context.MODE_PRIVATE, null);
            ContentValues values = new ContentValues();
            values.put("data", data);
            values.put("tid", Utils.getCurrentTime());
            values.put("ok", 1);
            String whereClause = "url = ?";
            db.update("tile", values, whereClause, new String[]{String.valueOf(url)});
            db.close();
        }
    }

    public void deleteTile(String url) {
        synchronized (GIS34MapView.DatabaseLock) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
                    Context.MODE_PRIVATE, null);
            db.delete("tile", "url = ?", new String[]{url});
            db.close();
        }
    }

    /**
     * Returns true when no tile still has ok = 0, which is also the case when the tile table is
     * empty.
     */
    public boolean isAllTilesDownloaded() {
        boolean retval = false;
        synchronized (GIS34MapView.DatabaseLock) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
                    Context.MODE_PRIVATE, null);
            Cursor c = db.query("tile", new String[]{"url"}, "ok = 0",
                    null, null, null, null);
            if (c.getCount() == 0)
                retval = true;
            c.close();
            db.close();
        }
        return retval;
    }

    /**
     * Returns the data of the first row with this url, or null if there is none. A row whose ok is
     * still 0 is returned as well.
     */
    public byte[] getTile(String url) {
        byte[] retval = null;
        synchronized (GIS34MapView.DatabaseLock) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
                    Context.MODE_PRIVATE, null);
            Cursor c = db.query("tile", new String[]{"data"}, "url=?",
                    new String[]{String.valueOf(url)}, null, null, null);
            if (c.moveToFirst()) {
                retval = c.getBlob(0);
            }
            c.close();
            db.close();
        }
        return retval;
    }

    /**
     * Empties both tables but keeps them, so later inserts still work.
     */
    public void deleteAllData() {
        synchronized (GIS34MapView.DatabaseLock) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
                    Context.MODE_PRIVATE, null);
            db.delete("json_cache", null, null);
            db.delete("tile", null, null);
            db.close();
        }
    }

    public void deleteTileData() {
        synchronized (GIS34MapView.DatabaseLock) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
                    Context.MODE_PRIVATE, null);
            db.delete("tile", null, null);
            db.close();
        }
    }

    /**
     * Returns the first json_cache row for the key, or null if none exists. Columns are read by
     * position in the order key, json, tid, as the query lists them.
     */
    public GIS34CacheItem getData(String key) {
        GIS34CacheItem cacheItem = null;
        synchronized (GIS34MapView.DatabaseLock) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
                    Context.MODE_PRIVATE, null);
            Cursor c = db.query("json_cache", new String[]{"key", "json",
                    "tid"}, "key=?", new String[]{String.valueOf(key)}, null, null, null);
            if (c.moveToFirst()) {
                cacheItem = new GIS34CacheItem();
                cacheItem.Key = c.getString(0);
                cacheItem.Json = c.getString(1);
                cacheItem.Time = Utils.parseToCalendar(c.getString(2));
            }
            c.close();
            db.close();
        }
        return cacheItem;
    }

    public void deleteData(String key) {
        synchronized (GIS34MapView.DatabaseLock) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
                    Context.MODE_PRIVATE, null);
            String whereClause = "key=?";
            db.delete("json_cache", whereClause, new String[]{String.valueOf(key)});
            db.close();
        }
    }

    /**
     * The lookup and the following insert or update run under one lock, so no other caller using
     * the lock can add the same key in between. Either branch refreshes json and tid; key is put
     * only on insert.
     */
    public void addOrUpdateData(String key, String json) {
        synchronized (GIS34MapView.DatabaseLock) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
                    Context.MODE_PRIVATE, null);
            Cursor c = db.query("json_cache", new String[]{"key", "json",
                    "tid"}, "key=?", new String[]{String.valueOf(key)}, null, null, null);
            boolean valueInDB = c.moveToFirst();
            ContentValues values = new ContentValues();
            values.put("json", json);
            values.put("tid", Utils.getCurrentTime());
            if (!valueInDB) {
                values.put("key", key);
                db.insert("json_cache", null, values);
            } else {
                String whereClause = "key=?";
                db.update("json_cache", values, whereClause, new String[]{String.valueOf(key)});
            }
            c.close();
            db.close();
        }
    }
}
