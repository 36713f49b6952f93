/*
 * Adapts the GameCircle client to the Session status model. connect starts initialization without
 * waiting for it, and the outcome comes back through this object's callbacks: onServiceReady
 * stores the client and sets SIGNED_IN, and onServiceNotReady sets UNKNOWN_ERROR. The achievement
 * methods use the stored client only while the status reports connected. disconnect releases the
 * client.
 */
package com.brarilio.cloudsaves;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.ansca.corona.CoronaActivity;

import java.util.EnumSet;
import java.util.Map;

public class AmazonGameCircleSession extends Session implements AmazonGamesCallback {
    AmazonGamesClient mAmazonGamesClient;
    /**
     * Passed to initialize, so these two features are the ones requested.
     */
    EnumSet<AmazonGamesFeature> mFeatures = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Whispersync);

    public AmazonGameCircleSession(CoronaActivity a) {
        super(a);
    }

	public void connect() {
	    android.util.Log.d("Corona", "AmazonGameCircleSession.connect()");
	    setStatus(Status.SIGNING_IN);
	    // This returns before sign-in finishes. The status stays SIGNING_IN until onServiceReady
	    // or onServiceNotReady is called back on this object.
	    AmazonGamesClient.initialize(activity(), this, mFeatures);
	}
    
	/**
	 * Returns false when onServiceReady has not delivered a client since the last disconnect, and
	 * the status is then left unchanged.
	 */
	public boolean disconnect() {
	    boolean disconnected = false;
	    
	    if (mAmazonGamesClient != null) {
	        android.util.Log.d("Corona", "AmazonGameCircleSession.disconnect()");
	        setStatus(Status.SIGNED_OUT);
	        mAmazonGamesClient.release();
	        // Clearing the reference makes a second disconnect return false instead of releasing
	        // the client twice.
	        mAmazonGamesClient = null;
	        disconnected = true;
	    }
	    
	    return disconnected;
	}
	
	public void onServiceNotReady(AmazonGamesStatus reason) {
	    android.util.Log.d("Corona", "AmazonGameCircleSession.onServiceNotReady()");
	    android.util.Log.d("Corona", "  reason=" + reason);
	    // Every not-ready reason leads to the same status; the reason itself is only logged.
	    setStatus(Status.UNKNOWN_ERROR);
	}
	
	public void onServiceReady(AmazonGamesClient amazonGameClient) {
	    android.util.Log.d("Corona", "AmazonGameCircleSession.onServiceReady()");
	    // The client is stored before the status changes, so code that sees a connected status
	    // finds the client already set.
	    mAmazonGamesClient = amazonGameClient;
        setStatus(Status.SIGNED_IN);
	}
	
	public void showAchievements() {
	    android.util.Log.d("Corona", "AmazonGameCircleSession.showAchievements()");
	    if (getStatus().isConnected()) {
	        mAmazonGamesClient.getAchievementsClient().showAchievementsOverlay();
	    }
	}
	
	/**
	 * Sets the achievement named by the "achievementId" option to full progress; while not
	 * connected, nothing is unlocked.
	 */
	public void unlockAchievement(Map<String, Object> options) {
	    AttributeValue av = (AttributeValue)options.get("achievementId");
	    String achievementId = (av == null) ? null : av.getS();
	    android.util.Log.d("Corona", "AmazonGameCircleSession.unlockAchievement() " + achievementId);
	    if (getStatus().isConnected()) {
	        // 100.0f is full progress. A missing option sends a null id.
	        mAmazonGamesClient.getAchievementsClient().updateProgress(achievementId, 100.0f);
	    }
	}
	
	public void signIn() {
	    /**
	     * The "signIn" event functions as the connect event
	     * for AmazonGameCircle.
	     */
	    if (!getStatus().isBusy()) {
	        setStatus(Status.SIGNING_IN);
	        android.util.Log.d("Corona", "AmazonGameCircleSession.signIn()");
	        connect();
	    }
	}
	
	public void signOut() {
	    android.util.Log.d("Corona", "AmazonGameCircleSession.signOut()");
	    // Only the status changes here. The client stays held until disconnect releases it.
	    setStatus(Status.SIGNED_OUT);
	}
}
