package com.caldefen.android.vtap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import com.caldefen.android.vguard.VGuard;
import com.caldefen.android.vtap.manager.ConfigurationManager;
import com.caldefen.android.vtap.troubleshoot.VTapTroubleShoot;

/**
 * This class handles the contents of vtap SQLite DB. It is responsible for
 * adding, updating and retrieving data.
 */
public class VTapDBHandler extends SQLiteOpenHelper {
    private static final String TAG = "vtapSDK.V-OS.debug:" + VTapDBHandler.class.getName();
    /* env table */
    private static final String KEY_DEVICE = "device";
    /* log table */
    private static final String TABLE_LOG = "vtaplogs";
    private static final String TABLE_ENV = "vtapenv";
    private static final String KEY_ID = "id";
    private static final String KEY_TROUBLESHOOTING_ID = "troubleshooting_id";
    private static final String KEY_TROUBLESHOOTING_TIMESTAMP = "timestamp";
    private static final String KEY_TROUBLESHOOTING_LOG = "log";
    private static final String KEY_OS_VER = "osVer";
    private static final String KEY_SDK_VER = "sdkVer";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "vtap";

    private Context context;

    /**
     * Constructs a DB handler to handle the vtap SQLite DB contents.
     * 
     * @param context
     */
    public VTapDBHandler(Context context) {
        // Raising DATABASE_VERSION runs onUpgrade, which drops both tables, so every stored log
        // and the device row are lost.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Encrypts a given string value using vGuard
     * 
     * @param value
     * @return encrypted string
     */
    private String encrypt(String value) {
        String encryptedValue = null;

        VGuard vGuard = ConfigurationManager.getInstance(context).getvGuardMgr();

        // Returns null when VGuard is unavailable or value is null; addLog then stores a null log
        // for an encrypted entry.
        if (vGuard == null || value == null) {
            return encryptedValue;
        }

        byte[] encryptedValueBytes = vGuard.encryptUsingCustomerKey(value.getBytes());

        if (encryptedValueBytes != null) {
            // Base64.DEFAULT breaks longer output into lines; trim removes only the trailing
            // newline, so inner line breaks stay in the stored value.
            encryptedValue = Base64.encodeToString(encryptedValueBytes, Base64.DEFAULT).trim();
        }
        return encryptedValue;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY, so it follows insertion order, and both prune methods rely
        // on that order. The timestamp default applies only when the column is omitted, and addLog
        // always supplies it.
        String CREATE_LOGS_TABLE = "CREATE TABLE " + TABLE_LOG + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_TROUBLESHOOTING_ID + " TEXT," + KEY_OS_VER + " TEXT," + KEY_SDK_VER + " TEXT,"
                + KEY_TROUBLESHOOTING_LOG + " TEXT," + KEY_TROUBLESHOOTING_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ")";
        db.execSQL(CREATE_LOGS_TABLE);

        String CREATE_ENV_TABLE = "CREATE TABLE " + TABLE_ENV + "(" + KEY_DEVICE + " TEXT)";
        db.execSQL(CREATE_ENV_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENV);

        // Create tables again
        onCreate(db);
    }

    /**
     * Adds device details to the database
     * 
     * @param env
     */
    public synchronized void addEnv(String env) {
        Cursor countCursor = null;
        // Each call opens the database and closes it when the block ends; synchronized serializes
        // calls on one handler instance.
        try (SQLiteDatabase db = this.getWritableDatabase();) {
            // Only the first env value is ever stored; later calls leave the existing row
            // unchanged.
            countCursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_ENV, null);
            countCursor.moveToFirst();
            int count = countCursor.getInt(0);
            if (count == 0) {
                ContentValues values = new ContentValues();
                values.put(KEY_DEVICE, env);

                // Inserting Row
                db.insert(TABLE_ENV, null, values);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, and the caller gets no signal.
            Log.e(TAG, TAG, e);
        } finally {
            if (countCursor != null) {
                countCursor.close();
            }
        }
    }

    /**
     * Adds a troubleshoot log to the database
     * 
     * @param troubleShoot
     * @param isEncrypted
     */
    public synchronized void addLog(VTapTroubleShoot troubleShoot, boolean isEncrypted) {
        try (SQLiteDatabase db = this.getWritableDatabase();) {
            String troubleshootingLog = troubleShoot.getLog();
            if (isEncrypted) {
                troubleshootingLog = encrypt(troubleShoot.getLog());
            }

            String troubleshootingId = null;
            // The troubleshooting id stays null when VGuard is unavailable.
            VGuard vGuard = ConfigurationManager.getInstance(context).getvGuardMgr();
            if (vGuard != null) {
                troubleshootingId = vGuard.getTroubleshootingId();
            }

            ContentValues values = new ContentValues();
            values.put(KEY_TROUBLESHOOTING_ID, troubleshootingId);
            values.put(KEY_OS_VER, troubleShoot.getOsVer());
            values.put(KEY_SDK_VER, troubleShoot.getSdkVer());
            values.put(KEY_TROUBLESHOOTING_LOG, troubleshootingLog);
            values.put(KEY_TROUBLESHOOTING_TIMESTAMP, troubleShoot.getTimestamp());

            // Inserting Row
            db.insert(TABLE_LOG, null, values);
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
    }

    /**
     * Pruning of Logs to maintain a number of separate execution instances.
     * 
     * The determination of whether to retain or remove the logs is based on the
     * evaluation of marker keywords. There are marker keywords to indicate
     * whether the log is "---VTAP MAIN LOG START---", related to the execution
     * of the Main VTAP App, or "---VTAP SUB LOG START---", related to the
     * execution of a Sub VTAP App.
     * 
     * This method keeps the logs from the last 10 main execution instances and
     * purges everything older.
     */
    public synchronized void pruneMainLogs() {

        try (SQLiteDatabase db = this.getWritableDatabase();) {

            // Keeps rows from the 10th newest exact main marker onward. For example, with twelve
            // markers and the 10th newest at id 40, ids below 40 are deleted. With no marker,
            // min() is NULL and nothing is deleted.
            String deleteString = "delete from " + TABLE_LOG + " where id < (select min(id) from (select id from " + TABLE_LOG
                    + " where log = '" + "---VTAP MAIN LOG START---" + "'" + " order by " + KEY_ID + " desc limit 10" + "))";

            db.execSQL(deleteString);
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
    }

    /**
     * Within the latest main execution instance, keeps the logs from the last
     * 4 sub execution instances and purges the older sub logs.
     */
    public synchronized void pruneSubLogs() {

        try (SQLiteDatabase db = this.getWritableDatabase();) {

            // Deletes from the first sub marker after the latest main marker up to, but not
            // including, the 4th newest such sub marker. For example, with a main marker at 100
            // and sub markers at 101, 110, 120, 130, 140 and 150, ids 101 to 119 are deleted. With
            // four or fewer sub markers, or no main marker, nothing is deleted. LIKE without
            // wildcards matches ASCII case-insensitively, unlike the = used in pruneMainLogs.
            String deleteString = "delete from " + TABLE_LOG + " where id >= (select min(id) from (select id from " + TABLE_LOG
                    + " where id > (select max(id) from " + TABLE_LOG + " where log like '" + "---VTAP MAIN LOG START---" + "')"
                    + " and log like '" + "---VTAP SUB LOG START---" + "'" + " order by " + KEY_ID + " asc limit 1" + "))"
                    + " and id < (select min(id) from (select id from " + TABLE_LOG + " where id > (select max(id) from " + TABLE_LOG + " where log like '" + "---VTAP MAIN LOG START---" + "')"
                    + " and log like '" + "---VTAP SUB LOG START---" + "'" + " order by " + KEY_ID + " desc limit 4" + "))";

            db.execSQL(deleteString);
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
    }
}
