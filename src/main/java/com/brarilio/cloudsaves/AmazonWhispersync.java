/*
 * The three public entry points share one gate. A busy session returns false or the cached list. A
 * session that is not connected starts sign-in, unless disableSignIn is nonzero, and also returns
 * false or the cached list. Otherwise the method sets a working status and registers this object
 * as the sync listener. It then posts an AsyncTask from the UI thread and returns without waiting.
 * downloadData and getSaveList clear mIsDataAvailable and call synchronize. Their background work
 * spins until a sync callback sets the flag, then reads the local game data. Each task's
 * onPostExecute restores SIGNED_IN unless an error status was set. Callers therefore learn results
 * by calling again later or by watching the session status.
 */
package com.brarilio.cloudsaves;

import android.os.AsyncTask;
import android.util.Base64;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.whispersync.FailReason;
import com.amazon.ags.api.whispersync.GameDataMap;
import com.amazon.ags.api.whispersync.WhispersyncClient;
import com.amazon.ags.api.whispersync.WhispersyncEventListener;
import com.amazon.ags.api.whispersync.model.SyncableString;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cloud saves over Whispersync. Each save is one synced string keyed by save name, holding the
 * file bytes as Base64 with a "description" metadata entry. The event callbacks set
 * mIsDataAvailable, which the background tasks poll, so it is volatile.
 */
public class AmazonWhispersync extends WhispersyncEventListener implements CloudSaves {
    AmazonGameCircleSession mSession;
    /**
     * Null means not fetched yet. The list task's onPostExecute fills it on the UI thread, and
     * uploadData resets it.
     */
    Set<SaveInfo> mSaves = null;
    volatile boolean mIsDataAvailable = false;
	
	public AmazonWhispersync(AmazonGameCircleSession s) {
	    mSession = s;
	}
	
	private void createSaveList() {
	    
	}
	
	public boolean downloadData(Map<String, Object> options) {
	    boolean downloading = false;
	    
	    // A busy session starts nothing, and false is returned.
	    if (mSession.getStatus().isBusy()) {
	        android.util.Log.d("Corona", "AmazonWhispersync.downloadData() -> " + downloading);
	    }
	    else if (mSession.getStatus() != Status.SIGNED_IN) {
	        AttributeValue disableSignIn = (AttributeValue)options.get("disableSignIn");
	        // disableSignIn is read as a numeric attribute, and any value other than "0"
	        // suppresses sign-in. Either way the result is false, so the caller must retry after
	        // sign-in completes.
	        if ((disableSignIn == null) || disableSignIn.getN().equals("0")) {
	            mSession.signIn();
	        }
	        android.util.Log.d("Corona", "AmazonWhispersync.downloadData() -> " + downloading);
	    }
	    else {
	        downloading = true;
	        
	        // DOWNLOADING stays in place until the task's onPostExecute or an error status
	        // replaces it.
	        mSession.setStatus(Status.DOWNLOADING);
	        
	        AttributeValue av = (AttributeValue)options.get("savename");
	        final String savename = (av == null) ? null : av.getS();
	        
	        av = (AttributeValue)options.get("filename");
	        final String filename = (av != null) ? av.getS() : null;
	        
	        WhispersyncClient whispersyncClient = AmazonGamesClient.getWhispersyncClient();
	        // Registering this object routes the sync callbacks to the handlers below, which
	        // release the wait loop.
	        whispersyncClient.setWhispersyncEventListener(this);
	        
	        // Each download synchronizes, so newer cloud saves are fetched.
	        mIsDataAvailable = false;
	        // The flag is cleared before this call. Clearing it afterwards could wipe out a
	        // callback that had already arrived and leave the loop waiting.
	        whispersyncClient.synchronize();
	        
	        // The task is created and executed on the UI thread, so its onPostExecute runs there.
	        // downloadData itself returns true at once.
	        mSession.activity().runOnUiThread(new Runnable() {
    	        public void run() {
	                new AsyncTask<Void, Void, Void>() {
	                    protected Void doInBackground(Void... params) {
	                        // The loop spins without sleeping until any flag-setting callback
	                        // runs. onSyncFailed also sets NETWORK_FAILURE, which makes the check
	                        // below skip the read.
	                        while (!mIsDataAvailable) {
	                            // wait for synchronized data
	                        }
	                        
	                        if (!mSession.getStatus().isError()) {
                                try {
                                    GameDataMap gameDataMap = AmazonGamesClient.getWhispersyncClient().getGameData();
                                    
                                    // The synced string is decoded from Base64 and the raw bytes
                                    // are written to the given file path, replacing its contents.
                                    // A save that was never uploaded has no string.
                                    String value = gameDataMap.getLatestString(savename).getValue();
                                    if (value == null) {
                                        throw new FileNotFoundException(savename);
                                    }
                                    // This decodes with the same flag that uploadData encodes
                                    // with, so the bytes written match the bytes that were
                                    // uploaded.
                                    byte[] data = Base64.decode(value, Base64.DEFAULT);
                                    
                                    File f = new File(filename);
                                    
                                    DataOutputStream fos = new DataOutputStream(new FileOutputStream(f));
                                    
                                    try {
                                        fos.write(data, 0, data.length);
                                    }
                                    finally {
                                        // Closing in finally releases the file even when the write
                                        // throws; that exception still reaches the catch below.
                                        fos.close();
                                    }
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                    // FileNotFoundException is an IOException, so a save name with
                                    // no synced string also ends here as UNKNOWN_ERROR.
                                    mSession.setStatus(com.brarilio.cloudsaves.Status.UNKNOWN_ERROR);
                                }
	                        }
	                        return null;
	                    }

	                    @Override
	                    protected void onPostExecute(Void result) {
	                        android.util.Log.d("Corona", "AmazonWhispersync.onPostExecute()");
	                        // An error status is left in place for the caller to see; otherwise
	                        // the session returns to SIGNED_IN.
	                        if (!mSession.getStatus().isError()) {
	                            mSession.setStatus(com.brarilio.cloudsaves.Status.SIGNED_IN);
	                        }
	                    }
	                }.execute();
    	        }
    	     });
	        
            android.util.Log.d("Corona", "AmazonWhispersync.downloadData() -> " + downloading);
	    }
	    
	    // True only means the task was started, not that the file has been written.
	    return downloading;
	}
	
	/**
	 * Asynchronous: the first call that starts the fetch returns null, and later calls return the
	 * cached set once the task completes.
	 */
	public Set<SaveInfo> getSaveList(Map<String, Object> options) {
	    // Once cached, the set is returned without any status check, and repeated calls return it
	    // until uploadData clears it.
	    if (mSaves == null) {
	        if (!mSession.getStatus().isBusy()) {
	            if (!mSession.getStatus().isConnected()) {
	                AttributeValue disableSignIn = (AttributeValue)options.get("disableSignIn");
	                if ((disableSignIn == null) || disableSignIn.getN().equals("0")) {
	                    mSession.signIn();
	                }
	            }
	            else {
	                // WAITING marks a list fetch in progress, and onPostExecute replaces it unless
	                // an error was set.
	                mSession.setStatus(Status.WAITING);
	                
	                WhispersyncClient whispersyncClient = AmazonGamesClient.getWhispersyncClient();
	                whispersyncClient.setWhispersyncEventListener(this);
	                
	                mIsDataAvailable = false;
	                whispersyncClient.synchronize();
	                
	                mSession.activity().runOnUiThread(new Runnable() {
	                    public void run() {
	                        new AsyncTask<Void, Void, Set<SaveInfo>>() {
	                            protected Set<SaveInfo> doInBackground(Void... params) {
	                                while (!mIsDataAvailable) {
	                                    // wait for save metadata
	                                }
	                                
	                                // After a failed sync this stays empty. mSaves then becomes an
	                                // empty set rather than null, so later calls return it without
	                                // fetching again.
	                                Set<SaveInfo> saveList = new HashSet<SaveInfo>();
	                                
	                                if (!mSession.getStatus().isError()) {
	                                    GameDataMap gameDataMap = AmazonGamesClient.getWhispersyncClient().getGameData();
	                                    for (String key : gameDataMap.getLatestStringKeys()) {
	                                        SyncableString ss = gameDataMap.getLatestString(key);
	                                        Map<String, String> metadata = ss.getMetadata();
	                                        long timestamp = ss.getTimestamp();
	                                        // Each synced string key becomes one entry. For
	                                        // example, key "slot1" uploaded with savedesc "Level
	                                        // 3" gives SaveInfo("slot1", "Level 3", its sync
	                                        // timestamp). A metadata map without a "description"
	                                        // entry gives a null description.
	                                        saveList.add(new SaveInfo(key, metadata.get("description"), timestamp));
	                                    }
	                                }
	                                
	                                return saveList;
	                            }

	                            @Override
	                            protected void onPostExecute(Set<SaveInfo> result) {
	                                // The result is stored even on error, and the assignment
	                                // happens on the UI thread.
	                                mSaves = result;
	                                if (!mSession.getStatus().isError()) {
	                                    mSession.setStatus(com.brarilio.cloudsaves.Status.SIGNED_IN);
	                                }
	                            }
	                        }.execute();
	                    } 
	                });
	            }
	        }
	    }
	    
	    android.util.Log.d("Corona", "AmazonWhispersync.getSaveList() -> " + mSaves);
	    
	    // Null while a fetch is pending, while the session is busy, or when sign-in was started
	    // instead.
	    return mSaves;
	}
	
	/**
	 * All sync outcomes below that set mIsDataAvailable release the polling loops; a throttled
	 * sync leaves the local game data to be read. The disk-write event leaves them waiting.
	 */
	public void onAlreadySynchronized() {
	    android.util.Log.d("Corona", "AmazonWhispersync.onAlreadySyncronized()");
	    // notify AsyncTask that we are ready to create save metadata
        mIsDataAvailable = true;
	}
	
	public void onDataUploadedToCloud() {
	    android.util.Log.d("Corona", "AmazonWhispersync.onDataUploadedToCloud()");
        mIsDataAvailable = true;
	}
	
	public void onDiskWriteComplete() {
	    android.util.Log.d("Corona", "AmazonWhispersync.onDiskWriteComplete()");
	}
	
	public void onFirstSynchronize() {
	    android.util.Log.d("Corona", "AmazonWhispersync.onFirstSynchronize()");
	    // notify AsyncTask that we are ready to create save metadata
	    mIsDataAvailable = true;
	}
	
	public void onNewCloudData() {
	    android.util.Log.d("Corona", "AmazonWhispersync.onNewCloudData()");
        mIsDataAvailable = true;
	}
	
	public void onSyncFailed(FailReason reason) {
	    android.util.Log.d("Corona", "AmazonWhispersync.onSyncFailed()");
	    mIsDataAvailable = true;
	    // NETWORK_FAILURE makes a released task skip its read and keeps its onPostExecute from
	    // restoring SIGNED_IN.
	    mSession.setStatus(Status.NETWORK_FAILURE);
	}
	
	public void onThrottled() {
	    android.util.Log.d("Corona", "AmazonWhispersync.onThrottled()");
	    // Throttling still releases the wait, so the task reads whatever game data is already held
	    // locally.
	    mIsDataAvailable = true;
	}
	
	public boolean uploadData(Map<String, Object>options) {
        boolean uploading = false;
        
	    if (mSession.getStatus().isBusy()) {
            android.util.Log.d("Corona", "AmazonWhispersync.uploadData() -> " + uploading);
        }
        else if (!mSession.getStatus().isConnected()) {
            AttributeValue disableSignIn = (AttributeValue)options.get("disableSignIn");
            if ((disableSignIn == null) || disableSignIn.getN().equals("0")) {
                mSession.signIn();
            }
            android.util.Log.d("Corona", "AmazonWhispersync.uploadData() -> " + uploading);
        }
        else {
            // Unlike the other two entry points, upload neither calls synchronize nor waits on
            // mIsDataAvailable. It writes the local game data and flushes it.
            uploading = true;
            // the kept list lacks this save, so the next getSaveList() fetches anew
            mSaves = null;
            
            mSession.setStatus(Status.UPLOADING);
            
            AttributeValue av = (AttributeValue)options.get("savedesc");
            // This default description is stored when the caller passes no savedesc.
            final String savedesc = (av == null) ? "Save file for an unregistered user" : av.getS();
            
            av = (AttributeValue)options.get("savename");
            final String savename = (av == null) ? null : av.getS();
            
            av = (AttributeValue)options.get("filename");
            final String path = (av != null) ? av.getS() : null;
            
            AmazonGamesClient.getWhispersyncClient().setWhispersyncEventListener(this);
            
            mSession.activity().runOnUiThread(new Runnable() {
	            public void run() {
	                new AsyncTask<Void, Void, Void>() {
	                    protected Void doInBackground(Void... params) {
	                        try {
                                WhispersyncClient whispersyncClient = AmazonGamesClient.getWhispersyncClient();
                                // The latest string for this save name is fetched and then
                                // overwritten by set below, whether or not it held a value before.
                                SyncableString save = whispersyncClient.getGameData().getLatestString(savename);
                                
                                Map<String, String> metadata = new HashMap<String, String>();
                                metadata.put("description", savedesc);
                                
                                File f = new File(path);
                                // The buffer is sized from the file length so that readFully fills
                                // it exactly. If the file holds fewer bytes when read, readFully
                                // throws EOFException, which the catch below handles as an
                                // IOException.
                                byte[] data = new byte[(int)f.length()];
                                
                                DataInputStream dis = new DataInputStream(new FileInputStream(f));
                                try {
                                    dis.readFully(data);
                                }
                                finally {
                                    dis.close();
                                }
                                
                                // the local file is removed once read
                                f.delete();
                                
                                // The bytes are stored as Base64 text with the description as
                                // metadata. For example, 3 bytes become 4 characters plus a line
                                // break, which decoding ignores.
                                save.set(Base64.encodeToString(data, Base64.DEFAULT), metadata);
                                // flush is called without waiting for the upload to complete.
                                // onPostExecute therefore restores SIGNED_IN once the local write
                                // finishes, not when the cloud copy is updated.
                                whispersyncClient.flush();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                mSession.setStatus(com.brarilio.cloudsaves.Status.UNKNOWN_ERROR);
                            }
                            return null;
	                    }
                        
                        @Override
                        protected void onPostExecute(Void result) {
                            // An IOException from reading the file leaves UNKNOWN_ERROR in place
                            // instead of SIGNED_IN.
                            if (!mSession.getStatus().isError()) {
                                mSession.setStatus(com.brarilio.cloudsaves.Status.SIGNED_IN);
                            }
                        }
	                }.execute();
	            }
	        });
	        
            android.util.Log.d("Corona", "AmazonWhisperSync.uploadData() -> " + uploading);
	    }
	    
	    // True only means the upload task was started. By then mSaves has already been cleared for
	    // the next getSaveList.
	    return uploading;
	}
}
