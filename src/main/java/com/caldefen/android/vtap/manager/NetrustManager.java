/*
 * Wraps a key-and-certificate store reached through the pkiTAInterface singleton. Each public
 * method passes its arguments to the matching pkiTAInterface call, writes a trace entry to
 * VTapTroubleShootHandler and an info entry to VosLogger, and turns the native status into a fixed
 * result code between 42000 and 42023. Native success is recognised only by
 * VTapConstants.VTAP_TA_FUNC_OK, and each operation maps the remaining statuses to one or two
 * codes, so the raw native status reaches only the logs. Methods that also return data give an
 * ArrayList<Object> holding the data and that code, while the rest return the code as an int.
 * pemToDer is the one helper, turning PEM text into DER bytes before certificates are stored.
 */
package com.caldefen.android.vtap.manager;

import android.content.Context;
import android.util.Base64;

import com.caldefen.android.vtap.troubleshoot.VTapTroubleShootHandler;
import com.caldefen.android.vtap.troubleshoot.VosLogger;
import com.caldefen.android.vtap.utility.VTapConstants;
import com.caldefen.android.vtap.utility.VTapUtility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vkey.android.pki.pkiTAInterface;

public class NetrustManager {
    /**
     * Tag passed as the first argument of every VosLogger entry this class writes.
     */
    private static final String CLASS_NAME = "NetrustManager          ";
    private VosLogger mVosLogger;
    /**
     * Kept so each call can look up the pkiTAInterface and VTapTroubleShootHandler singletons
     * afresh, whereas the logger is fetched once in the constructor.
     */
    private Context context;

    /**
     * Decodes the base64 body of one PEM block. Returns an empty array, never null, when pem is
     * null or does not fit the pattern, so callers always receive a byte array.
     */
    private byte[] pemToDer(String pem) {
        if (pem != null) {
            // (?s) lets the dot cross newlines so a multi-line base64 body is captured; the outer
            // dash pairs enclose the BEGIN and END labels, and group 1 is everything between them.
            Pattern pattern = Pattern.compile("(?s)-{5}.*?-{5}(.*?)-{5}.*?-{5}");
            // trim strips surrounding whitespace; without it a trailing newline would make
            // matches() fail, because matches() needs the whole string to fit the pattern.
            Matcher matcher = pattern.matcher(pem.trim());
            if (matcher.matches()) {
                return Base64.decode(matcher.group(1), Base64.DEFAULT);
            }
        }

        return new byte[0];
    }

    /**
     * The context is stored for later singleton lookups, and the VosLogger instance is taken once
     * here.
     */
    public NetrustManager(Context context){
        this.context = context;
        this.mVosLogger = VosLogger.getInstance(context);
    }
    // ECC Crypto Commands
    public ArrayList<Object> generateEccCsrWithAlias(String inputString, int keyAlias)
    {
        // Asks the native layer to build a CSR for keyAlias into a buffer and unpacks the reply.
        // The list starts with the status code: 42001 alone on native failure, 42000 alone if the
        // buffer is judged empty, and otherwise 42000 followed by the CSR text, the base64
        // signature and the PEM certificate. The code comes first here, unlike the sign and query
        // methods, where data comes first.
        final String log = "generateEccCsrWithAlias: ";
        // Used both as the array length and as the capacity the native call is told it may fill.
        int outputLength = 2048;
        boolean isCsrEmpty;
        ArrayList<Object> returnArrayList = new ArrayList<Object>();
        int sectionLength;
        byte [] bCsrLength;
        byte [] bCsr;
        byte [] bSignLength;
        byte [] bSign;
        byte [] bCertLength;
        byte [] bCert;
        String csr,csrCert,signature,pregenCert;

        byte[] bEccResponse = new byte[outputLength];
        int generateEccCsrWithAliasResult = pkiTAInterface.getInstance(this.context).generateEccCsrWithAlias(inputString, keyAlias, bEccResponse, outputLength);
        VTapTroubleShootHandler.getInstance(this.context).addTraceLog("generateEccCsrWithAliasResult : "+generateEccCsrWithAliasResult, true);
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ","generateEccCsrWithAlias - Result: "+ generateEccCsrWithAliasResult, true);

        // Used only for the emptiness test below; the CSR that is returned comes from the
        // length-prefixed section instead.
        csr = new String(VTapUtility.trim(bEccResponse));

        // Defaults, so that absent sections still fill their slots with empty strings.
        csrCert ="";
        signature = "";
        pregenCert = "";

        if(generateEccCsrWithAliasResult == VTapConstants.VTAP_TA_FUNC_OK){
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+42000, true);
            mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+42000, true);
            // The status goes into slot 0 before any data.
            returnArrayList.add(42000);

            isCsrEmpty = csr.isEmpty();
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog("isCsrEmpty:"+isCsrEmpty, true);
            if(!csr.isEmpty()){
                // Response layout: little-endian length-prefixed CSR, signature and optional certificate
                int startIndex = 0 ;
                // Worked example: if bytes 0–3 are 10 01 00 00, little-endian reading gives a CSR
                // length of 272, so the CSR occupies bytes 4–275 and the signature length sits at
                // 276–279. Each step moves startIndex to the old endIndex, then advances endIndex
                // by either a 4-byte prefix or a section length.
                int endIndex = 4 ;
                bCsrLength = Arrays.copyOfRange(bEccResponse,startIndex,endIndex);
                if(bCsrLength.length==4){
                    startIndex = endIndex ;
                    sectionLength = ByteBuffer.wrap(bCsrLength).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    endIndex = endIndex+sectionLength;
                    bCsr = Arrays.copyOfRange(bEccResponse, startIndex, endIndex);
                    // The CSR section becomes text directly through the platform default charset,
                    // whereas the signature and certificate sections are base64-encoded below.
                    csrCert = new String(bCsr);
                    startIndex = endIndex ;
                    endIndex = endIndex+4 ;
                    bSignLength = Arrays.copyOfRange(bEccResponse, startIndex, endIndex);
                    if(bSignLength.length==4){
                        startIndex = endIndex ;
                        sectionLength = ByteBuffer.wrap(bSignLength).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        endIndex = endIndex+sectionLength;
                        bSign = Arrays.copyOfRange(bEccResponse, startIndex, endIndex);
                        // Base64.DEFAULT inserts line breaks; trim removes only the trailing one,
                        // so internal line breaks stay in the signature string.
                        signature = Base64.encodeToString(bSign,Base64.DEFAULT).trim();
                        startIndex = endIndex ;
                        endIndex = endIndex+4 ;
                        bCertLength = Arrays.copyOfRange(bEccResponse, startIndex, endIndex);
                        if(bCertLength.length==4){
                            startIndex = endIndex ;
                            sectionLength = ByteBuffer.wrap(bCertLength).order(ByteOrder.LITTLE_ENDIAN).getInt();
                            // A zero length leaves pregenCert as the empty string; otherwise the
                            // DER bytes are base64-encoded and wrapped in BEGIN and END
                            // CERTIFICATE lines to form PEM.
                            if(sectionLength>0){
                                endIndex = endIndex+sectionLength;
                                bCert = Arrays.copyOfRange(bEccResponse, startIndex, endIndex);
                                pregenCert = "-----BEGIN CERTIFICATE-----\n"+Base64.encodeToString(bCert,Base64.DEFAULT).trim()+"\n-----END CERTIFICATE-----\n";
                            }
                        }
                    }
                }
                // These three entries are added whenever the buffer is non-empty, even if a prefix
                // check failed; in that case the later slots keep their empty defaults.
                returnArrayList.add(csrCert) ;
                returnArrayList.add(signature) ;
                returnArrayList.add(pregenCert) ;
            }

        }else{
            // The raw native status is logged here, but the caller only sees 42001.
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+generateEccCsrWithAliasResult, true);
            mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+generateEccCsrWithAliasResult, true);
            returnArrayList.add(42001);
        }

        return returnArrayList;
    }

    /**
     * Returns 42002 when the native delete succeeds and 42003 for any other native status.
     */
    public int deleteEccKeyWithAlias(int keyAlias){
        final String log = "deleteEccKeyWithAlias: ";
        int result = pkiTAInterface.getInstance(this.context).deleteEccKeyWithAlias(keyAlias);
        if(result == VTapConstants.VTAP_TA_FUNC_OK){
            result = 42002;
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
        }else{
            // The trace entry is written before the reassignment below, so it records the raw
            // native status, while the VosLogger line after the branch records the mapped code.
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
            result = 42003;
        }
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+result, true);
        return result;
    }

    /**
     * Signs inputData with the key under keyAlias; the native call reports its status through the
     * one-element returnValue array. Slot 0 holds the signature bytes, added whatever the status,
     * and slot 1 holds 42004 or 42005.
     */
    public ArrayList<Object> eccSignWithAlias(byte[] inputData, int keyAlias) {
        final String log = "eccSignWithAlias: ";
        ArrayList<Object> returnArrayList = new ArrayList<Object>();
        int[] returnValue = {0};

        byte[] result = pkiTAInterface.getInstance(this.context).eccSignWithAlias(inputData, keyAlias, returnValue);
        returnArrayList.add(result);
        if(returnValue[0] == VTapConstants.VTAP_TA_FUNC_OK){
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+42004, true);
            returnArrayList.add(42004);
        }else{
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+returnValue[0], true);
            returnArrayList.add(42005);
        }
        // VosLogger receives the raw native status here, not the mapped code, unlike the
        // int-returning methods.
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+returnValue[0], true);
        return returnArrayList;
    }

    /**
     * Same flow, list layout and codes as eccSignWithAlias, but it calls the native SHA-1 variant.
     */
    public ArrayList<Object> eccSha1SignWithAlias(byte[] inputData, int keyAlias) {
        final String log = "eccSha1SignWithAlias: ";
        ArrayList<Object> returnArrayList = new ArrayList<Object>();
        int[] returnValue = {0};

        byte[] result = pkiTAInterface.getInstance(this.context).eccSha1SignWithAlias(inputData, keyAlias, returnValue);
        returnArrayList.add(result);
        if(returnValue[0] == VTapConstants.VTAP_TA_FUNC_OK){
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+42004, true);
            returnArrayList.add(42004);
        }else{
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+returnValue[0], true);
            returnArrayList.add(42005);
        }
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+returnValue[0], true);
        return returnArrayList;
    }

    /**
     * Same flow, list layout and codes as eccSignWithAlias, but it calls the native SHA-256
     * variant.
     */
    public ArrayList<Object> eccSha256SignWithAlias(byte[] inputData, int keyAlias) {
        final String log = "eccSha256SignWithAlias: ";
        ArrayList<Object> returnArrayList = new ArrayList<Object>();
        int[] returnValue = {0};

        byte[] result = pkiTAInterface.getInstance(this.context).eccSha256SignWithAlias(inputData, keyAlias, returnValue);
        returnArrayList.add(result);
        if(returnValue[0] == VTapConstants.VTAP_TA_FUNC_OK){
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+42004, true);
            returnArrayList.add(42004);
        }else{
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+returnValue[0], true);
            returnArrayList.add(42005);
        }
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+returnValue[0], true);
        return returnArrayList;
    }

    /**
     * Returns 42006 when the native verify reports VTAP_TA_FUNC_OK and 42007 for every other
     * status, so the caller gets the same 42007 whatever the native reason.
     */
    public int eccVerifyWithAlias(byte[] inputData, byte[] signData, int keyAlias){
        final String log = "eccVerifyWithAlias: ";
        int result = pkiTAInterface.getInstance(this.context).eccVerifyWithAlias(inputData, signData, keyAlias);
        if(result == VTapConstants.VTAP_TA_FUNC_OK){
            result = 42006;
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
        }else{
            // Traced before remapping, so the trace holds the native status.
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
            result = 42007;
        }
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+result, true);
        return result;
    }

    /**
     * Same mapping as eccVerifyWithAlias, but it calls the native SHA-1 variant.
     */
    public int eccSha1VerifyWithAlias(byte[] inputData, byte[] signData, int keyAlias){
        final String log = "eccSha1VerifyWithAlias: ";
        int result = pkiTAInterface.getInstance(this.context).eccSha1VerifyWithAlias(inputData, signData, keyAlias);
        if(result == VTapConstants.VTAP_TA_FUNC_OK){
            result = 42006;
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
        }else{
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
            result = 42007;
        }
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+result, true);
        return result;
    }

    /**
     * Same mapping as eccVerifyWithAlias, but it calls the native SHA-256 variant.
     */
    public int eccSha256VerifyWithAlias(byte[] inputData, byte[] signData, int keyAlias){
        final String log = "eccSha256VerifyWithAlias: ";
        int result = pkiTAInterface.getInstance(this.context).eccSha256VerifyWithAlias(inputData, signData, keyAlias);
        if(result == VTapConstants.VTAP_TA_FUNC_OK){
            result = 42006;
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
        }else{
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
            result = 42007;
        }
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+result, true);
        return result;
    }

    // Certificate Commands
    public int addCertWithAlias(ArrayList<String> inputCerts, int certAlias){
        // inputCerts must hold at least three entries: only indices 0 to 2 are read, and each null
        // or non-PEM entry becomes an empty byte array instead of causing a failure.
        final String log = "addCertWithAlias: ";
        ArrayList<byte[]> certs = new ArrayList<byte[]>();
        for(int i = 0 ; i <3;i++ ) {
            certs.add(pemToDer(inputCerts.get(i)));
        }

        // The three DER arrays go to the native call in list order; success maps to 42008 and any
        // other status to 42009.
        int result = pkiTAInterface.getInstance(this.context).addCertWithAlias(certs,certAlias);
        if(result == VTapConstants.VTAP_TA_FUNC_OK) {
            result = 42008;
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
        }else{
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
            result = 42009;
        }
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+result, true);
        return result;
    }

    /**
     * Slot 0 is the list of certificate byte arrays exactly as the native call returns it, not
     * converted back to PEM; slot 1 is 42010 or 42011.
     */
    public ArrayList<Object> getCertWithAlias(int certAlias){
        final String log = "getCertWithAlias: ";
        ArrayList<Object> returnArrayList = new ArrayList<Object>();
        int[] returnValue = {0};

        ArrayList<byte []> result = pkiTAInterface.getInstance(this.context).getCertWithAlias(certAlias,returnValue);
        returnArrayList.add(result);
        if(returnValue[0] == VTapConstants.VTAP_TA_FUNC_OK){
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+42010, true);
            returnArrayList.add(42010);
        }else{
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+returnValue[0], true);
            returnArrayList.add(42011);
        }
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+returnValue[0], true);
        return returnArrayList;
    }

    /**
     * Returns 42012 on native success and 42013 otherwise, tracing the raw status before remapping
     * on failure.
     */
    public int deleteCertWithAlias(int certAlias){
        final String log = "deleteCertWithAlias: ";
        int result = pkiTAInterface.getInstance(this.context).deleteCertWithAlias(certAlias);
        if(result == VTapConstants.VTAP_TA_FUNC_OK) {
            result = 42012;
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
        }else{
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
            result = 42013;
        }
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+result, true);
        return result;
    }

    // Query Token
    public int isKeyAlias(int alias){
        // Three outcomes: 42022 on VTAP_TA_FUNC_OK, 42023 when the native status is exactly
        // -30505, and 42018 for any other status.
        final String log = "isKeyAlias: ";
        int result = pkiTAInterface.getInstance(this.context).isKeyAlias(alias);
        if(result == VTapConstants.VTAP_TA_FUNC_OK) {
            result = 42022;
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
        }else{
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
            // The raw status has already been traced at this point, so the log keeps it even
            // though it is replaced here.
            if(result == -30505){
                result = 42023;
            }else{
                result = 42018;
            }
        }
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+result, true);
        return result;
    }
    /**
     * Mirrors isKeyAlias: it shares 42022 and the -30505 to 42023 mapping, but uses 42019 for
     * other failures.
     */
    public int isCertAlias(int alias){
        final String log = "isCertAlias: ";
        int result = pkiTAInterface.getInstance(this.context).isCertAlias(alias);
        if(result == VTapConstants.VTAP_TA_FUNC_OK) {
            result = 42022;
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
        }else{
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
            if(result == -30505){
                result = 42023;
            }else{
                result = 42019;
            }
        }
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+result, true);
        return result;
    }
    /**
     * Slot 0 is the int array of aliases from the native call, added whatever the status; slot 1
     * is 42014 or 42015, read from the out-parameter.
     */
    public ArrayList<Object> getKeyAliases(){
        final String log = "getKeyAliases: ";
        ArrayList<Object> returnArrayList = new ArrayList<Object>();
        int[] returnValue = {0};
        int[] result = pkiTAInterface.getInstance(this.context).getKeyAliases(returnValue);
        returnArrayList.add(result);
        if(returnValue[0] == VTapConstants.VTAP_TA_FUNC_OK){
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+42014, true);
            returnArrayList.add(42014);
        }else{
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+returnValue[0], true);
            returnArrayList.add(42015);
        }
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+returnValue[0], true);
        return returnArrayList;
    }

    /**
     * Same layout as getKeyAliases for certificate aliases, with codes 42016 and 42017.
     */
    public ArrayList<Object> getCertAliases(){
        final String log = "getCertAliases: ";
        ArrayList<Object> returnArrayList = new ArrayList<Object>();
        int[] returnValue = {0};

        int[] result = pkiTAInterface.getInstance(this.context).getCertAliases(returnValue);
        returnArrayList.add(result);
        if(returnValue[0] == VTapConstants.VTAP_TA_FUNC_OK){
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+42016, true);
            returnArrayList.add(42016);
        }else{
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+returnValue[0], true);
            returnArrayList.add(42017);
        }
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+returnValue[0], true);
        return returnArrayList;
    }

    /**
     * Returns 42020 on native success and 42021 otherwise; the native status itself shows up only
     * in the trace entry on failure.
     */
    public int resetTokenFirmware(){
        final String log = "resetTokenFirmware: ";
        int result = pkiTAInterface.getInstance(this.context).resetTokenFirmware();
        if(result == VTapConstants.VTAP_TA_FUNC_OK) {
            result = 42020;
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
        }else{
            VTapTroubleShootHandler.getInstance(this.context).addTraceLog(log+""+result, true);
            result = 42021;
        }
        mVosLogger.addLogInfo(this.CLASS_NAME, "Netrust  ",log+""+result, true);
        return result;
    }
}
