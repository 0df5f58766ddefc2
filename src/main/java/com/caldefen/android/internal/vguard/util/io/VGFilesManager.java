package com.caldefen.android.internal.vguard.util.io;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.caldefen.android.internal.vguard.models.Signature;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.util.VGSingleExecutor;
import com.caldefen.android.vguard.VGException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Keeps app data files that ship as assets in sync with their copies in the internal files
 * directory, and chooses which copy gets loaded.
 */
public class VGFilesManager {
	
	private static final String REGEX_MESSAGE = "[\\[\\]]";
	
	private static final String TAG = "VGFilesManager";
	
	private Context mCtx;
	private boolean isEmbedLater = false;
	private Signature mDeviceSignature;
	private Signature mEmbedSignature;
	
	public VGFilesManager(Context ctx){
		mCtx = ctx;
	}
	
	public void load(String filename, FileIOListener fileIOListener) throws VGException{
		
		// A one-element array lets the Runnable hand its exception back to the calling thread,
		// which rethrows it after await().
		final VGException[] vgExceptions = new VGException[]{null};
		
		final VGSingleExecutor singleExecutor = new VGSingleExecutor();
			
		final String _filename = filename;
		final FileIOListener _fileIOListener = fileIOListener;
		
		singleExecutor.run(new Runnable() {
			
			@Override
			public void run() {
				
				try{
					loadImpl(_filename, _fileIOListener);
				
					// The job is marked done only after loadImpl returns normally.
					singleExecutor.notifyJobDone();
					
				}catch(Exception e){
					vgExceptions[0] = new VGException(e);
				}
			
			}
			
		});
		
		singleExecutor.await();
		
		if(vgExceptions[0] != null){
			throw  vgExceptions[0];
		}
	}
	
	private void loadImpl(String filename, FileIOListener fileIOListener ) throws VGException{
		
		isEmbedLater = false;
		
		//on app upgrade, replace the profile with the embedded version
		if("profile".equals(filename) && Utility.isAppUpgrade(mCtx)){
			
			Log.d(TAG, "Is app upgrade or fresh install, let's replace profile with embed version");
			
			CopyAssetFileToFilesDirTask loadAssestFileTask = new CopyAssetFileToFilesDirTask(mCtx, fileIOListener);
			loadAssestFileTask.execute(filename);
			
		}
		
		//check if file is in internal storage
        File deviceCopy = new File(mCtx.getFilesDir() + File.separator + filename);
		
        if(deviceCopy.exists()){
        	
        	/*-----------------------------------------------------------------------------------*/
        	/*compare the device signature with the embedded one and save the embedded copy    */
        	/*when it is the later one and differs from the device copy                         */
        	/*-----------------------------------------------------------------------------------*/
        	if("signature".equals(filename) || "signature.vky".equals(filename)){
        		getSignatureFile(filename, fileIOListener);
        	}
        	
        	/*---------------------------------------------------------------------------------------------------*/
        	/*compare the device firmware version with the embedded one and save the embedded copy            */
        	/*when it is the later one                                                                          */
        	/*---------------------------------------------------------------------------------------------------*/
        	if("firmware".equals(filename)){
        		getFirmwareFile(filename, fileIOListener);
        	}
	        
	        if(!isEmbedLater){
	        
		        ReadFromFilesDirTask loadDeviceFileTask = new ReadFromFilesDirTask(mCtx, fileIOListener);
				loadDeviceFileTask.execute(filename);
	        }
        }else{
        	
        	Log.d(TAG, filename + " does not exist, saving embed to device");
        	
        	CopyAssetFileToFilesDirTask loadAssestFileTask = new CopyAssetFileToFilesDirTask(mCtx, fileIOListener);
	        loadAssestFileTask.execute(filename);
        }
		
	}
	
	public void save(String filename, byte[] data, FileIOListener fileIOListener){
		
		SaveToFilesDirTask saveToFilesDirTask = new SaveToFilesDirTask(mCtx, fileIOListener);
		// The name and bytes are handed to the task together as one FileWrapper.
		saveToFilesDirTask.execute(new FileWrapper(filename, data));
		
	}
	
	private String getDeviceCopyVersion(String filename){
		
		InputStream is = null;
		// Stays empty if the file cannot be opened or read; getLater then fails to parse it, and
		// getFirmwareFile's catch handles that.
		String version = "";
		
		try {
			is = mCtx.openFileInput(filename);
			
			byte[] header = new byte[12];
			is.read(header);
			
			version = getHeaderVersion(header);

		} catch (FileNotFoundException e) {
			Log.e(TAG, TAG, e);
		} catch (IOException e) {
			Log.e(TAG, TAG, e);
		} finally{
			try {
				if(is != null){
					is.close();
				}
			} catch (IOException e) {
				Log.e(TAG, TAG, e);
			}
		}
			
		return  version;
	}
	
	private String getEmbedCopyVersion(String filename){

		InputStream is = null;
		String version = "";
		
		try {

			AssetManager assetManager = mCtx.getAssets();
			is = assetManager.open(filename);
			
			byte[] header = new byte[12];
			is.read(header);
			
			version = getHeaderVersion(header);
			
		} catch (FileNotFoundException e) {
			Log.e(TAG, TAG, e);
		} catch (IOException e) {
			Log.e(TAG, TAG, e);
		} finally{
			try {
				if(is != null){
					is.close();
				}
			} catch (IOException e) {
				Log.e(TAG, TAG, e);
			}
		}
			
		return  version;
	}

	private void getSignatureFile(String filename, FileIOListener fileIOListener) throws VGException{
		
		try{
			mDeviceSignature = getDeviceSignature(filename);
			mEmbedSignature = getEmbedSignature(filename);
			
			String deviceCopyVersion = mDeviceSignature.getVersion();
			Log.d(TAG,"Device signature version: "+deviceCopyVersion);

			String embedCopyVersion = mEmbedSignature.getVersion();
			Log.e(TAG,"Embed signature version: "+embedCopyVersion);

			String latestVersion = getLater(deviceCopyVersion, embedCopyVersion);
			Log.w(TAG,"Later signature version: "+latestVersion);
			
			// The asset is copied over the device file only when the embedded version is the
			// later (or equal) version and the two binaries differ, so this step
			// does not rewrite an identical signature payload.
			if (embedCopyVersion.equals(latestVersion) && !Arrays.equals(mDeviceSignature.getmBin(),mEmbedSignature.getmBin())){
				isEmbedLater = true;
				CopyAssetFileToFilesDirTask loadAssestFileTask = new CopyAssetFileToFilesDirTask(mCtx, fileIOListener);
		        loadAssestFileTask.execute(filename);		
		    }

		} catch (VGException e){
			Log.e(TAG, e.getMessage());
			Config.dbHandler.addLog(null, "load signature error VGException (" + e.getMessage() + ")", false);
		} catch (Exception e){
			Log.e(TAG, e.getMessage());
			// An exception with no message while under 10 MB is free is treated as storage
			// exhaustion and fails the load. Any other error is only logged, and the device copy
			// stays as it is.
			if (e.getMessage() == null && !checkAvailableInternalMemory()){
				throw new VGException(e);
			}
			Config.dbHandler.addLog(null, "load signature error exception (" + e.getMessage() + ")", false);
		}
	}
	
	private void getFirmwareFile(String filename, FileIOListener fileIOListener) throws VGException{
		
		try{
			String deviceCopyVersion = getDeviceCopyVersion(filename);
			Log.d(TAG,"Device firmware version: "+deviceCopyVersion);
			String embedCopyVersion = getEmbedCopyVersion(filename);
			Log.e(TAG,"Embed firmware version: "+embedCopyVersion);
			
			String latestVersion = getLater(deviceCopyVersion, embedCopyVersion);
			Log.w(TAG,"Later signature version: "+latestVersion);
			// Equal versions also match here, because getLater then returns the same version, so
			// the firmware asset is copied again even when both versions are the same.
			if (embedCopyVersion.equals(latestVersion)){
				isEmbedLater = true;
				CopyAssetFileToFilesDirTask loadAssestFileTask = new CopyAssetFileToFilesDirTask(mCtx, fileIOListener);
		        loadAssestFileTask.execute(filename);
			}

		} catch (Exception e){
			if (e.getMessage() == null && !checkAvailableInternalMemory()){
				throw new VGException(e);
			}
			Config.dbHandler.addLog(null, "load firmware error caused (" + e.getMessage() + ")", false);
		}

	}
	
	private String getHeaderVersion(byte[] header){
		
		byte[] decodedBase64 = SimpleCryptoUtil.decodeBase64(header);
		ByteBuffer bb = ByteBuffer.wrap(decodedBase64);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		int start0 = bb.get() & 0xff;
		int start1 = bb.get() & 0xff;
		int start2 = bb.get() & 0xff;
		int start3 = bb.get() & 0xff;
		
		String version = start0 + "." + start1 + "." + start2 + "." + start3;
		
		return version;
	}
	
	/**
	 * Get the later version. The comparison will be from left to right.<br>
	 * For example, if the versions given are [1.4.9.513] and [1.4.9.5132373]<br>
	 * the later version is 1.4.9.5132373.
	 * @param lhs 
	 * @param rhs 
	 * @return String latest version
	 */	
	private String getLater(String lhs, String rhs) {
		
		String laterVersion = null;
		
		String[] leftArr = lhs.split("\\.");
		String[] rightArr = rhs.split("\\.");
		
		String[] shorterArr = null;
		String[] longerArr = null;

		if (leftArr.length <= rightArr.length) {
			shorterArr = leftArr;
			longerArr = rightArr;
		} else {
			shorterArr = rightArr;
			longerArr = leftArr;
		}
		int length = shorterArr.length;
		
		for (int index = 0; index < length; index++) {
			
			int shorterVal = Integer.parseInt(shorterArr[index]);
			int longterVal = Integer.parseInt(longerArr[index]);
			
			if (shorterVal > longterVal) {
				// The result is rebuilt from the parts: Arrays.toString gives "[1, 4, 10]", ", "
				// becomes "." and REGEX_MESSAGE strips the brackets, leaving "1.4.10".
				laterVersion = Arrays.toString(shorterArr).replace(", ", ".")
						.replaceAll(REGEX_MESSAGE, "");
				break;
			}
			if (shorterVal != longterVal) {
				laterVersion = Arrays.toString(longerArr).replace(", ", ".")
						.replaceAll(REGEX_MESSAGE, "");
				break;
			}
			//when all shared parts are equal, the version with more parts is the later one
			if ((index == shorterArr.length  - 1) && longerArr.length != shorterArr.length) {
				laterVersion = Arrays.toString(longerArr).replace(", ", ".").replaceAll(REGEX_MESSAGE, "");
			} else {
				// When every part matches and the lengths are equal, the rebuilt shorter array is
				// returned, so equal versions return that shared version.
				laterVersion = Arrays.toString(shorterArr).replace(", ", ".").replaceAll(REGEX_MESSAGE, "");
			} 
		}

		return laterVersion;
	}
	
	/**
	 * get device signature
	 * @return the signature stored in internal storage
	 * @throws VGException
	 */
	private Signature getDeviceSignature(String filename) throws VGException{
		
		InputStream is = null;
		Signature sign;
		
		try{
			is = mCtx.openFileInput(filename);
			// Reads the whole file, since the Signature is built from the complete contents and
			// not from a header.
			byte[] signature = convertInputStreamToBytesArray(is);
			sign = new Signature(signature);
			
		}catch(IOException e){
			throw new VGException(e);
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, TAG, e);
				}
			}
		}
		
		return sign;
	}
	
	/**
	 * get embed signature
	 * @return the signature stored in the assets
	 * @throws VGException
	 */
	private Signature getEmbedSignature(String filename) throws VGException{
		
		InputStream is = null;
		AssetManager assetManager = mCtx.getAssets();
		Signature sign;
		
		try {
			is = assetManager.open(filename);
			byte[] signature = convertInputStreamToBytesArray(is);
			sign = new Signature(signature);

		} catch (IOException e){
			throw new VGException(e);
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, TAG, e);
				}
			}
		}
		
		return sign;
	}
	
	private byte[] convertInputStreamToBytesArray(InputStream is)
			throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[1024];

		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		buffer.flush();

		byte[] byteArray = buffer.toByteArray();

		return byteArray;
	}

	/**
	 * This method checks if there is available space for file to be stored in internal memory.
	 * <p>
	 * If available space is less than 10MB, ENOSPC is logged.
	 * 
	 * @return true: if there is available space for storage<BR>
	 * 			false: otherwise
	 */	
	public boolean checkAvailableInternalMemory(){
		
		//less than 10MB of internal memory is treated as no space left
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize;
		long avaiBlocks;
		// The long getters exist only from API 18. Below that, the int results are stored in long
		// variables, so the product below is still computed in 64 bits.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = stat.getBlockSizeLong();
			avaiBlocks = stat.getAvailableBlocksLong();
		} else {
			blockSize = stat.getBlockSize();
			avaiBlocks = stat.getAvailableBlocks();
		
		}
		
		long availableInternalMemorySize = blockSize * avaiBlocks;

		Config.dbHandler.addLog(null, "Available Internal Memory Size: " + availableInternalMemorySize, false);

		// 10485760 is 10 × 1024 × 1024 bytes. With 4096-byte blocks, 2560 free blocks is exactly
		// 10 MB and still counts as enough space.
		if(availableInternalMemorySize < 10485760){  //10 MB
			Config.dbHandler.addLog(null, "ENOSPC (No space left on device)", false);
			return false;
		}
		return true;
	}
	
	
	/**
	 * This method deletes the V-OS files from it's internal storage
	 * 
	 * @return the result of the last deletion attempt; false if a deletion was refused
	 */
	public boolean clearVOSTrustedStorage(){		
		
		boolean status = true;
		String baseDir = mCtx.getFilesDir().getAbsolutePath();
		File directory = new File(baseDir + File.separator);

		File[] files = directory.listFiles();

		for(File file:files){
			String fileName = file.getName();
			// Names are matched case-insensitively, except the "talk_" prefix, which is
			// case-sensitive.
			if(fileName.equalsIgnoreCase("trust.vos") || fileName.equalsIgnoreCase("trust.key") ||
					fileName.startsWith("talk_") || fileName.equalsIgnoreCase("talk.vos") ||
					fileName.equalsIgnoreCase("vos_39fc") || fileName.equalsIgnoreCase("SignerDatastore")){
				
				try
				{
					if(file.exists()){
						// Each deletion overwrites status, so an earlier failure is masked if a
						// later deletion succeeds.
						status = file.delete();
					}
				}
				catch(SecurityException e){
					status = false;
					Config.dbHandler.addLog(null, "Exception thrown while trying to clean V-OS. Exception: " + e.toString(), false);
				}

			}
		}
		return status;
	}
	
	/**
	 * This method deletes the device copy of the given file from it's internal storage
	 * 
	 * @return true if the file was deleted; false otherwise
	 */
	public boolean clearEmbeddedFile(String filename){		
		
		// Also stays false when no device copy exists.
		boolean status = false;

		//check if file is in internal storage
        File deviceCopy = new File(mCtx.getFilesDir() + File.separator + filename);
		
        try{
        	if(deviceCopy.exists()){
				status = deviceCopy.delete();
				Config.dbHandler.addLog(null, "Deleted "+filename+": "+status, false);
			}
		}
		catch(SecurityException e){
			Config.dbHandler.addLog(null, "Exception thrown while trying to cleanup "+filename+" file. Exception: " + e.toString(), false);
		}

		return status;
	}
}
