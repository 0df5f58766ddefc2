package com.caldefen.android.vguard;

import android.content.Context;

/**
 * The VGuard class for interacting with v-guard threat detection engine
 */
public interface VGuard {
	
	/**
	 * Check if VOS already started.
	 * 
	 * @return VOS has started
	 */
	public boolean getIsVosStarted();

	/**
	 * Gets troubleshooting Id.
	 * 
	 * @return Troubleshooting id
	 */
	public String getTroubleshootingId();
	public int getCustomerId();
	

	public void requestScan();
	
	/**
	 * Returns v-guard SDK version.
	 * 
	 * @return SDK version.
	 */
	public String sdkVersion();

	/**
	 * Returns password which use for protecting v-guard's local storage.
	 * 
	 * @return password
	 */
	public byte[] getPassword();

	/**
     * Encrypts input data using the internal customer key.
     * 
     * @param plaintext
     *            Data to be encrypted.
     * @return The ciphertext of the input encrypted, represented by byte array.
     */
    public byte[] encryptUsingCustomerKey(byte[] plaintext);

    /**
     * Decrypts input ciphertext using the internal customer key.
     * 
     * @param ciphertext
     *            Data to be decrypted.
     * @return The plaintext of the input data decrypted, represented by byte array.
     */
    public byte[] decryptUsingCustomerKey(byte[] ciphertext);
    
    /**
	 * Sets allowing the VOSHTTPClient connecting by the alternative if 
	 * "VOSHTTPClient" with the default configuration cannot connect the server.
	 * 
	 * @param enabled
	 */
	public void allowsArbitraryNetworking(boolean enabled);
	
	/**
	 * Sends device information stored within the V-Guard SDK to the server.
	 * 
	 * @return True if there is no error while sending the information. 
	 */
	public boolean sendDeviceInfo();
	
	/**
	 * Sets certificate server URL which vguard used to exchange digital signature information.
	 * Format: https://203.0.113.10:61233
	 */
	public void setThreatIntelligenceServerURL(String url);

	public void getSignatureFromWebService();

	/**
	 * VGuardActivity calls this from its onPause with the hook built in onCreate. That hook is
	 * null when the cast in onCreate failed after mVGuard was set.
	 */
	public void onPause(VGuardLifecycleHook hook);
	
	/**
	 * VGuardActivity calls this form, without a context, after super.onResume.
	 */
	public void onResume(VGuardLifecycleHook hook);
	
	/**
	 * Same as onResume(hook), but also receives a Context.
	 */
	public void onResume(VGuardLifecycleHook hook, Context context);
	
	/**
	 * Enabling or disabling sending stack trace log to vguard back-end system.
	 * 
	 * @param enable 
	 */
	public void setAllowSendStacktraceLog(boolean enable);
	
	
	/**
	 * Return an interface that provides a handle to access cryptographic
	 * functions protected by vGuard.
	 * 
	 * @return An interface that provides a handle to access cryptographic
	 * functions.
	 */
	public CryptoAPI getCrypto();
	
	
	/**
	 * Call when your application is closing to clean up resources.
	 */
	public void destroy();
	
	
	/**
	 * Locks VOS.
	 */
	public int lockVos();
	
	/**
	 * Setup the in-memory threshold for vguard components
	 * 
	 * @param conf MemoryConfiguration
	 */
	public void setMemoryConfiguration(MemoryConfiguration conf);
	
	/**
	 * Sets the maximum network retry time for connecting to VOS server and certificate server.
	 * 
	 * @param retryTimeMs
	 * 					Maximum time for VGuardManager to retry to reach the servers
	 */
	public void setMaximumNetworkRetryTime(int retryTimeMs);
	
	/**
	 * Sets the exception handler for VGuard.
	 *  
	 * @param exceptionHandler VGExceptionHandler
	 */
	public void setVGExceptionHandler(final VGExceptionHandler exceptionHandler);
	
	/**
	 * Reset this device's secure storage.
	 * 
	 * @return True if reset successful
	 */
	public boolean resetVOSTrustedStorage();
	
	/** 
	 * Clear all Threat Detection's value stored in secure storage. 
	 * 
	 * @return True if clear successful
	 */
	public boolean clearVOSTrustedStorage();
}
