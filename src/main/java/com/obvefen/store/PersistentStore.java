/*
 * Stores waiting requests as rows of an SQLite table, one row per request keyed by its ID, and
 * rebuilds Request objects from those rows in creation order. Every operation gets its database
 * through db(), which throws while the static failure switch is set. add, remove, getSize and
 * getRequests catch the SQLException and log it or return a neutral value, so a database failure
 * never reaches callers.
 */
package com.obvefen.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obvefen.json.JSONObject;
import com.obvefen.net.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps waiting requests in an SQLite database, so they outlive the process. While
 * setDbShouldFail(true) is in force every database call fails, as a broken database would.
 */
public class PersistentStore extends SQLiteOpenHelper implements RequestStore {

    private static final String TAG = "ObveFen.PersistentStore";
    private static final String TABLE = "requests";

    /**
     * Static and volatile: one switch covers all instances, and a change made on one thread is
     * seen by database calls on others.
     */
    private static volatile boolean dbShouldFail;

    public PersistentStore(Context context, String name) {
        super(context, name, null, 1);
    }

    public static void setDbShouldFail(boolean shouldFail) {
        dbShouldFail = shouldFail;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id primary key makes a second insert of the same request fail, which add reports as
        // false.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, type TEXT NOT NULL, url TEXT NOT NULL, "
                + "params TEXT NOT NULL, created INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private SQLiteDatabase db() {
        if (dbShouldFail) {
            // SQLiteException extends SQLException, so the simulated failure takes the same catch
            // paths as a real one.
            throw new SQLiteException("simulated database failure");
        }
        return getWritableDatabase();
    }

    @Override
    public boolean add(Request request) {
        ContentValues values = new ContentValues();
        values.put("id", request.getID());
        values.put("type", request.getType().name());
        values.put("url", request.getURL());
        values.put("params", request.getJSONParams().toString());
        values.put("created", request.getCreateTimeStamp());
        try {
            // insertOrThrow, unlike insert, throws on a constraint violation such as a duplicate
            // id, and the catch turns that into false.
            db().insertOrThrow(TABLE, null, values);
            return true;
        } catch (SQLException e) {
            Log.w(TAG, "Unable to keep request: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void remove(Request request) {
        try {
            db().delete(TABLE, "id = ?", new String[]{request.getID()});
        } catch (SQLException e) {
            Log.w(TAG, "Unable to remove request: " + e.getMessage());
        }
    }

    @Override
    public int getSize() {
        try {
            // The long count is cast to int; a failed count reads as an empty store.
            return (int) DatabaseUtils.queryNumEntries(db(), TABLE);
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List<Request> getRequests(int limit) {
        List<Request> requests = new ArrayList<Request>();
        try {
            // Ordered by creation time with rowid breaking ties, so requests sharing a timestamp
            // come back in insertion order; the limit is passed as the SQL LIMIT text.
            Cursor cursor = db().query(TABLE, new String[]{"id", "type", "url", "params", "created"},
                    null, null, null, null, "created, rowid", String.valueOf(limit));
            try {
                while (cursor.moveToNext()) {
                    requests.add(new Request(cursor.getString(0), Request.Type.valueOf(cursor.getString(1)),
                            cursor.getString(2), JSONObject.create(cursor.getString(3)), cursor.getLong(4)));
                }
            } finally {
                // Closed in finally, so an exception while reading rows still releases the cursor.
                cursor.close();
            }
        } catch (SQLException e) {
            Log.w(TAG, "Unable to read requests: " + e.getMessage());
        }
        // After a database failure, the rows read before it, possibly none, are returned.
        return requests;
    }
}
