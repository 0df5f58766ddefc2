package com.caldefen.android.vtap;

import com.caldefen.android.vtap.pki.DistinguishedName;

import java.util.ArrayList;

/**
 * The VTapInterface holds the declaration of the interface methods offered.
 */
public interface VTapInterface {
    /**
     * Types of additional data that can be set, read or disabled
     * separately.
     * 
     * @see #getAdditionalData(AdditionDataType type)
     * @see #setAdditionalData(AdditionDataType type, String data)
     */
    enum AdditionDataType {
        /**
         * Add new types at the end. ordinal() and values() follow declaration order, so inserting
         * a constant earlier shifts the ordinal of every constant after it.
         */
        MESSAGE_TYPE,
        PUSH_NOTIFICATION_REGISTER,
        MESSAGE_TYPE_SMP_MSG,
        MESSAGE_TYPE_ASP_CERT,
        MESSAGE_TYPE_SMP_CERT,
        MESSAGE_TYPE_ASP_DOC_CERT,
        MESSAGE_TYPE_AUTH,
        MESSAGE_TYPE_DOC_SIGN,
        /**
         * RENEW and EXPIRED variants exist only for ASP_CERT, SMP_CERT and ASP_DOC_CERT.
         * MESSAGE_TYPE_AUTH, MESSAGE_TYPE_DOC_SIGN and MESSAGE_TYPE_SMP_MSG have none.
         */
        MESSAGE_TYPE_ASP_CERT_RENEW,
        MESSAGE_TYPE_ASP_CERT_EXPIRED,
        MESSAGE_TYPE_SMP_CERT_RENEW,
        MESSAGE_TYPE_SMP_CERT_EXPIRED,
        MESSAGE_TYPE_ASP_DOC_CERT_RENEW,
        MESSAGE_TYPE_ASP_DOC_CERT_EXPIRED
    }

    /**
     * Type of a token, each with its numeric value.
     */
    enum TokenType {
        /**
         * Numeric values start at 2, so getValue() never equals ordinal(). For example, OTP has
         * ordinal 0 but value 2, and PKI has ordinal 1 but value 3. Use getValue() wherever the
         * number leaves this enum.
         */
        OTP(2),
        PKI(3),
        /**
         * UNKNOWN_TOKEN is a real constant with value 4, separate from null. Callers of
         * getTokenType should handle it as its own result.
         */
        UNKNOWN_TOKEN(4);

        /**
         * Set once per constant by the constructor and final, so a type's number cannot change at
         * run time.
         */
        private final int value;

        /**
         * Enum constructors are implicitly private. Each constant passes its value exactly once,
         * at class initialisation.
         */
        TokenType(int value) {
            this.value = value;
        }

        /**
         * There is no reverse lookup from number to constant here. Mapping an int back to a
         * TokenType means scanning values() and comparing getValue().
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Declaration of methods that handle Activity Life Cycle.
     */
    void setupVTap();

    /**
     * onPause, onResume and onDestroy belong to the Activity life cycle group declared with
     * setupVTap. Forward each one from the Activity callback of the same name.
     */
    void onPause();

    void onResume();

    void onDestroy();

    /**
     * Set the overriding host name for the specific component.
     * 
     * @param component
     *            The component to set host name for.
     * @param hostName
     *            The host name to set for the component.
     */
    void setHostName(String component, String hostName);
    
    /**
     * Set the overriding PKI host name.
     * 
     * @param hostName   The host name to set for PKI
     */
    void setPKIHostName(String hostName);

    /**
     * Set an additional data of the given type.
     * 
     * @param type
     *            the AdditionDataType
     * @param data
     *            the additional data
     * @return An {@link ErrorMsg}
     * @see AdditionDataType
     */
    int setAdditionalData(AdditionDataType type, String data);

    /**
     * Returns the previously stored additional data based on the
     * passed in AdditionDataType.
     * 
     * @param type
     *            the AdditionDataType
     * @return the additional data
     * @see AdditionDataType
     */
    String getAdditionalData(AdditionDataType type);

    /**
     * Disables a previously set additionalData based on the passed in
     * type.
     * 
     * @param type
     *            the AdditionDataType
     * @return the result if disabling additionalData is successful or not
     * @see AdditionDataType
     */
    int disableAdditionalData(AdditionDataType type);

    /**
     * Set the message type data.
     *
     * @param data
     *            the message type data
     * @return An {@link ErrorMsg}
     */
    int setMessageTypeData(String data);

    /**
     * Returns the token serial number.
     * 
     * @return the token serial number
     */
    String getTokenSerial();

    /**
     * Returns the tokenType of the passed serialNo parameter.
     * 
     * @return the token type.
     * @param serialNo
     *            the token serial number to check against
     * @see TokenType
     */
    TokenType getTokenType(String serialNo);

    /**
     * Set the host name for the threat intelligence server.
     * 
     * @param host
     *            Host name
     */
    void setThreatIntelligenceServerURL(String host);

    /**
     * Validates the given list of checksums.
     * 
     * @return true if successful; false if failed.
     */
    boolean validateCheckSum(ArrayList<String> arrayList);

    /**
     * Set the timeout value for service requests.
     * 
     * @param timeoutInSeconds
     *            Timeout value, in seconds.
     */
    void setTimeout(int timeoutInSeconds);
    
    
    /**
     * Set the OTP length.
     * 
     * @param length
     *            the OTP length
     * @return An {@link ErrorMsg}
     */
    int setOtpLength(int length);

    /**
     * Get the current timeout value.
     *
     * @return The time out value.
     */
    int getTimeout();

    /**
     * Returns the trusted time.
     * 
     * @return An integer value of the trusted time.
     */
    int getTrustedTime();

    /**
     * To register device for Push Notifications.
     * 
     * @param userId
     *            The user id requesting registration.
     * @param deviceId
     *            The device id of the registering user.
     * @param token
     *            The push notification token.
     * @return An {@link ErrorMsg}
     */
    int pushNotificationRegister(String userId, String deviceId, String token);

    /**
     * To register device for Push Notifications.
     * 
     * @param userId
     *            The user id requesting registration.
     * @param deviceId
     *            The device id of the registering user.
     * @param token
     *            The push notification token.
     * @param type
     *            The value of PNSType.
     * @return An {@link ErrorMsg}
     */
    int pushNotificationRegister(String userId, String deviceId, String token, PNSType type);

    /**
     * Send the device information using the user id.
     * 
     * @param userId
     *            The user id linked with the required device
     *            information.
     * @param userCategory
     *            the user category of the user.
     * @return An {@link RespMsg}
     */
    int sendDeviceInfo(String userId, int userCategory);

    /**
     * Checks for the device compatibility.
     * 
     * @return An {@link ErrorMsg}
     */
    int checkDeviceCompatibility();

    /**
     * Get Registered UserId.
     *
     * @return The <b>(nullable)</b> registered user id.
     */
    String getRegisteredUserId();

    /**
     * Get Registered DeviceId.
     *
     * @return The <b>(nullable)</b> registered device id.
     */
    String getRegisteredDeviceId();


    /**
     * Generates a time-based OTP for the given seed.
     * 
     * @param decimalStr
     *            the seed
     * @return The response array list
     */
    ArrayList<String> generateTOTP(int decimalStr);


    /**
     * Generates a challenge response for the given data.
     * 
     * @param CRData
     *            the challenge data
     * @return The response array list
     */
    ArrayList<String> generateCR(String CRData);

    /**
     * Generates a transaction signing response.
     * 
     * @param TxSData
     *            The transaction data.
     * @param TxSDesc
     *            The transaction description.
     * @return The response array list
     * @see #generateCR(String CRData)
     */
    ArrayList<String> generateTxS(String TxSData, String TxSDesc);


    /**
     * Send all logs to the server for troubleshooting purpose.
     * 
     * @return An {@link ErrorMsg}
     */
    int sendTroubleshootingLogs();
    
    /**
     * Allow or disallow sending troubleshooting logs automatically.
     */
    void setAllowAutoSendingTroubleshootingLog(boolean shouldAutoSend);

    /**
     * Allow or disallow sending the stacktrace to the server.
     * @param shouldSend true -send, false -not send.
     */
    void setAllowSendStacktraceLog(boolean shouldSend);

    /**
     * Returns the Troubleshooting ID.
     * 
     * @return Troubleshooting ID in string.
     */
    String getTroubleshootingId();


    /**
     * Authenticate a user&rsquo;s certificate.
     * 
     * @param userId
     *            The user id requesting authentication.
     * @param challenge
     *            The challenge string.
     * @return An {@link RespMsg}
     */
    int pkiFunctionAuthenticate(String userId, String challenge, boolean activationCode);

    /**
     * Signs a document using the user&rsquo;s keyset.
     * 
     * @param userId
     *            The user id requesting for a document to be signed by
     *            the certificate.
     * @param document
     *            Document to be signed.
     * @return An {@link RespMsg}
     */
    int pkiFunctionDocSign(String userId, String document, boolean activationCode);

    /**
     * Decrypts a vMessage.
     * 
     * @param messageBytes
     *            The vMessage content returned from the
     *            server.
     * @return The vMessage content
     */
    String vMessageDecrypt(byte[] messageBytes);

    /**
     * Acknowledge the receipient of an encrypted vMessage.
     * 
     * @param messageId
     *            The id of the vMessage to be acknowledged.
     * @return An {@link RespMsg}
     */
    int vMessageAck(String messageId);

    /**
     * Download messages.
     * 
     * @param userId
     *            The user id associated with the target certificate.
     * @param messageTypeTag
     *            User defined message type tag.
     * @param jsonData
     *            Request data.
     * @return The downloaded messages
     */
    String[] vMessageDownload(String userId, String messageTypeTag, String jsonData);

    /**
     * This method performs PKI changePIN.
     * 
     * @param pkiFuntionId
     *            {@link #PKI_FUNC_ID_AUTH}, {@link #PKI_FUNC_ID_V_MESSAGE}
     *            or {@link #PKI_FUNC_ID_DOCSIGN}.
     * @param currentPin
     *            The currently set PIN for the PKI function.
     * @param newPin
     *            The new PIN for the PKI function.
     * @return An {@link RespMsg}
     */
    int pkiFunctionChangePIN(int pkiFuntionId, String currentPin, String newPin);

    /**
     * This method checks the PIN of a PKI function.
     * 
     * @param pkiFuntionId
     *            {@link #PKI_FUNC_ID_AUTH}, {@link #PKI_FUNC_ID_V_MESSAGE}
     *            or {@link #PKI_FUNC_ID_DOCSIGN}.
     * @param pin
     *            The PIN for the PKI function
     * @param remember
     *            Whether to remember the PIN.
     * @return An {@link RespMsg}
     */
    int pkiFunctionCheckPIN(int pkiFuntionId, String pin, boolean remember);

    /**
     * De-register a specific PKI function.
     * 
     * @param pkiFuntionId
     *            {@link #PKI_FUNC_ID_AUTH}, {@link #PKI_FUNC_ID_V_MESSAGE}
     *            or {@link #PKI_FUNC_ID_DOCSIGN}.
     */
    void removePKIFunction(int pkiFuntionId);

    /**
     * To check if the PKI function given by pkiFuntionId has been
     * registered.
     * 
     * @param pkiFuntionId
     *            {@link #PKI_FUNC_ID_AUTH}, {@link #PKI_FUNC_ID_V_MESSAGE}
     *            or {@link #PKI_FUNC_ID_DOCSIGN}.
     * @return true if registered; false otherwise.
     */
    boolean isPKIFunctionRegistered(int pkiFuntionId);

    /**
     * Return the token serial number which is used for PKI
     * registration.
     * 
     * @return The serial number of the registered token.
     */
    String getPKITokenSerial();

    /**
     * Returns the registered user&rsquo;s certificate of the given type.
     * 
     * @param cerType
     *            The type of certificate.
     * @return The certificate
     */
    byte[] getCert(CertType cerType);

    /**
     * Download the certificate of the given type.
     *
     * @param functionId
     *            The PKI function of the certificate.
     * @param messageId
     *            The id of the message that holds the certificate.
     * @param messageType
     *            The type of that message.
     * @return An {@link ErrorMsg}
     */
    int pkiCertDownload(int functionId, String messageId, String messageType);

    /**
     * To send PKI certificate download request again
     * @param certType the type of certificate
     * @return An {@link ErrorMsg}
     */
    int pkiCertDownloadRetry(int certType);

    /**
     * To trigger the certificate push notification
     * @param certType the type of certificate
     * @return An {@link ErrorMsg}
     */
    int triggerCertPushNotification(int certType);

    /**
     * Add certificate(s) with the specified alias.
     * 
     * @param certList
     *            The certificates.
     * @param alias
     *            The alias number.
     * @return An {@link ErrorMsg}
     */
    int addCertWithAlias(ArrayList<String> certList, int alias);

    /**
     * This API is used to get all the current certificate aliases.
     * 
     * @return The certificate aliases
     */
    ArrayList<Object> getCertAliases();

    /**
     * Gets the certificate identified by the alias.
     * 
     * @param alias
     *            The alias number.
     * @return The certificate result
     */
    ArrayList<Object> getCertWithAlias(int alias);

    /**
     * Delete the certificate which was identified with the given alias
     * number.
     * 
     * @param alias
     *            The alias number.
     * @return An {@link ErrorMsg}
     */
    int deleteCertWithAlias(int alias);

    /**
     * Checks whether the given alias number is a certificate alias.
     *
     * @param alias
     *            The alias number.
     */
    int isCertAlias(int alias);

    /**
     * Perform an ECC signing operation with a SHA-1 hash.
     * 
     * @param digest
     *            A digest data in byte format.
     * @param alias
     *            The alias used in the ECC sign operation.
     * @return The signing result
     */
    ArrayList<Object> eccSha1SignWithAlias(byte[] digest, int alias);

    /**
     * Perform an ECC verifying operation with a SHA-1 hash.
     * 
     * @param digest
     *            A digest data in byte format.
     * @param signHex
     *            The signature.
     * @param alias
     *            The alias used in the ECC verify operation.
     * @return An {@link ErrorMsg}
     */
    int eccSha1VerifyWithAlias(byte[] digest, byte[] signHex, int alias);

    /**
     * Perform an ECC signing operation with a SHA-256 hash.
     * 
     * @param digest
     *            A digest data in byte format.
     * @param alias
     *            The alias used in the ECC sign operation.
     * @return The signing result
     */
    ArrayList<Object> eccSha256SignWithAlias(byte[] digest, int alias);

    /**
     * Perform an ECC verifying operation with a SHA-256 hash.
     * 
     * @param digest
     *            A digest data in byte format.
     * @param signHex
     *            The signature.
     * @param alias
     *            The alias used in the ECC verify operation.
     * @return An {@link ErrorMsg}
     */
    int eccSha256VerifyWithAlias(byte[] digest, byte[] signHex, int alias);

    /**
     * Perform an ECC signing operation.
     * 
     * @param digest
     *            A digest data in byte format.
     * @param alias
     *            The alias used in the ECC sign operation.
     * @return The signing result
     */
    ArrayList<Object> eccSignWithAlias(byte[] digest, int alias);

    /**
     * Perform an ECC verifying operation.
     * 
     * @param digest
     *            A digest data in byte format.
     * @param signHex
     *            The signature.
     * @param alias
     *            The alias used in the ECC verify operation.
     * @return An {@link ErrorMsg}
     */
    int eccVerifyWithAlias(byte[] digest, byte[] signHex, int alias);

    /**
     * Generates an ECC CSR with the given alias.
     * 
     * @param keysetHex
     *            The keyset input.
     * @param alias
     *            The alias number.
     * @return The CSR result
     */
    ArrayList<Object> generateEccCsrWithAlias(String keysetHex, int alias);

    /**
     * Delete the keyset which was identified with the given alias
     * number.
     * 
     * @param alias
     *            The alias number.
     * @return An {@link ErrorMsg}
     */
    int deleteEccKeyWithAlias(int alias);

    /**
     * This API is used to get all the current key aliases.
     * 
     * @return An array of key aliases.
     */
    ArrayList<Object> getKeyAliases();

    /**
     * Checks whether the given alias number is a key alias.
     *
     * @param alias
     *            The alias number.
     */
    int isKeyAlias(int alias);

    /**
     * Provides the hash of the DFP.
     * 
     * @return A string with the hashed DFP.
     */
    String getDFPHash();

    /**
     * Returns the SDK version.
     */
    String sdkVersion();

    /**
     * Generate a CSR and send it to the server.
     *
     * @param certType   Type of the certificate
     * @param distinguishedName  Distinguished name subject
     * @param pin PIN information
     * @param rememberPin whether to remember the PIN
     * @return An {@link ErrorMsg}
     */
    int generateCsrAndSend(int certType, DistinguishedName distinguishedName, String pin, boolean rememberPin);

    /**
     * Synchronous method to generate a CSR and send it to the server.
     *
     * @param certType   Type of the certificate
     * @param distinguishedName  Distinguished name subject
     * @param pin PIN information
     * @param rememberPin whether to remember the PIN
     * @return An {@link ErrorMsg}
     */
    int generateCsrAndSendSync(int certType, DistinguishedName distinguishedName, String pin, boolean rememberPin);

    /**
     * Returns the token firmware version.
     *
     * @param serialNo
     *            The token serial number to query.
     * @return The token firmware version
     */
    String getTokenFirmwareVersion(String serialNo);

    /**
     * Loads the token firmware.
     */
    int loadTokenFirmware(String serialNo, String activationCode, String pin);

    /**
     * Removes the firmware of the token with the given serial number.
     */
    int removeTokenFirmware(String serialNo);

    /**
     * Resets the token firmware.
     */
    int resetTokenFirmware();


    /**
     * To perform loading of token to VTAP
     *
     * @param serialNo
     *            Token serial number.
     * @return An {@link ErrorMsg}
     */
    int loadToken(String serialNo);

    /**
     * To perform removal of token from VTAP
     *
     * @param serialNo
     *            Token serial number.
     * @return An {@link ErrorMsg}
     */
    int unloadToken(String serialNo);

    /**
     * Get Token serial number of all the provisioned tokens.
     * @return Provisioned Token Serials
     */
    String[] getAllProvisionedTokens();

    /**
     * Checks whether provisioning is done.
     */
    boolean isProvisioningDone();

    /**
     * Reset the VOS trusted storage.
     * @return true if success
     */
    boolean resetVOSTrustedStorage();

    /**
     * Clear the VOS trusted storage.
     *
     * @return true if VOS trusted storage is cleared
     */
    public boolean clearVOSTrustedStorage();

    /**
     * To check & update ack token firmware
     *
     * @param serialList  List of serial numbers of ACK tokens
     * @return An {@link ErrorMsg}
     */
    int getLoadAckTokenFirmware(ArrayList<String> serialList);

    /**
     * To check & update ack token firmware
     *
     * @param serialList  List of serial numbers of ACK tokens
     * @param mandatory   If it is mandatory to perform firmware update
     * @return An {@link ErrorMsg}
     */
    int getLoadAckTokenFirmware(ArrayList<String> serialList, boolean mandatory);

    /**
     * Check if the PIN of a specific token is remembered
     *
     * @param serialNo
     *            TokenSerial Number
     */
    boolean isTokenPINRemembered(String serialNo);


    /**
     * Check if a specific token is registered
     *
     * @param serialNo
     *            TokenSerial Number
     */
    boolean isTokenRegistered(String serialNo);

    /**
     * To create a PIN for the specific token serial number.
     *
     * @param pinValue  PIN value
     * @param serialNo  Token serial number
     * @return An {@link ErrorMsg}
     */
    int createTokenPIN(String pinValue, String serialNo);

    /**
     * To change the PIN of the specific token serial number.
     */
    int changeTokenPIN(String currentPin, String newPin, String serialNo);

    /**
     * To check the PIN value against the stored token PIN
     * @param pinValue
     *            PIN
     * @param rememberPin
     *            To remember the token PIN
     * @param serialNo
     *            Token Serial Number which would be validated against
     * @return An {@link ErrorMsg}
     */
    int checkTokenPIN(String pinValue, boolean rememberPin, String serialNo);

    /**
     * To check the PIN value against the stored token PIN
     * @param pinValue
     *            Value of the PIN entered by the end user
     * @param rememberPin
     *            To remember the token PIN
     * @param serialNo
     *            Token Serial Number which would be validated against
     * @param type
     *            The type of check
     * @return An {@link ErrorMsg}
     */
    int checkTokenPIN(String pinValue, boolean rememberPin, String serialNo, int type);

    /**
     * To check if a specific PKI Function PIN has already been remembered
     *
     * @param pkiFuntionId
     *            {@link #PKI_FUNC_ID_AUTH}, {@link #PKI_FUNC_ID_V_MESSAGE}
     *            or {@link #PKI_FUNC_ID_DOCSIGN}
     */
    boolean isPKIFunctionPINRemembered(int pkiFuntionId);


    /**
     * PKI function ids accepted by pkiFunctionChangePIN, pkiFunctionCheckPIN, removePKIFunction,
     * isPKIFunctionRegistered and isPKIFunctionPINRemembered. They are plain ints, so the compiler
     * does not check that a caller passes one of 0, 1 or 2.
     */
    public static final int PKI_FUNC_ID_AUTH = 0;
    /**
     * pkiFunctionAuthenticate and pkiFunctionDocSign take a user id rather than one of these ids.
     * The function is implied by the method itself.
     */
    public static final int PKI_FUNC_ID_V_MESSAGE = 1;
    public static final int PKI_FUNC_ID_DOCSIGN = 2;

    // time-based (one-time password)
    public static final int SEED_TOTP1 = 0x01;
    /**
     * The seed constants run 1 to 4 with no gaps, written in hex but equal to small decimals. They
     * overlap numerically with PKI_FUNC_ID_V_MESSAGE and PKI_FUNC_ID_DOCSIGN (1 and 2) and with
     * TokenType.OTP's value 2. An int alone does not show which set it came from.
     */
    public static final int SEED_TOTP2 = 0x02;

    // challenge response
    public static final int SEED_CR = 0x03;

    /**
     * New seed kinds should take the next free value, 5. Reusing 1 to 4 would make two seed kinds
     * indistinguishable.
     */
    public static final int SEED_TXS = 0x04;

}
