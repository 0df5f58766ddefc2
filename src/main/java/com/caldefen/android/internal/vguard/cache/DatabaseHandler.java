/*
 * Keeps a local SQLite store of queued HTTP requests, threat records, diagnostic log lines and the
 * device model, all through one writable connection opened in the constructor. Request URLs and
 * bodies, threat class, info and package values, and log text when asked, go through encrypt on
 * the way in and decrypt on the way out, while threat names and hashes stay plain. The requests
 * table works as a bounded queue: addRequest inserts and then trims to the newest mRequestMaxRow
 * rows, and getRequest or getOldRequest read the lowest id. Log inserts and the two log-pruning
 * passes are handed to a VGSingleExecutor, and the public methods lock on this handler.
 */
package com.caldefen.android.internal.vguard.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SHAMode;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.util.VGSingleExecutor;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the single handle from the constructor in mDb for all later calls; most readers and
 * writers check isOpen and return empty, zero or null once it is closed.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHandler";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade only
     * when this one is higher.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "vguard";

    private static final String TABLE_THREAT_INFO = "threat_info";
    private static final String TABLE_REQUESTS = "requests";
    private static final String TABLE_LOGS = "logs";
    private static final String TABLE_ENVIRONMENT = "env";

    private static final String KEY_ID = "id";

    // Threat_info Table - column names
    private static final String THREAT_NAME = "threat_name";
    private static final String THREAT_HASH = "hash";
    private static final String THREAT_CLASS = "threat_class";
    private static final String THREAT_INFO = "threat_info";
    private static final String REMARK = "remark";
    private static final String ACTIVE = "active";
    private static final String SYNCHRONISED = "synchronised";
    private static final String THREAT_PACKAGE = "threat_package";

    // Requests Table - column names
    private static final String KEY_URL = "url";
    private static final String KEY_BODY = "body";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_HTTP_METHOD = "http_method";

    // Logs Table - column names
    private static final String KEY_TROUBLESHOOTING_ID = "troubleshooting_id";
    private static final String KEY_OS = "osVer";
    private static final String KEY_SDK = "sdkVer";
    private static final String KEY_LOG = "log";

    // Env Table - column names
    private static final String KEY_DEVICE = "device";

    //CREATE TABLE
    private static final String CREATE_TABLE = "CREATE TABLE ";



    /**
     * Carries its own trailing comma, so onCreate writes the last column of each table out in full
     * instead of using this constant.
     */
    private static final String TEXT = " TEXT,";

    /**
     * Cap on stored requests, applied after each insert in addRequest; the default keeps the ten
     * newest rows.
     */
    private int mRequestMaxRow = 10;

    private SQLiteDatabase mDb;

    /**
     * Same text shape as SQLite's CURRENT_TIMESTAMP but in the device's default time zone;
     * SimpleDateFormat is not thread-safe, so every use locks on this instance.
     */
    private SimpleDateFormat mDateFormat;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The first call creates the database file and runs onCreate when none exists yet.
        this.mDb = getWritableDatabase();
        this.mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Get current timestamp
     */
    private String getCurrentTimestamp() {
        synchronized (this.mDateFormat) {
            return this.mDateFormat.format(new Date());
        }
    }

    /**
     * Read a stored timestamp, written as a formatted date string, as milliseconds
     */
    private long getTimestamp(Cursor cursor, int index) {
        try {
            synchronized (this.mDateFormat) {
                return this.mDateFormat.parse(cursor.getString(index)).getTime();
            }
        } catch (Exception e) {
            // Covers a value not in the yyyy-MM-dd HH:mm:ss form by reading it as a number; a null
            // column also lands here, because parse(null) throws, and getLong then gives 0.
            return cursor.getLong(index);
        }
    }

    /**
     * threat_info gets an AUTOINCREMENT id, so deleted ids are never handed out again, and a
     * UNIQUE hash; requests and logs use plain INTEGER PRIMARY KEY ids, which SQLite assigns as
     * one above the current largest, so the lowest id is the oldest surviving row. The requests
     * column order (id, url, body, timestamp, http_method) is what the index-based reads in
     * getRequest, getOldRequest and getRequests depend on.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create threat_info table
        db.execSQL(CREATE_TABLE + TABLE_THREAT_INFO + "(" +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                THREAT_CLASS + TEXT +
                THREAT_NAME + TEXT +
                THREAT_HASH + " TEXT UNIQUE," +
                THREAT_INFO + TEXT +
                THREAT_PACKAGE + TEXT +
                ACTIVE + " TEXT," +
                REMARK + TEXT +
                SYNCHRONISED + " BOOLEAN)");

        // Create requests table
        db.execSQL(CREATE_TABLE + TABLE_REQUESTS + "(" +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_URL + " TEXT," +
                KEY_BODY + " TEXT," +
                KEY_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP," +
                KEY_HTTP_METHOD + " INTEGER)");

        // Create logs table
        db.execSQL(CREATE_TABLE + TABLE_LOGS + "(" +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_TROUBLESHOOTING_ID + TEXT +
                KEY_OS + TEXT +
                KEY_SDK + " INTEGER," +
                KEY_LOG + TEXT +
                KEY_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP)");

        // Create environment table
        db.execSQL(CREATE_TABLE + TABLE_ENVIRONMENT + "(" +
                KEY_DEVICE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Add a request
     */
    public synchronized void addRequest(HttpRequest request) {
        try {
            String url_enc = encrypt(request.getUrl());
            String body_enc = encrypt(request.getBody());

            ContentValues values = new ContentValues();

            // A null URL or body makes encrypt throw, which the outer catch logs; this branch
            // handles an encoding that came out empty, logging both the plain and encoded values
            // without encryption and storing nothing.
            if (!TextUtils.isEmpty(url_enc) && !TextUtils.isEmpty(body_enc)) {
                values.put(KEY_URL, url_enc);
                values.put(KEY_BODY, body_enc);
                values.put(KEY_HTTP_METHOD, request.getHttpMethod());
                // The explicit local timestamp replaces the column's CURRENT_TIMESTAMP default,
                // which SQLite would write in UTC.
                values.put(KEY_TIMESTAMP, getCurrentTimestamp());
            } else {
                this.addLog(null, String.format("addRequest: original url(%s) and body(%s)", request.getUrl(), request.getBody()), false);
                this.addLog(null, String.format("addRequest: url(%s) or body(%s) is empty, skip this request", url_enc, body_enc), false);
                return;
            }

            if (this.mDb.isOpen()) {
                this.mDb.insert(TABLE_REQUESTS, null, values);

                // With the default cap of 10, the eleventh insert makes the count 11; the subquery
                // keeps the ten highest ids and the lowest, the oldest request, is deleted. A cap
                // of 0 deletes every row, including the one just added.
                if (this.getRequestsCount() > this.mRequestMaxRow) {
                    this.mDb.execSQL("DELETE FROM requests WHERE ID NOT IN (SELECT ID FROM requests ORDER BY ID DESC LIMIT " + this.mRequestMaxRow + ");");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
    }

    /**
     * Add a threat_info
     */
    public synchronized void addThreatInfoItem(ThreatInfo threatInfo) {
        try {
            ContentValues values = new ContentValues();
            String threat_info, threat_class, threat_pkg, threat_name;

            Log.d(TAG, "synchronise addThreatInfoItem tobe insert ThreatInfo plain text:" + threatInfo.getThreatInfo());
            Log.d(TAG, "synchronise addThreatInfoItem tobe insert threathash plain text:" + threatInfo.getThreatHash());

            threat_info = encrypt(threatInfo.getThreatInfo());
            threat_class = encrypt(threatInfo.getThreatClass());
            threat_pkg = encrypt(threatInfo.getThreatPackage());
            // The name stays plain because deleteThreadInfo and getThreatFromCursor use this
            // column as stored.
            threat_name = threatInfo.getThreatName();

            Log.d(TAG, "synchronise addThreatInfoItem tobe insert encryptedThreatInfo:" + threat_info + " \nencryptedClass:" + threat_class + " \nencryptedPackageID:" + threat_pkg + " \nencryptedName:" + threat_name);

            values.put(THREAT_CLASS, threat_class);
            values.put(THREAT_NAME, threat_name);
            values.put(THREAT_INFO, threat_info);
            values.put(THREAT_PACKAGE, threat_pkg);
            // The hash column is UNIQUE, so a record whose hash is already stored is not added:
            // insert reports the constraint failure and returns -1 instead of throwing, and the
            // existing row is left as it was.
            values.put(THREAT_HASH, threatInfo.getThreatHash());
            // Booleans go into ContentValues as true or false and SQLite stores them as 1 and 0,
            // which getThreatFromCursor reads back with getInt == 1.
            values.put(ACTIVE, threatInfo.isActive());
            values.put(REMARK, threatInfo.getRemark());
            values.put(SYNCHRONISED, threatInfo.isSynchronised());

            if (this.mDb.isOpen()) {
                this.mDb.insert(TABLE_THREAT_INFO, null, values);
            }
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
    }

    /**
     * Get all ThreatInfos
     */
    public synchronized List<ThreatInfo> fetchAllThreatInfos() {
        List<ThreatInfo> threatInfos = new ArrayList<ThreatInfo>();
        try {
            if (this.mDb.isOpen()) {
                // try-with-resources closes the cursor even when a row fails; any exception ends
                // the loop, and the caller still gets the threats read before it.
                try (Cursor cursor = this.mDb.rawQuery("select * from " + TABLE_THREAT_INFO, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            ThreatInfo threat = getThreatFromCursor(cursor);
                            threatInfos.add(threat);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
        return threatInfos;
    }


    /**
     * Get ThreatInfo from cursor
     */
    private ThreatInfo getThreatFromCursor(Cursor cursor) {
        ThreatInfo threatInfo = new ThreatInfo();
        try {
            // Decryption runs before any setter, so an UnsupportedEncodingException returns a
            // ThreatInfo with no fields set, while any other exception passes up to
            // fetchAllThreatInfos.
            String ti = decrypt(cursor.getString(cursor.getColumnIndex(THREAT_INFO)));
            String pk = decrypt(cursor.getString(cursor.getColumnIndex(THREAT_PACKAGE)));
            String cls = decrypt(cursor.getString(cursor.getColumnIndex(THREAT_CLASS)));
            String nm = cursor.getString(cursor.getColumnIndex(THREAT_NAME));

            threatInfo.setRemark(cursor.getInt(cursor.getColumnIndex(REMARK)));
            threatInfo.setThreatName(nm);
            threatInfo.setThreatClass(cls);
            threatInfo.setThreatInfo(ti);
            threatInfo.setThreatPackage(pk);
            threatInfo.setThreatHash(cursor.getString(cursor.getColumnIndex(THREAT_HASH)));
            threatInfo.setActive(cursor.getInt(cursor.getColumnIndex(ACTIVE)) == 1);
            threatInfo.setSynchronised(cursor.getInt(cursor.getColumnIndex(SYNCHRONISED)) == 1);
            threatInfo.setIndex(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return threatInfo;
    }


    /**
     * Update ThreatInfo
     */
    public synchronized void updateThreatInfoItem(ThreatInfo threatInfo) {
        try {
            String threat_info, threat_class, threat_pkg, threat_name, hash;
            String tobeUpdateThreatInfo = threatInfo.getThreatInfo();

            Log.d(TAG, "synchronise updateThreatInfoItem ThreatInfo plaintext:" + tobeUpdateThreatInfo);
            threat_info = encrypt(tobeUpdateThreatInfo);
            threat_class = encrypt(threatInfo.getThreatClass());
            threat_name = threatInfo.getThreatName();
            threat_pkg = encrypt(threatInfo.getThreatPackage());
            // Rows are matched by a SHA-1 of the plain name followed by the plain threat info, not
            // by the hash carried in the ThreatInfo; only a row whose stored hash equals this
            // value changes, otherwise update touches nothing. The hash column itself is not
            // rewritten.
            hash = Utility.shaHashing(threatInfo.getThreatName() + threatInfo.getThreatInfo(), SHAMode.SHA1);

            Log.d(TAG, "synchronise updateThreatInfoItem threatHash tobe updated:" + hash);
            Log.d(TAG, "synchronise updateThreatInfoItem tobe synchronise status:" + threatInfo.isSynchronised());

            String strWhere = THREAT_HASH + " = ?";
            ContentValues values = new ContentValues();
            values.put(THREAT_CLASS, threat_class);
            values.put(THREAT_INFO, threat_info);
            values.put(THREAT_PACKAGE, threat_pkg);
            values.put(THREAT_NAME, threat_name);
            values.put(ACTIVE, threatInfo.isActive());
            values.put(REMARK, threatInfo.getRemark());
            values.put(SYNCHRONISED, threatInfo.isSynchronised());

            if (this.mDb.isOpen()) {
                this.mDb.update(TABLE_THREAT_INFO, values, strWhere, new String[]{hash});
            }

        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
    }

    /**
     * Deleting single ThreatInfo
     */
    public synchronized int deleteThreadInfo(final ThreatInfo request) {
        int deleted = 0;
        if (null != request) {
            if (this.mDb.isOpen()) {
                // Deletes by name, so every row sharing that name goes and the return value counts
                // them all; a null argument or closed database gives 0.
                deleted = this.mDb.delete(TABLE_THREAT_INFO, THREAT_NAME + " = ?", new String[]{request.getThreatName()});
            }
        }
        return deleted;
    }

    /**
     * Deleting single request
     */
    public synchronized int deleteRequest(final HttpRequest request) {
        int deleted = 0;
        if (null != request) {
            if (this.mDb.isOpen()) {
                // Matches the id read back from the table; a request carrying any other id removes
                // nothing and returns 0.
                deleted = this.mDb.delete(TABLE_REQUESTS, KEY_ID + " = ?", new String[]{String.valueOf(request.getId())});
            }
        }
        return deleted;
    }

    /**
     * Get request (the one in the first row)
     */
    public synchronized HttpRequest getRequest() {
        HttpRequest request = null;

        if (this.mDb.isOpen()) {
            // MIN(ID) picks the oldest stored request; on an empty table it is NULL, no row
            // matches and the method returns null. Positions 0 to 4 follow the column order in
            // onCreate.
            try (Cursor cursor = this.mDb.rawQuery("SELECT  * FROM " + TABLE_REQUESTS + " WHERE ID = (SELECT MIN(ID) FROM requests);", null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String url = decrypt(cursor.getString(1));
                    String body = decrypt(cursor.getString(2));
                    request = new HttpRequest(
                            cursor.getInt(0),
                            url,
                            body,
                            getTimestamp(cursor, 3), // KEY_TIMESTAMP
                            cursor.getInt(4)); // KEY_HTTP_METHOD
                }
            } catch (Exception e) {
                // A decode failure is only printed, so a null result means either an empty table
                // or an unreadable oldest row.
                e.printStackTrace();
            }
        }

        return request;
    }

    /**
     * Get oldest request (the one in the first row) and the error message if reading it failed
     */
    public synchronized List<Object> getOldRequest() {
        HttpRequest request = null;
        String lastErrMsg = null;

        if (this.mDb.isOpen()) {
            try (Cursor cursor = this.mDb.rawQuery("SELECT  * FROM " + TABLE_REQUESTS + " WHERE ID = (SELECT MIN(ID) FROM requests);", null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String url = decrypt(cursor.getString(1));
                    String body = decrypt(cursor.getString(2));
                    request = new HttpRequest(
                            cursor.getInt(0),
                            url,
                            body,
                            getTimestamp(cursor, 3), // KEY_TIMESTAMP
                            cursor.getInt(4)); // KEY_HTTP_METHOD
                }
            } catch (Exception e) {
                e.printStackTrace();
                lastErrMsg = e.getMessage();
            }
        }

        // The list always holds two entries: index 0 the request or null, index 1 the failure
        // message or null, which lets a caller tell an empty queue from an unreadable oldest row;
        // getMessage can itself be null.
        List<Object> result = new ArrayList<Object>();
        result.add(request);
        result.add(lastErrMsg);

        return result;
    }

    /**
     * Get a single request
     */
    public synchronized HttpRequest getRequest(final int id) {
        HttpRequest request = null;

        if (this.mDb.isOpen()) {
            // This projection fixes the column order itself, so indexes 0 to 4 do not depend on
            // the table layout.
            try (Cursor cursor = this.mDb.query(
                    TABLE_REQUESTS,
                    new String[]{KEY_ID, KEY_URL, KEY_BODY, KEY_TIMESTAMP, KEY_HTTP_METHOD},
                    KEY_ID + "=?",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    null,
                    null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String url = decrypt(cursor.getString(1));
                    String body = decrypt(cursor.getString(2));
                    request = new HttpRequest(
                            Integer.parseInt(cursor.getString(0)),
                            url,
                            body,
                            getTimestamp(cursor, 3),  // KEY_TIMESTAMP
                            cursor.getInt(4)    // KEY_HTTP_METHOD
                    );
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return request;
    }

    /**
     * Get all HTTP requests
     */
    @Deprecated
    public synchronized List<HttpRequest> getRequests() {
        List<HttpRequest> requestList = new ArrayList<HttpRequest>();
        String selectQuery = "SELECT * FROM " + TABLE_REQUESTS + " ORDER BY id ASC";
        // Reads in ascending id order, oldest first, without an isOpen check.
        try (Cursor cursor = this.mDb.rawQuery(selectQuery, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        String url = decrypt(cursor.getString(1));
                        String body = decrypt(cursor.getString(2));
                        HttpRequest request = new HttpRequest(
                                Integer.parseInt(cursor.getString(0)),
                                url,
                                body,
                                getTimestamp(cursor, 3), // KEY_TIMESTAMP
                                cursor.getInt(4)); // KEY_HTTP_METHOD
                        requestList.add(request);
                    } catch (Exception e) {
                        Log.d("Log", e.toString());
                    }
                } while (cursor.moveToNext());
            }
        }
        return requestList;
    }

    /**
     * Get number of HTTP requests
     */
    public synchronized int getRequestsCount() {
        int count = 0;
        if (this.mDb.isOpen()) {
            String countQuery = "SELECT  * FROM " + TABLE_REQUESTS;
            try (Cursor cursor = this.mDb.rawQuery(countQuery, null)) {
                // Counts the rows of the full SELECT * result rather than using COUNT(*); a closed
                // database gives 0.
                count = cursor.getCount();
            }
        }
        return count;
    }

    private synchronized String encrypt(final String text) throws UnsupportedEncodingException {
        // Null text throws NullPointerException here; the bytes are encrypted with
        // Config.customerKey and the result is Base64 text so it fits a TEXT column.
        byte[] textBytes = text.getBytes("UTF-8");
        byte[] textEnc = SimpleCryptoUtil.newEncrypt(textBytes, Config.customerKey);
        return SimpleCryptoUtil.encodeBase64(textEnc);
    }

    private synchronized String decrypt(final String text) throws UnsupportedEncodingException {
        byte[] textBytes = SimpleCryptoUtil.decodeBase64(text.getBytes("UTF-8"));
        byte[] textDec = SimpleCryptoUtil.newDecrypt(textBytes, Config.customerKey);
        // new String without a charset uses the platform default, which on Android is UTF-8,
        // matching the encoding used in encrypt.
        return new String(textDec);
    }

    /**
     * Add a log
     */
    public synchronized void addLog(final String troubleshootingID, final String log, final boolean encrypt) {
        // Each call builds a new VGSingleExecutor; unlike pruneMainLogs and pruneSubLogs, no await
        // follows run, and the job calls notifyJobDone once addLogImpl returns.
        VGSingleExecutor vgSingleExecutor = new VGSingleExecutor();
        vgSingleExecutor.run(new Runnable() {
            @Override
            public void run() {
                addLogImpl(troubleshootingID, log, encrypt);
                vgSingleExecutor.notifyJobDone();
            }
        });
    }

    private void addLogImpl(final String troubleshootingID, final String log, final boolean encrypt) {
        String logTmp = log;
        // The plain text always goes to the debug log first, whether or not the stored copy is
        // encrypted.
        Log.d(TAG + "_" + Config.vgSdkVer, logTmp);

        Log.d(TAG, "addLogImpl inside start: ");

        ContentValues values = new ContentValues();
        try {
            if (encrypt) {
                logTmp = encrypt(logTmp);
            }

            values.put(KEY_TROUBLESHOOTING_ID, troubleshootingID);
            // Stored as one string joined by a slash, so values 13 and 33 give "13/33".
            values.put(KEY_OS, Config.osVer + "/" + Config.sdkVer);
            values.put(KEY_SDK, Config.vgSdkVer);
            values.put(KEY_LOG, logTmp);
            // As in addRequest, the local formatted time replaces the column's UTC default.
            values.put(KEY_TIMESTAMP, getCurrentTimestamp());

            if (this.mDb.isOpen()) {
                this.mDb.insert(TABLE_LOGS, null, values);
            }
            Log.d(TAG, "addLogImpl inside done: ");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
    }

    /**
     * Keeps every row from the tenth-newest '---LOG START---' marker onward. With twelve markers
     * at ids 100, 200 up to 1200, the inner query takes 1200 down to 300, its minimum is 300 and
     * all ids below 300 are deleted. With fewer than ten markers the oldest marker is the cut-off;
     * with none, MIN is NULL, the comparison is never true and nothing is deleted.
     */
    private void pruneMainLogsImpl() {
        long start = 0, stop = 0;

        try {
            start = System.nanoTime(); // Time is in nanoseconds

            Log.d(TAG, "pruning main logs start (nanoseconds): " + start);

            // Delete every row older than the tenth most recent main log start marker
            final String rawQuery = "delete from " + TABLE_LOGS + " " +
                    "where id < (" +
                    "select min(id) from (" +
                    "select id from " + TABLE_LOGS + " " +
                    "where log = '---LOG START---' " +
                    "order by id desc limit 10" +
                    ")" +
                    ")";


            if (this.mDb.isOpen()) {
                this.mDb.execSQL(rawQuery);
            }
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }

        stop = System.nanoTime();

        // Dividing the nanoTime difference by one billion gives seconds, so 2,500,000 ns prints as
        // 0.0025.
        Log.d(TAG, "pruning main logs stop (nanoseconds): " + stop);

        // Get duration in nanoseconds and convert it to seconds by dividing it by 10^9
        Log.d(TAG, "pruning main logs duration: (seconds): " + ((stop - start) / 1000000000.0));
    }

    /**
     * Delete all logs older than the last ten main log starts
     */
    public synchronized void pruneMainLogs() {
        VGSingleExecutor vgSingleExecutor = new VGSingleExecutor();
        vgSingleExecutor.run(new Runnable() {
            @Override
            public void run() {
                pruneMainLogsImpl();
                vgSingleExecutor.notifyJobDone();
            }
        });
        // Unlike addLog, this calls await after run, still while holding the handler's lock.
        vgSingleExecutor.await();
    }

    /**
     * Works only after the highest '---LOG START---' id M, deleting from the first '---SUB-LOG
     * START---' marker up to, but not including, the fourth-newest one, so the last four sub-logs,
     * earlier main logs and rows between M and the first sub-log remain. With M at 50 and sub-log
     * markers at 60, 70, 80, 90, 100 and 110, the bounds are 60 and 80, deleting ids 60 to 79.
     * With four or fewer sub-log markers both bounds are the same id and nothing goes; with no
     * main marker every bound is NULL and nothing is deleted. LIKE without wildcards matches the
     * exact text, ignoring ASCII case.
     */
    private void pruneSubLogsImpl() {
        long start = 0, stop = 0;
        try {
            start = System.nanoTime(); // Time is in nanoseconds

            Log.d(TAG, "pruning sub logs start (nanoseconds): " + start);

            final String rawQuery = "delete from " + TABLE_LOGS + " " +
                    "where id >= (" +
                    "select min(id) from (" +
                    "select id from " + TABLE_LOGS + " " +
                    "where id > (" +
                    "select max(id) from logs where log like '---LOG START---'" +
                    ") " +
                    "and log like '---SUB-LOG START---' " +
                    "order by id asc limit 1" +
                    ")" +
                    ") " +
                    "and id < (" +
                    "select min(id) from (" +
                    "select id from " + TABLE_LOGS + " " +
                    "where id > (" +
                    "select max(id) from logs where log like '---LOG START---'" +
                    ") " +
                    "and log like '---SUB-LOG START---' " +
                    "order by id desc limit 4" +
                    ")" +
                    ")";

            if (this.mDb.isOpen()) {
                this.mDb.execSQL(rawQuery);
            }
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }

        stop = System.nanoTime();

        Log.d(TAG, "pruning sub logs stop (nanoseconds): " + stop);

        // Get duration in nanoseconds and convert it to seconds by dividing it by 10^9
        Log.d(TAG, "pruning sub logs duration: (seconds): " + ((stop - start) / 1000000000.0));
    }

    /**
     * Delete the sub-logs of the latest main log, keeping the last four
     */
    public synchronized void pruneSubLogs() {
        VGSingleExecutor vgSingleExecutor = new VGSingleExecutor();
        vgSingleExecutor.run(new Runnable() {
            @Override
            public void run() {
                pruneSubLogsImpl();
                vgSingleExecutor.notifyJobDone();
            }
        });
        // Same pattern as pruneMainLogs: run, then await inside the lock.
        vgSingleExecutor.await();
    }

    /**
     * Store the device model once in the environment table
     */
    public synchronized void addEnvironment() {
        // COUNT(*) always yields one row, so moveToFirst cannot come back empty; the model is
        // written only while the table is empty, keeping it to one row across calls. This query
        // runs without an isOpen check.
        try (Cursor cursor = this.mDb.rawQuery("SELECT COUNT(*) FROM " + TABLE_ENVIRONMENT, null)) {

            cursor.moveToFirst();
            if (cursor.getInt(0) == 0) {
                try {
                    String device = Utility.getDeviceModel();
                    ContentValues values = new ContentValues();
                    values.put(KEY_DEVICE, device);
                    if (this.mDb.isOpen()) {
                        this.mDb.insert(TABLE_ENVIRONMENT, null, values);
                    }
                } catch (Exception e) {
                    Log.e(TAG, TAG, e);
                }
            }
        }
    }

    public int getRequestMaxRow() {
        return this.mRequestMaxRow;
    }

    /**
     * Not synchronized and not applied at once: rows above a lowered cap are trimmed only by the
     * next addRequest.
     */
    public void setRequestMaxRow(int requestMaxRow) {
        this.mRequestMaxRow = requestMaxRow;
    }
}
