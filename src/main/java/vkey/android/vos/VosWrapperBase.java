/*
 * Bridges a native library with Android platform services. The static initializer loads the
 * library, and the static helpers supply device identifiers, file paths, asset contents,
 * protected-storage reads and writes, emulator signals and network results, mostly as byte arrays,
 * 0/1 ints or sentinel values instead of exceptions. The shared static ctx must be set before any
 * helper that uses it runs. Network calls go through the nested TTHelper: requestServerTime or
 * sendTrackingRequest replaces the shared helper and starts a background thread, and
 * getTrustedTimeStatus later reads the result, status code and end time that thread wrote.
 * callRestAPI instead blocks, polling a RestAPI object every 200 ms until its status becomes
 * nonzero.
 */
package vkey.android.vos;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.caldefen.vos.vslogger.LogLevel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import vkey.android.vos.EmulatorDetection.MainEmulatorDetector;

public class  VosWrapperBase {
    /**
     * Shared context read by nearly every helper below. It stays null until assigned from outside
     * this class, and helpers that dereference it outside a try block throw NullPointerException
     * if it is still unset.
     */
    protected static Context ctx = null;

    /**
     * Assigned only by detectBasicEmulator. checkSensorResults reads its sensor fields, so it must
     * run after detectBasicEmulator, or it dereferences null.
     */
    private static MainEmulatorDetector emulatorDetector;

    protected VosWrapperBase() {
    }

    /**
     * These native methods are bound to the library loaded in the static initializer. Calling one
     * before that load succeeds throws UnsatisfiedLinkError. The static synchronized ones lock on
     * the class object, so their calls are serialized against each other.
     */
    protected static synchronized native int celJwsVerifyNative(String tag);

    protected static synchronized native int cfoJwsVerifyNative(String tag);

    protected static synchronized native byte[] getMtlsCertificateNative();

    protected static synchronized native String getMtlsPasswordNative();

    protected static synchronized native String getCelJwsHashNative();

    protected static synchronized native String getCelPayloadNative();

    /**
     * Lowercase digits used by encodeHex, indexed by a nibble value 0 to 15.
     */
    private final static char[] hexArray = "0123456789abcdef".toCharArray();

    protected native int initVSSecureLog(final String jwsLoggerConfig);

    public native void setLoggerBaseUrl(final String url);

    public native void forceSyncLogs();

    /**
     * The trailing varargs are passed to native code as an Object array. A call with no extra
     * messages passes an empty array, not null.
     */
    public native void log(final LogLevel logLevel, short event, final String componentId, final String appId, final String ownerId, final String merchantId, Object... msgs);

    protected static native void logMetadata();

    public static native void  Log(final LogLevel logLevel, short event, final String componentId, final String appId, final String ownerId, final String merchantId, Object... msgs);


    static {
        // Only Exception subclasses such as SecurityException are caught and printed here. An
        // UnsatisfiedLinkError is an Error, so it propagates out of class initialization.
        try {
            System.loadLibrary("vosWrapperEx");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // get mac address
    private static byte[] getMacAddress() throws UnsupportedEncodingException {

        // Reads the connected Wi-Fi interface's MAC string and strips the colons, so
        // "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". That is returned as 12 UTF-8 bytes.
        WifiManager wifiMan = (WifiManager) ctx.getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();

        String macAddr = wifiInf.getMacAddress().replace(":", "");
        Log.d("VosWrapperBase", "Wifi: " + macAddr);

        return macAddr.getBytes("UTF8");
    }

    private static byte[] getSecureRandomBytes(int length) {

        byte[] toReturn = new byte[length];
        // A new SecureRandom is created on every call. A length of 0 gives an empty array, and a
        // negative length throws NegativeArraySizeException.
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(toReturn);

        return toReturn;
    }

    private static byte[] getPBKDF2(byte[] pwd, int pwdLen, byte[] salt, int keyLen) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Derives a key with 1000 iterations of HMAC-SHA1 PBKDF2. The password bytes are decoded
        // as UTF-8 into chars first. keyLen is in bytes and is multiplied by 8 because PBEKeySpec
        // takes bits, so keyLen 32 requests 256 bits and returns 32 bytes.
        String algorithm = "PBKDF2WithHmacSHA1";
        int iterations = 1000;

        String password = new String(pwd, "UTF-8");

        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyLen * 8);

        SecretKeyFactory f = SecretKeyFactory.getInstance(algorithm);

        return f.generateSecret(spec).getEncoded();
    }

    private static int getFilePathLength(String fileName)
    {
        try {

            // Counts the characters of filesDir + separator + fileName. For a filesDir of
            // "/data/data/x/files" (18 characters) and the name "k.dat" (5 characters), the result
            // is 18 + 1 + 5 = 24. The count equals getFilePath's byte count only when every
            // character encodes to one byte.
            String baseDir = ctx.getFilesDir().getAbsolutePath();

            String filepath = baseDir + File.separator + fileName;

            return filepath.length();

        } catch (Exception e) {

            // Any failure, such as ctx being null, falls back to the bare file name, so the length
            // still matches getFilePath's fallback.
            e.printStackTrace();

            String filepath = fileName;

            return filepath.length();
        }
    }

    private static byte[] getFilePath(String fileName)
    {
        try {

            String baseDir = ctx.getFilesDir().getAbsolutePath();

            String filepath = baseDir + File.separator + fileName;

            // Encodes with the platform default charset. On failure it returns the bare name's
            // bytes, keeping it in step with getFilePathLength.
            return filepath.getBytes();

        } catch (Exception e) {

            e.printStackTrace();

            String filepath = fileName;

            return filepath.getBytes();
        }

    }


    private static int getDefaultPathLength()
    {
        try {

            // Length of the files directory path with a trailing separator. A failure returns 0,
            // while getDefaultPath returns null in the same case.
            String baseDir = ctx.getFilesDir().getAbsolutePath();

            String path = baseDir + File.separator;

            return path.length();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return 0;
    }

    private static byte[] getDefaultPath()
    {
        try {

            String baseDir = ctx.getFilesDir().getAbsolutePath();

            String path = baseDir + File.separator;

            // Same string as getDefaultPathLength measures, encoded with the platform default
            // charset. A failure returns null.
            return path.getBytes();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }


    private static int getVADataLength(final String vaDataFilename, final int isCompletePath)
    {
        InputStream ins_va;

        try
        {
            // A value of 1 means a filesystem path. Any other value opens the name as an entry in
            // the app's bundled assets.
            if(isCompletePath == 1)
            {
                File _file = new File(vaDataFilename);

                ins_va = new BufferedInputStream(new FileInputStream(_file));
            }
            else
            {
                ins_va = ctx.getAssets().open(vaDataFilename);
            }

            // The stream's available() count, read once right after opening, is taken as the data
            // size. A missing file or any IOException returns -1 instead.
            int size_va = ins_va.available();
            ins_va.close();

            return size_va;
        }
        catch(IOException e)
        {

        }

        return -1;
    }

    private static byte[] getVAData(final String filename, final int isAbsolute)
    {
        byte[] array_va = null;
        InputStream ins_va;

        try
        {
            // Uses the same path-or-asset switch as getVADataLength. The buffer is sized from
            // available() and filled with a single read call. Any IOException returns null, or an
            // array already allocated but not fully read.
            if(isAbsolute == 1)
            {
                File _file = new File(filename);

                ins_va = new BufferedInputStream(new FileInputStream(_file));
            }
            else
            {
                ins_va = ctx.getAssets().open(filename);
            }

            int size_va = ins_va.available();
            array_va = new byte[size_va];
            ins_va.read(array_va);
            ins_va.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return array_va;
    }


    private static String getVAFilepath(final String _filename, final int isAbsolute)
    {
        // Only a value of 0 triggers the asset copy. Any other value returns the name unchanged.
        if(isAbsolute == 0) {

            // Names already starting with '/' are treated as paths and returned without copying.
            // An empty name throws StringIndexOutOfBoundsException here.
            if (_filename.charAt(0) == '/') {
                return _filename;
            }

            // The asset is copied to dataDir/files/<name>, so "fw/a.bin" lands at dataDir +
            // "/files/fw/a.bin". Missing parent directories are created first.
            String appDir = ctx.getApplicationInfo().dataDir + "/files/";

            File _file = new File(appDir + _filename);

            File _parentDir = _file.getParentFile();

            if (!_parentDir.exists())
                _parentDir.mkdirs();


            // Any earlier copy is deleted so the new file holds only this asset's bytes.
            if (_file.exists()) {

                _file.delete();
            }

            try (OutputStream out = new FileOutputStream(_file);
                 InputStream in = ctx.getAssets().open(_filename)) {

                byte[] buf = new byte[1024];

                int len;

                while ((len = in.read(buf)) > 0) {

                    out.write(buf, 0, len);
                }

                in.close();

                out.close();

            } catch (IOException e) {

                e.printStackTrace();

                // An empty string signals that the copy failed, for example when the asset does
                // not exist.
                return "";
            }

            return appDir + _filename;
        }
        else
        {
            return _filename;
        }

    }


    /**
     * Removes the temporary copy made by getVAFilepath, but only for isAbsolute 0. It returns 1
     * whether or not a file existed or the delete succeeded.
     */
    private static int deleteTempFW(final String _filename, final int isAbsolute)
    {
        if(isAbsolute == 0)
        {
            String appDir = ctx.getApplicationInfo().dataDir + "/files/";

            File _file = new File(appDir + _filename);

            if(_file.exists())
                _file.delete();
        }

        return 1;
    }

    private static byte[] getIMEI()
    {
        String deviceID = "";

        try
        {
            // Returns the device ID as default-charset bytes. A null ID, or any exception such as
            // SecurityException when the permission is missing, yields an empty array.
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            deviceID = tm.getDeviceId();

            if(deviceID == null)
                deviceID = "";
        }
        catch(Exception e)
        {
            deviceID = "";
            e.printStackTrace();
        }
        return deviceID.getBytes();
    }

    @SuppressLint("HardwareIds")
    private static byte[] getAndroidId()
    {
        String androidId = null;
        try {

            // Reads the ANDROID_ID secure setting. A null result is mapped to an empty string, so
            // the caller gets zero bytes.
            androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

            if(androidId == null)
                androidId = "";

        } catch (Exception e) {

            e.printStackTrace();
        }
        return androidId.getBytes();
    }

    private static byte[] getAppId()
    {
        String appId = "";

        // Uses the application's process name. A null name becomes an empty string, so the result
        // is never null.
        appId = ctx.getApplicationInfo().processName;

        if(appId == null)
            appId = "";

        return appId.getBytes();
    }

    private static String getDeviceModel()
    {
        // Manufacturer and model joined by one space.
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    private static String getOperatingSystem()
    {
        // The user-visible release string from Build.VERSION.
        return android.os.Build.VERSION.RELEASE;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    ////////Protected storage methods//////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////

    private static int checkIfTIDFileExist(String filename)
    {
        // Returns 1 when the file exists and 0 when it does not or when any exception occurs, for
        // example when the external files dir is null. From API 29 up, only the internal files dir
        // is checked.
        int status = 0;

        try {

            File internalFile;

            if (android.os.Build.VERSION.SDK_INT >= 29) {
                internalFile = new File(ctx.getFilesDir(), filename);
            }
            else {
                // Below API 29 the file lives three parents above the external files dir. With the
                // usual layout <root>/Android/data/<pkg>/files, that is <root>/Android. Migration
                // runs first so a copy left at the older two-parent location is found here.
                migrateTIDIfNeeded(filename);
                internalFile = new File(ctx.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile(), filename);
            }

            if (internalFile != null) {
                if (internalFile.exists())
                    status = 1;
            }

        }

        catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Reads the whole file or returns null when it is missing or unreadable. Read errors are
     * swallowed, so they cannot be told apart from a missing file.
     */
    private static byte[] readFromTIDFile(File internalFile)
    {
        byte[] bufferToRead = null;

        if (internalFile != null) {
            if (internalFile.exists()) {

                try(RandomAccessFile raf = new RandomAccessFile(internalFile, "r"))
                {
                    // The file length is cast to int, so the method assumes files well under 2 GB.
                    bufferToRead = new byte[(int) raf.length()];
                    raf.readFully(bufferToRead);
                }
                catch(Exception e)
                {

                }
            }
        }

        return bufferToRead;
    }

    /**
     * Resolves the file location the same way checkIfTIDFileExist does, but without migrating. It
     * never returns null: missing or unreadable data yields a zero-length array, the same as an
     * empty file.
     */
    private static byte[] readFromTIDFile(String filename) {

        byte[] bufferToRead = null;

        try {

            File internalFile;
            if (Build.VERSION.SDK_INT >= 29) {
                internalFile = new File(ctx.getFilesDir(), filename);
            }
            else {
                internalFile = new File (ctx.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile(), filename);
            }

            bufferToRead = readFromTIDFile(internalFile);

            if(bufferToRead == null)
            {
                // Below API 29, a missing shared-storage copy falls back to the internal files
                // dir.
                if (Build.VERSION.SDK_INT < 29) {

                    // Check the old location if file does not exist in the new one
                    internalFile = new File(ctx.getFilesDir(), filename);

                    bufferToRead = readFromTIDFile(internalFile);
                }
            }

        }

        catch (Exception e) {
            e.printStackTrace();
        }

        if(bufferToRead == null)
            bufferToRead = new byte[0];

        return bufferToRead;
    }

    /**
     * Returns 1 only when the whole buffer was written. bufferSize is not consulted; the full
     * array is written.
     */
    private static int writeToTIDFile(File internalFile, byte[] bufferToWrite, int bufferSize)
    {
        int status = 0;

        if (internalFile != null) {
            // Mode "rw" does not truncate, so deleting first keeps a shorter new buffer from
            // leaving stale tail bytes from the previous contents.
            if (internalFile.exists())
                internalFile.delete();

            try(RandomAccessFile raf = new RandomAccessFile(internalFile, "rw")) {

                raf.write(bufferToWrite);

                status = 1;
            }
            catch(Exception e)
            {

            }
        }

        return status;
    }

    /**
     * Writes to the same location readFromTIDFile reads first. Below API 29, a failed
     * shared-storage write, such as a missing storage permission, is retried in the internal files
     * dir, so the data may end up in either place. Returns 1 on success and 0 otherwise.
     */
    private static int writeToTIDFile(String filename, byte[] bufferToWrite, int bufferSize) {

        int status = 0;

        try {

            File internalFile;

            if (android.os.Build.VERSION.SDK_INT >= 29) {
                internalFile = new File(ctx.getFilesDir(), filename);
            }
            else {
                internalFile = new File(ctx.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile(), filename);
            }

            status = writeToTIDFile(internalFile, bufferToWrite, bufferSize);

            if(status != 1)
            {
                if (Build.VERSION.SDK_INT < 29) {

                    internalFile = new File(ctx.getFilesDir(), filename);

                    status = writeToTIDFile(internalFile, bufferToWrite, bufferSize);
                }
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }


    /**
     * Copies the file from the older location (two parents above the external files dir) to the
     * newer one (three parents up). This happens only when the new file is absent and the old one
     * exists. The old file is left in place, and copy errors are ignored.
     */
    private static void migrateTIDIfNeeded(final String filename)
    {
        File newFile;
        File oldFile;

        try {
            newFile = new File(ctx.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile(), filename);
            if (newFile.exists())
                return;

            oldFile = new File(ctx.getExternalFilesDir(null).getParentFile().getParentFile(), filename);

            if (!oldFile.exists())
                return;
        }

        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        try (InputStream is = new FileInputStream(oldFile)) {

            try (OutputStream os = new FileOutputStream(newFile)) {

                byte[] buf = new byte[1024];

                int bytesRead;
                while ((bytesRead = is.read(buf)) > 0) {
                    os.write(buf, 0, bytesRead);
                }
            }
        }

        catch (Exception ignored)
        {

        }

    }

    private static char[] encodeHex(byte[] data) {

        // Each byte becomes two characters, so the output is twice the input length.
        char[] out = new char[data.length << 1];

        // two characters from the hex value.
        for (int i = 0, j = 0; i < data.length; i++) {
            // The 0xF0 mask drops sign extension before the shift. For the byte 0xA7 (-89), (0xF0
            // & -89) is 0xA0, and >>> 4 gives 10, so the output is 'a' and then '7'.
            out[j++] = hexArray[(0xF0 & data[i]) >>> 4];
            out[j++] = hexArray[0x0F & data[i]];
        }

        return out;
    }

    private static String getAppSignerHash()
    {
        try {

            // Hashes the DER encoding of the first signing certificate with SHA-256 and returns 64
            // lowercase hex characters. It returns null when there are no signatures or any step
            // throws.
            Signature[] sign = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

            if(sign.length > 0)
            {
                Signature signature = sign[0];

                InputStream certStream = new ByteArrayInputStream(signature.toByteArray());
                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(certStream);

                byte[] appCert = x509Cert.getEncoded();

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.reset();

                String mAppCertSHA;
                mAppCertSHA = new String(encodeHex(md.digest(appCert)));

                return mAppCertSHA;
            }

        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Holds one HTTPS request's settings and its outcome. The outer class sets the plain fields
     * before calling fetch or send, and Thread.start makes them visible to the worker. result,
     * statusCode and endTime are volatile because the worker writes them while another thread
     * polls them.
     */
    private static class TTHelper {

        private volatile String result = null;
        private volatile int statusCode = 0;
        private String url;
        private String userId;
        private String userPassword;
        private int timeoutSeconds;
        private Context context;
        private volatile Date endTime;

        private byte[] requestBuffer;
        private int requestSize;

        private void setResult(String res){
            result = res;
        }

        public String getResult(){
            return result;
        }

        private void setStatusCode(int code){
            statusCode = code;
        }

        public int getStatusCode(){
            return statusCode;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date time){
            endTime = time;
        }

        public void fetch(final byte[] mtlsCert, final String mtlsPwd) {
            // The outcome is cleared before the worker starts, so a poller sees status 0 with a
            // null result, meaning pending, until the thread finishes.
            setResult(null);
            setStatusCode(0);
            setEndTime(null);

            final TTHelper self = this;

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    final int[] pStatus = new int[1];
                    String responseMsg;
                    try {
                        responseMsg = self.get_urlconnection(null, pStatus, mtlsCert, mtlsPwd);
                    } catch (SocketTimeoutException e) {
                        // Failures become negative codes: timeout -10306 and any other exception
                        // -10301. In the status block below, 401 maps to -10303, other 4xx to
                        // -10302, 5xx to -10304 and anything else non-2xx to -10307. For example,
                        // 403 / 100 is 4, so it maps to -10302.
                        setStatusCode(-10306);
                        return;
                    } catch (Exception e) {
                        setStatusCode(-10301);
                        return;
                    }
                    int status = pStatus[0];
                    if (status/100 != 2) {
                        Log.i("V-OS", "Server returned with error: " + status);

                        if (status == 401)
                            setStatusCode(-10303);
                        else if (status/100 == 4)
                            setStatusCode(-10302);
                        else if (status/100 == 5)
                            setStatusCode(-10304);
                        else
                            setStatusCode(-10307);

                        return;
                    }
                    // On a 2xx reply the status code stays 0, and the end time is recorded before
                    // the body. getTrustedTimeStatus needs both to be non-null before it reports
                    // success.
                    setEndTime(new Date());
                    setResult(responseMsg);
                }
            });
            t.start();
        }

        public void send(final byte[] mtlsCert, final String mtlsPwd) {
            // Same flow and status mapping as fetch, but it runs post_urlconnection to send
            // requestBuffer with POST.
            setResult(null);
            setStatusCode(0);
            setEndTime(null);

            final TTHelper self = this;

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    final int[] pStatus = new int[1];
                    String responseMsg;
                    try {
                        responseMsg = self.post_urlconnection(null, pStatus, mtlsCert, mtlsPwd);
                    } catch (SocketTimeoutException e) {
                        setStatusCode(-10306);
                        return;
                    } catch (Exception e) {
                        setStatusCode(-10301);
                        return;
                    }
                    int status = pStatus[0];
                    if (status/100 != 2) {
                        Log.i("V-OS", "Server returned with error: " + status);

                        if (status == 401)
                            setStatusCode(-10303);
                        else if (status/100 == 4)
                            setStatusCode(-10302);
                        else if (status/100 == 5)
                            setStatusCode(-10304);
                        else
                            setStatusCode(-10307);

                        return;
                    }
                    setEndTime(new Date());
                    setResult(responseMsg);
                }
            });
            t.start();
        }

        /**
         * Performs a GET and stores the HTTP code in pStatusCode[0]. It returns the body only for
         * 2xx codes and null otherwise. Exceptions are logged and rethrown so the worker thread
         * can map them to error codes.
         */
        public String get_urlconnection(String requestAuthorizationHeader, int[] pStatusCode, final byte[] mtlsCert, final String mtlsPwd) throws Exception {
            InputStream is = null;

            HttpsURLConnection conn = null;

            String responseBody = null;

            URL hostUrl = null;

            try {
                hostUrl = new URL(url);

                // Both timeouts are timeoutSeconds in milliseconds, so 15 becomes 15000. A value
                // of 0 gives HttpURLConnection's no-timeout behaviour.
                int timeoutConnection = (timeoutSeconds * 1000);
                int timeoutData = (timeoutSeconds * 1000);

                final String urlString = url;

                // A host is accepted only if it appears, ignoring case, somewhere in the
                // configured URL string and the platform's default verifier also accepts the
                // session.
                HostnameVerifier hv = new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {

                        if (urlString.toLowerCase().contains(s.toLowerCase())
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession)) {
                            return true;

                        } else {
                            return false;
                        }
                    }
                };

                // A non-HTTPS URL fails this cast with ClassCastException, which fetch reports as
                // -10301.
                conn = (HttpsURLConnection) hostUrl.openConnection();
                conn.setHostnameVerifier(hv);
                conn.setSSLSocketFactory(new TLSSocketFactory(hostUrl, mtlsCert, mtlsPwd));
                if (requestAuthorizationHeader != null)
                    conn.setRequestProperty("Authorization", requestAuthorizationHeader);
                conn.setReadTimeout(timeoutData);
                conn.setConnectTimeout(timeoutConnection);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                final int response = pStatusCode[0] = conn.getResponseCode();
                String authenticateHeaderField = conn.getHeaderField("WWW-Authenticate");
                // Only the first attempt answers a 401 challenge. The retry passes a non-null
                // header, so a second 401 is returned as is instead of recursing again.
                if (requestAuthorizationHeader == null && authenticateHeaderField != null && response == 401) {
                    String requestAuthorizationHeaderToSet = processChallenge(hostUrl, "GET", authenticateHeaderField);
                    if (requestAuthorizationHeaderToSet != null) {
                        return get_urlconnection(requestAuthorizationHeaderToSet, pStatusCode, mtlsCert, mtlsPwd);
                    }
                }

                if (response/100 == 2) {
                    is = conn.getInputStream();

                    responseBody = streamToString(is);
                }
            } catch (Exception e) {
                Log.d("V-OS.debug", "get_urlconnection: " + e.getMessage());
                throw e;
            } finally {
                // Runs after any retry, so the first connection is disconnected only once the
                // nested request has completed.
                if (is != null)
                    is.close();

                if (conn != null)
                    conn.disconnect();
            }

            return responseBody;
        }

        /**
         * POST counterpart of get_urlconnection, with the same status, retry and cleanup rules.
         */
        public String post_urlconnection(String requestAuthorizationHeader, int[] pStatusCode, final byte[] mtlsCert, final String mtlsPwd) throws Exception {

            InputStream is = null;

            HttpsURLConnection conn = null;

            String responseBody = null;

            URL hostUrl = null;

            try {
                hostUrl = new URL(url);

                int timeoutConnection = (timeoutSeconds * 1000);
                int timeoutData = (timeoutSeconds * 1000);

                final String urlString = url;

                HostnameVerifier hv = new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {

                        if (urlString.toLowerCase().contains(s.toLowerCase())
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession)) {
                            return true;

                        } else {
                            return false;
                        }
                    }
                };

                conn = (HttpsURLConnection) hostUrl.openConnection();
                conn.setHostnameVerifier(hv);
                conn.setSSLSocketFactory(new TLSSocketFactory(hostUrl, mtlsCert, mtlsPwd));

                if (requestAuthorizationHeader != null)
                    conn.setRequestProperty("Authorization", requestAuthorizationHeader);

                conn.setReadTimeout(timeoutData);
                conn.setConnectTimeout(timeoutConnection);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The whole requestBuffer is written before connect, because getOutputStream
                // already opens the connection. A null buffer throws here and is reported as
                // -10301. A 401 retry writes the buffer again on a new connection.
                conn.getOutputStream().write(requestBuffer);

                conn.connect();

                final int response = pStatusCode[0] = conn.getResponseCode();
                String authenticateHeaderField = conn.getHeaderField("WWW-Authenticate");
                if (requestAuthorizationHeader == null && authenticateHeaderField != null && response == 401) {
                    String requestAuthorizationHeaderToSet = processChallenge(hostUrl, "POST", authenticateHeaderField);
                    if (requestAuthorizationHeaderToSet != null) {
                        return post_urlconnection(requestAuthorizationHeaderToSet, pStatusCode, mtlsCert, mtlsPwd);
                    }
                }

                if (response/100 == 2) {
                    is = conn.getInputStream();

                    responseBody = streamToString(is);
                }
            }
            catch (Exception e)
            {
                throw e;
            }
            finally
            {
                if (is != null)
                    is.close();

                if (conn != null)
                    conn.disconnect();
            }

            return responseBody;
        }


        /**
         * Socket factory pinned to TLSv1.2. Every createSocket variant builds a fresh SSLContext
         * with this factory's key managers and a StrictTrustManager. It falls back to the factory
         * built in the constructor only when that fresh context cannot be created.
         */
        class TLSSocketFactory
                extends
                SSLSocketFactory {
            private final String TAG = TLSSocketFactory.class.getSimpleName();
            private SSLContext mSslContext;
            private SSLSocketFactory internalSSLSocketFactory;
            private KeyManager[] mKeyManagers = null;

            public TLSSocketFactory() throws NoSuchAlgorithmException,
                    KeyManagementException, KeyStoreException,
                    UnrecoverableKeyException {

                // Uses no client key material and the platform default key managers.
                mSslContext = SSLContext.getInstance("TLSv1.2");
                mSslContext.init(null, new TrustManager[]{new StrictTrustManager("TLSSocketFactory")},
                        null);
                internalSSLSocketFactory = mSslContext.getSocketFactory();
            }

            public TLSSocketFactory(URL hostUrl, final byte[] mtlsCert, final String mtlsPwd)
                    throws KeyManagementException, NoSuchAlgorithmException,
                    KeyStoreException, IOException,
                    CertificateException, UnrecoverableKeyException {

                TrustManager[] trustManagers = new TrustManager[1];

                int port;
                if (hostUrl.getPort() == -1)
                    port = hostUrl.getDefaultPort();
                else
                    port = hostUrl.getPort();

                trustManagers[0] = new StrictTrustManager("TLSSocketFactory", hostUrl.getHost(), port);

                KeyStore clientCert = KeyStore.getInstance("PKCS12");

                // The PKCS12 bytes are loaded with mtlsPwd, which serves as both the store
                // password and the key password. If either argument is null, mKeyManagers stays
                // null, and SSLContext.init then uses the provider's default key managers.
                if (mtlsCert != null && mtlsPwd != null) {
                    ByteArrayInputStream certInputStream  = new ByteArrayInputStream(mtlsCert);
                    clientCert.load(certInputStream, mtlsPwd.toCharArray());

                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    keyManagerFactory.init(clientCert, mtlsPwd.toCharArray());
                    mKeyManagers = keyManagerFactory.getKeyManagers();
                }

                mSslContext = SSLContext.getInstance("TLSv1.2");
                mSslContext.init(mKeyManagers, trustManagers, null);
                internalSSLSocketFactory = mSslContext.getSocketFactory();
            }

            @Override
            public String[] getDefaultCipherSuites() {
                return internalSSLSocketFactory.getDefaultCipherSuites();
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return internalSSLSocketFactory.getSupportedCipherSuites();
            }

            /**
             * A new TLSv1.2 context is built for each socket. Its exceptions reach createSocket,
             * which logs them and falls back to internalSSLSocketFactory.
             */
            private Socket vg_createSocket(String host, int port) throws IOException, UnknownHostException, NoSuchAlgorithmException, KeyManagementException {
                Log.d("ssl", "vg_createSocket host");
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

                sslContext.init(mKeyManagers, new TrustManager[]{new StrictTrustManager("vg_createSocket", host, port)}, null);

                return sslContext.getSocketFactory().createSocket(host, port);
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException,
                    UnknownHostException {
                Log.d(TAG, "createSocket(String host, int port) host: " + host);
                // Only KeyManagementException and NoSuchAlgorithmException trigger the fallback.
                // IOExceptions from connecting propagate to the caller.
                try {
                    return enableTLSOnSocket(vg_createSocket(host, port));
                } catch (KeyManagementException e) {
                    Log.e(TAG, TAG, e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, TAG, e);
                }
                return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
            }


            
            private Socket vg_createSocket(InetAddress host, int port) throws IOException, NoSuchAlgorithmException, KeyManagementException {
                Log.d("ssl", "vg_createSocket host");
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

                sslContext.init(mKeyManagers, new TrustManager[]{new StrictTrustManager("vg_createSocket", host.getHostName(), port)}, null);

                return sslContext.getSocketFactory().createSocket(host, port);
            }

            @Override
            public Socket createSocket(InetAddress host, int port)
                    throws IOException {
                Log.d(TAG, "createSocket(InetAddress host, int port) host: " + host);
                try {
                    return enableTLSOnSocket(vg_createSocket(host, port));
                } catch (KeyManagementException e) {
                    Log.e(TAG, TAG, e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, TAG, e);
                }
                return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host,
                        port));
            }

            
            private Socket vg_createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException, NoSuchAlgorithmException, KeyManagementException {
                Log.d("ssl", "vg_createSocket host");
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

                sslContext.init(mKeyManagers, new TrustManager[]{new StrictTrustManager("vg_createSocket", host, port)}, null);

                return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
            }

            @Override
            public Socket createSocket(String host, int port,
                                       InetAddress localHost, int localPort) throws IOException,
                    UnknownHostException {
                Log.d(TAG, "createSocket(String host, int port, InetAddress localHost, int localPort) host: " + host);
                try {
                    return enableTLSOnSocket(vg_createSocket(host, port, localHost, localPort));
                } catch (KeyManagementException e) {
                    Log.e(TAG, TAG, e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, TAG, e);
                }
                return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host,
                        port, localHost, localPort));
            }

            
            private Socket vg_createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException, NoSuchAlgorithmException, KeyManagementException
            {
                Log.d("ssl", "vg_createSocket host");
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

                sslContext.init(mKeyManagers, new TrustManager[]{new StrictTrustManager("vg_createSocket", address.getHostName(), port)}, null);

                return sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
            }


            @Override
            public Socket createSocket(InetAddress address, int port,
                                       InetAddress localAddress, int localPort) throws IOException {
                Log.d(TAG, "createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) host: " + address.getHostName());
                try {
                    return enableTLSOnSocket(vg_createSocket(address, port, localAddress, localPort));
                } catch (KeyManagementException e) {
                    Log.e(TAG, TAG, e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, TAG, e);
                }

                return enableTLSOnSocket(internalSSLSocketFactory.createSocket(
                        address, port, localAddress, localPort));
            }

            
            private Socket vg_createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, NoSuchAlgorithmException, KeyManagementException
            {
                Log.d("ssl", "vg_createSocket host");
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

                sslContext.init(mKeyManagers, new TrustManager[]{new StrictTrustManager("vg_createSocket", host, port)}, null);

                return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            }


            @Override
            public Socket createSocket(Socket socket, String host, int port,
                                       boolean autoClose) throws IOException {
                Log.d(TAG, "createSocket(Socket socket, String host, int port, boolean autoClose) host: " + host);
                try {
                    return enableTLSOnSocket(vg_createSocket(socket, host, port, autoClose));
                } catch (KeyManagementException e) {
                    Log.e(TAG, TAG, e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, TAG, e);
                }

                return enableTLSOnSocket(internalSSLSocketFactory.createSocket(socket,
                        host, port, autoClose));
            }

            /**
             * Reads the enabled protocols only for a debug log and returns the socket unchanged.
             * Null or non-SSL sockets pass straight through.
             */
            private Socket enableTLSOnSocket(Socket socket) {
                if(socket != null && (socket instanceof SSLSocket)) {
                    try {
                        String[] supportedProtocols = ((SSLSocket)socket).getEnabledProtocols();
                        Log.d("enableTLSOnSocket", "-- enableTLSOnSocket" + supportedProtocols);
                    }
                    catch(IllegalArgumentException e) {
                        Log.w(TAG, "Could not enable protocol/s, TLSv1, TLSv1.1, TLSv1.2"+ e.getMessage());
                    }
                }
                return socket;
            }
        }

        /**
         * Delegates server-chain validation to the platform default X509 trust manager, which is
         * looked up once per instance. The caller, host and port constructor arguments are not
         * stored.
         */
        class StrictTrustManager implements X509TrustManager {
            private final X509TrustManager defaultTrustManager = findDefaultTrustManager();

            public StrictTrustManager(String caller) {}

            public StrictTrustManager(String caller, String host, int port) {}

            // Platform trust manager used to validate server certificate chains
            private X509TrustManager findDefaultTrustManager() {
                // Passing a null KeyStore initializes the factory with the system CA store. The
                // first X509TrustManager found is used, and null is returned if none exists or
                // initialization throws.
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init((KeyStore) null);
                    for (TrustManager trustManager : factory.getTrustManagers()) {
                        if (trustManager instanceof X509TrustManager) {
                            return (X509TrustManager) trustManager;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void checkClientTrusted(X509Certificate[] xcs, String string)
                    throws CertificateException {
            }


            @Override
            public void checkServerTrusted(X509Certificate[] xcs, String string)
                    throws CertificateException {
                // Without a platform trust manager, every server chain is rejected.
                if (defaultTrustManager == null)
                    throw new CertificateException("No default trust manager available");

                defaultTrustManager.checkServerTrusted(xcs, string);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }

        /**
         * Joins lines without their terminators, so "a\nb\n" becomes "ab". The bytes are decoded
         * with the platform default charset.
         */
        private static String streamToString(InputStream is) throws IOException {
            StringBuilder sb = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }

        private MessageDigest createMessageDigest(String digAlg) throws Exception {
            return MessageDigest.getInstance(digAlg);
        }

        private String processChallenge(URL mTarget, String method, String authenticateHeaderField) throws Exception {
            String requestAuthorizationHeader;
            // Each Digest parameter must look like key="value". The first and last characters of
            // the value are stripped, and a token without '=' throws. Commas inside quoted values
            // do not split tokens.
            if (authenticateHeaderField.startsWith("Digest")) {
                String[] tokens = authenticateHeaderField.replaceFirst("Digest", "").split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                HashMap<String, String> keyValue = new HashMap<String, String>();
                for (String token : tokens) {
                    String[] tmp = token.trim().split("=", 2);
                    keyValue.put(tmp[0], tmp[1].substring(1, tmp[1].length() - 1));
                }
                if (keyValue.get("qop") != null && keyValue.get("qop").contains(","))
                    keyValue.put("qop", "auth");

                String uri = mTarget.getFile();

                MessageDigest md5Helper = createMessageDigest("MD5");

                // HA1 is the hex MD5 of userId:realm:password, and HA2 is the hex MD5 of
                // method:uri. Both are combined with the nonce, cnonce and qop into the response
                // hash.
                byte[] ha1Bytes = md5Helper.digest((userId + ":" + keyValue.get("realm") + ":" + userPassword).getBytes("US-ASCII"));
                String ha1 = new String(encodeHex(ha1Bytes));

                md5Helper.reset();
                byte[] ha2Bytes = md5Helper.digest((method + ":" + uri).getBytes("UTF-8"));
                String ha2 = new String(encodeHex(ha2Bytes));

                String cnonce = createCnonce();

                // The nonce count is fixed at 00000001 because each challenge is answered only
                // once. The qop value is copied back from the server, and a list is answered with
                // auth.
                byte[] responseBytes = md5Helper.digest((ha1 + ":" + keyValue.get("nonce") + ":00000001:" + cnonce + ":" + keyValue.get("qop") + ":" + ha2).getBytes("UTF-8"));
                String response = new String(encodeHex(responseBytes));

                requestAuthorizationHeader = "Digest username=\"" + userId + "\", realm=\"" + keyValue.get("realm") + "\", nonce=\"" + keyValue.get("nonce") + "\", uri=\"" + uri
                        + "\", response=\"" + response + "\", qop=\"" + keyValue.get("qop") + "\", nc=00000001, cnonce=\"" + cnonce + "\"";
            } else {
                // Any challenge that does not start with "Digest" gets Basic credentials. For
                // userId "u" and password "p", "u:p" encodes to "dTpw", giving "Basic dTpw".
                String authString = userId + ":" + userPassword;
                String authStringEnc = Base64.encodeToString(authString.getBytes(), 0, authString.getBytes().length, Base64.NO_WRAP);
                requestAuthorizationHeader = "Basic " + authStringEnc;
            }
            return requestAuthorizationHeader;
        }

        private String createCnonce() throws Exception {
            // The cnonce is the hex MD5 of the current epoch milliseconds, always 32 characters.
            // Two calls within the same millisecond produce the same value.
            MessageDigest md5Helper = createMessageDigest("MD5");

            String cnonce = Long.toString(System.currentTimeMillis());

            cnonce = new String(encodeHex(md5Helper.digest(cnonce.getBytes("US-ASCII"))));

            return cnonce;
        }
    }

    /**
     * Each request replaces this instance, so getTrustedTimeStatus always reads the most recent
     * request. An older request's thread keeps writing only to its own, now unreferenced,
     * instance.
     */
    private static volatile TTHelper helper = new TTHelper();

    /**
     * Starts a background GET and returns 0 immediately. The response body and status are
     * collected later through getTrustedTimeStatus.
     */
    private static int requestServerTime(String userId, String userPassword, String url, int timeoutSeconds, final byte[] mtlsCert, final String mtlsPwd) {

        helper = new TTHelper();

        helper.context = ctx.getApplicationContext();
        helper.userId = userId;
        helper.userPassword = userPassword;
        helper.url = url;
        helper.timeoutSeconds = timeoutSeconds;

        helper.fetch(mtlsCert, mtlsPwd);
        return 0;
    }

    /**
     * Starts a background POST of requestBuffer and returns immediately. timeoutSeconds is left at
     * 0, so the connection is opened with both timeouts at 0.
     */
    private static void sendTrackingRequest(String url, String username, String password, byte[] requestBuffer, int requestSize, final byte[] mtlsCert, final String mtlsPwd) {

        helper = new TTHelper();

        helper.context = ctx.getApplicationContext();
        helper.requestBuffer = requestBuffer;
        helper.requestSize = requestSize;
        helper.userId = username;
        helper.userPassword = password;
        helper.url = url;

        helper.send(mtlsCert, mtlsPwd);
    }

    /**
     * Reports the latest request's outcome through one-element out arrays; empty arrays are
     * skipped. While pending, errorCode is 123456 and null is returned. On failure, errorCode
     * holds the negative status code and null is returned.
     */
    private static String getTrustedTimeStatus(int[] errorCode, int[] delaySeconds) {

        final String retVal = helper.getResult();
        final int statusCode = helper.getStatusCode();

        if(retVal == null || helper.getEndTime() == null)
        {
            if(statusCode == 0)
            {
                if(errorCode.length > 0)
                    errorCode[0] = 123456;

                if(delaySeconds.length > 0)
                    delaySeconds[0] = 0;

                return null;
            }

            if(errorCode.length > 0)
                errorCode[0] = statusCode;

            if(delaySeconds.length > 0)
                delaySeconds[0] = 0;

            return null;
        }

        if(errorCode.length > 0)
            errorCode[0] = statusCode;

        // On success, delaySeconds is the whole number of seconds since the reply arrived, so a
        // reply received 2500 ms ago gives 2500 / 1000 = 2.
        if(delaySeconds.length > 0)
            delaySeconds[0] = (int)(new Date().getTime() - helper.getEndTime().getTime()) / 1000;

        return retVal;
    }


    /**
     * Returns retValue if the path exists and 1 - retValue otherwise. retValue 1 scores presence,
     * while retValue 0 scores absence.
     */
    private static int detectArtifactBased(String path, final int retValue)
    {
        File file = new File(path);

        if (file.exists()) {
            return retValue;
        }

        return 1 - retValue;
    }

    /**
     * A missing file scores 0 whatever retValue is. Otherwise it returns retValue if any line
     * contains property and 1 - retValue if none does, and a read error counts as not found.
     */
    private static int detectContentBased(String path, String property, final int retValue)
    {
        File file = new File(path);

        if (!file.exists()) {
            return 0;
        }

        boolean found = false;

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains(property)) {
                    found = true;
                    break;
                }
            }
        } catch (Exception ignore) {
        }

        if (found) {
            return retValue;
        }

        return 1 - retValue;
    }

    /**
     * Only the first build.prop line starting with key decides, by whether it contains value. The
     * prefix match also catches longer keys that begin with key. An absent key or an unreadable
     * file scores 0.
     */
    private static int detectSystemProperty(String key, String value, final int retValue)
    {
        File path = new File("/system/build.prop");

        try (BufferedReader br = new BufferedReader(new FileReader(path))) {

            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(key)) {
                    if (line.contains(value)) {
                        return retValue;
                    }

                    return 1 - retValue;
                }
            }

        } catch (Exception ignore) {
        }

        return 0;
    }


    /**
     * Sums eight probes, each scoring 0 or 1, so the result ranges from 0 to 8. Existing ppp,
     * switch, cpufreq and adb paths score 0, while an existing eth0 scores 1. For example, a
     * device with all five paths present, no /proc/ioports file and none of the build.prop keys
     * totals 1.
     */
    private static int isEmulator()
    {
        int emuIndex = 0;

        emuIndex += detectContentBased("/proc/ioports", "0ff :", 1);
        emuIndex += detectArtifactBased("/sys/devices/virtual/ppp", 0);
        emuIndex += detectArtifactBased("/sys/devices/virtual/switch", 0);
        emuIndex += detectArtifactBased("/sys/devices/system/cpu/cpu0/cpufreq", 0);
        emuIndex += detectArtifactBased("/sys/devices/virtual/misc/android_adb", 0);
        emuIndex += detectArtifactBased("/sys/class/net/eth0", 1);
        emuIndex += detectSystemProperty("rild.libpath", "/system/lib/libreference-ril.so", 1);
        emuIndex += detectSystemProperty("ro.build.display.id", "test-", 1);

        return emuIndex;
    }


    private static int detectBasicEmulator()
    {
        // A new detector replaces any earlier one on every call. checkSensorResults later reads
        // the sensor fields left by this run.
        emulatorDetector = new MainEmulatorDetector(ctx);

        emulatorDetector.detectStart();

        return emulatorDetector.isBasicEmulator();
    }


    private static int checkSensorResults()
    {
        int sensor1 = emulatorDetector.sensor1;
        int sensor2 = emulatorDetector.sensor2;
        int sensor3 = emulatorDetector.sensor3;

        int sensorCount = 3;
        int emuFound = 0;

        // -1 and -3 reduce sensorCount, but the decision below depends only on how many sensors
        // equal 1.
        if(sensor1 == -1 || sensor1 == -3)
            --sensorCount;

        if(sensor2 == -1 || sensor2 == -3)
            --sensorCount;

        if(sensor3 == -1 || sensor3 == -3)
            --sensorCount;

        if(sensor1 == 1)
            ++emuFound;

        if(sensor2 == 1)
            ++emuFound;

        if(sensor3 == 1)
            ++emuFound;

        //Only log if emu sensors were detected in all sensors;
        if(emuFound == 3)
        {
            VosWrapper.Log(LogLevel.LOG_LEVEL_ERROR, (short) 3, "vos-processor", "Nyn63BHCcXbmvDQRmGv2a7", "cC75KFnGNejEQXNEKBvJXZ", "Eqx6bNHcCRjuctS7dDxgHF");

            return 1;
        }

        return 0;
    }

    private static int isRunningInForeground() {

        // Returns 1 when a running process whose name equals the package name has foreground
        // importance. Processes with other names, such as a ":remote" suffix, do not count, and a
        // null process list returns 0.
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (appProcesses == null)
            return 0;

        final String packageName = ctx.getPackageName();

        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {

                return 1;
            }
        }
        return 0;
    }


    private static HashMap callRestAPI(final String url,
                                        final String method,
                                        final String username,
                                        final String password,
                                        final String jReq,
                                        final int timeout
    ) {
        // Blocks the calling thread, checking the request's status every 200 ms until it becomes
        // nonzero. An interrupt is swallowed and polling continues.
        RestAPI restAPI = new RestAPI(url);
        HashMap hashMap = new HashMap();
        restAPI.setMethod(method);
        restAPI.setCredentials(username, password);
        restAPI.setJBody(jReq);
        restAPI.setTimeout(timeout);
        restAPI.send();

        int status;

        while(true)
        {
            status = restAPI.getStatus();

            if(status != 0)
                break;
            try {
                Thread.sleep(200);
            } catch (final InterruptedException e) {
            }
        }

        final String jResp = restAPI.getResponse();
        // The map holds "status" as a decimal string, so 7 becomes "7", and "jResp" as the
        // response string RestAPI returned.
        hashMap.put("status",new Integer(status).toString());
        hashMap.put("jResp",jResp);


        return hashMap;
    }


}
