/*
 * Brings Google+ sign-in and push tokens to the plugin host. sendCommand stores one pending
 * sign-in request (func 4) and one pending push request (func 3), each in its own slot. It then
 * either reports that Google Play services is missing or calls doRequest. doRequest builds and
 * connects the GoogleApiClient on first use. Later, onConnected, onConnectionFailed and
 * onActivityResult call doRequest again while a sign-in request is pending, so one request is
 * served over several passes through shared fields. Each reply goes to
 * PluginUtils.onPluginResultAsync with the stored code, and the slot is then set back to -1 so a
 * new request can be accepted.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginGooglePlus implements InterfacePlugin, GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener{
	private static final String LOG_TAG = "GooglePlus";
	private boolean bDebug = true;
	// Google client to communicate with Google
	private GoogleApiClient mGoogleApiClient;
	/**
	 * True while a resolution or error dialog is on screen; while set, failed connection results
	 * are not stored and Stop does not disconnect the client.
	 */
	private boolean mIntentInProgress;
	/**
	 * Last failed connection result, kept for doRequest to resolve and cleared once it has been
	 * acted on.
	 */
	private ConnectionResult mConnectionResult;
	private Activity mContext;
	private boolean mInited;
	/**
	 * -1 means the slot is empty; a value of 0 or more is the host code to answer, and any new
	 * request for an occupied slot is answered at once with code 2.
	 */
	private int curRequestCode,curPushRequestCode;
	/**
	 * Sign-in types are 1 current person, 2 sign out and 3 revoke; push types are 4 get token, 5
	 * delete token and 6 plain reply, and 0 outside sendCommand.
	 */
	private int curRequestType,curPushRequestType;
	/**
	 * Codes registered with PluginUtils for the sign-in resolution and the recovery dialog;
	 * onActivityResult matches against them, and -1 means none is outstanding.
	 */
	private int recoverRequest,signRequest;
	private int googleAvailable;
	private String mGooglePushToken;
	private String mGoogleSenderId;
	public PluginGooglePlus(){
		Log.e("PluginGooglePlus", "start");
		mGoogleApiClient = null;
		mIntentInProgress = false;
		mContext =PluginUtils.getInstance().getMainActivity();
		mInited = false;
		curRequestCode = -1;
		curPushRequestCode = -1;
		curRequestType = 0;
		recoverRequest = -1;
		signRequest = -1;
		mGooglePushToken = null;
		mGoogleSenderId = null;
		// Checked once here, then again on Resume and after the recovery dialog, so sendCommand
		// sees a status no older than the last resume.
		googleAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		Log.e("PluginGooglePlus", "end");
	}
	
	@Override
	public int getPluginFunc() {
		return  24;
	}
	@Override
	public String getPluginInfo() {
		return "Brief:Android Google+ Plugin; PluginVersion:0.1; Google Play Service SDK Version:7.5+; Platform:Android; Programmer:sam";
	}
	@Override
	public void changeConfigs(JSONObject param) {
		try {
			if(param.has("SenderId")){
				Log.e("PluginGooglePlus", "changeConfigs");
				mGoogleSenderId =param.getString("SenderId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void LogE(String msg,Exception e){
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
		
	}
	private void LogD(String msg){
		if(bDebug){
			Log.d("PluginGooglePlus", msg);
		}
	}
	@Override
	public void setDebugMode(boolean bEnable) {
		bDebug =bEnable;
	}
	private void doRequest(){
		MoYuLog.i("curRequestType"+curRequestType+"mInited"+mInited);
		if(mInited){
			MoYuLog.i("mGoogleApiClient.isConnected()"+mGoogleApiClient.isConnected()+"mConnectionResult"+mConnectionResult);
		}
		// Push types are tested first, and curPushRequestType is reset to 0 at the end of every
		// sendCommand, so calls from the client callbacks always fall through to the sign-in
		// branch.
		if(curPushRequestType==4){//request push token
			
			requestToken();
		}else if(curPushRequestType==5){//delete token
			deleteToken();
		}else if(curPushRequestType==6){
			// Type 6 comes from func 3 with neither "init" nor "delete" set, and is answered at
			// once with code 1.
			PluginUtils.onPluginResultAsync(curPushRequestCode, 1, "{\"code\":2}");
			curPushRequestCode = -1;
		}else{
			// mInited becomes true only in onConnected or onConnectionFailed, so the pending
			// request is finished when one of those calls doRequest again.
			if (!mInited) {
				mGoogleApiClient = new GoogleApiClient.Builder(mContext).addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this).addApi(Plus.API)
						.addScope(Plus.SCOPE_PLUS_LOGIN).build();
				MoYuLog.i("start");
				mGoogleApiClient.connect();
				MoYuLog.i("end");
			}
			else{
				// While a connect is under way nothing is done; the connection callback will call
				// back into this method.
				if (!mGoogleApiClient.isConnecting()){
					if(!mGoogleApiClient.isConnected()){
						// After a failure, its resolution is started at most once;
						// mIntentInProgress stops a second dialog until onActivityResult clears
						// it.
						if (mConnectionResult != null) {//resolve connectresult
							MoYuLog.i("start"+(mConnectionResult.hasResolution() && !mIntentInProgress));
							if (mConnectionResult.hasResolution()
									&& !mIntentInProgress) {
								try {
									mIntentInProgress = true;
									// The registered code is kept so onActivityResult can
									// recognise the reply to this resolution.
									signRequest =  PluginUtils.getInstance().registerRequestCode(this,20);
									mConnectionResult.startResolutionForResult(
											mContext, signRequest);
									// Cleared so a later pass connects again rather than reusing a
									// stale result.
									mConnectionResult = null;
									MoYuLog.i("end");
								} catch (IntentSender.SendIntentException e) {
									// The intent was canceled before it was sent. Return to the default
									// state and attempt to connect to get an updated ConnectionResult.
									mIntentInProgress = false;
									mGoogleApiClient.connect();
									LogD("Error sending the resolution Intent, connect() again.");
								}
							}else{//unresolvable, or a resolution under way: fail, and connect again next time
								mConnectionResult = null;
								onNormalFail(false);
							}
						} else {//connect
							// No stored failure, so just connect; the outcome comes back through
							// onConnected or onConnectionFailed.
							mGoogleApiClient.connect();
						}
					}else{//connect success;
						if(curRequestType==1){//current person
							MoYuLog.i("start");
							// Success replies 0 with {"id":...}; a null person replies 4 with
							// {"code":2}.
							Person currentPerson =Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
							MoYuLog.i("person"+currentPerson);
							if (currentPerson!=null) {
								LogD(String.format("Current Person Got! Name:%s, Desc:%s; Id:%s; Url:%s ;curRequestCode:%d", currentPerson.getName(),currentPerson.getAboutMe(),currentPerson.getId(),currentPerson.getUrl(),curRequestCode));
								PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":\"%s\"}", currentPerson.getId()));
							}else{
								LogD("Cannot get Current Person!");
								PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"code\":2}");
							}
							curRequestCode = -1;
						}else if(curRequestType ==2 ){//sign out
							if(mGoogleApiClient.isConnected()){
								Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
								PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
								curRequestCode = -1;
								// curRequestCode is already -1, so the onConnected that follows
								// the reconnect does nothing more.
								mGoogleApiClient.reconnect();	
							}
						}else if(curRequestType ==3){//revoke access
							if(mGoogleApiClient.isConnected()){
								Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
								
								// Revocation is asynchronous: the reply (0 or 4) and the clearing
								// of curRequestCode happen in the callback, so further sign-in
								// requests are refused with code 2 until it runs.
								Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>(){

									@Override
									public void onResult(com.google.android.gms.common.api.Status status) {
										if(status.isSuccess()){
											PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
										
										}else{	
											PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
										}
										mGoogleApiClient.reconnect();
										curRequestCode = -1;
									}
									
								});
								
							}
						}
					}
				}
			}
		}
		
	}
	/**
	 * Replies code 4 with {"code":1} to the sign-in slot (push false) or the push slot (push
	 * true), and does nothing if that slot is empty.
	 */
	private void onNormalFail(boolean push){
		if(!push && curRequestCode>=0){
			PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"code\":1}");
			curRequestCode = -1;
		}else if(push && curPushRequestCode>=0){
			PluginUtils.onPluginResultAsync(curPushRequestCode, 4, "{\"code\":1}");
			curPushRequestCode = -1;
		}
	}
	@Override
	public void sendCommand(final int requestCode, int func, JSONObject param) {
		boolean bUI=false;
		if(func == 4){
			Log.e("PluginGooglePlus", "sendCommand"+requestCode);
			if(curRequestCode>=0){
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
				return;
			}else{
				curRequestCode = requestCode;
				// Defaults to current person; "logout" selects 2, otherwise "signout" selects 3,
				// and "click" permits a dialog. Example: {"click":true,"signout":true} gives type
				// 3 with a dialog allowed.
				curRequestType = 1;
				if(param!=null){
					try {
						if(param.has("click")){
							bUI =param.getBoolean("click");
						}
						if(param.has("logout") && param.getBoolean("logout")){
							curRequestType =  2;
						}else if(param.has("signout") && param.getBoolean("signout")){
							curRequestType =  3;
						}
						
					} catch (JSONException e) {
						// A bad field leaves the values already set in place, so the request goes
						// ahead with them.
						LogE("JSON Error", e);
					}
				}
			}
		}else if(func == 3){
			if(curPushRequestCode>=0){
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
				return;
			}else{
				curPushRequestCode = requestCode;
				curPushRequestType = 6;
				if(param!=null){
					try {
						if(param.has("init") && param.getBoolean("init")){
							curPushRequestType =  4;
						}else if(param.has("delete") && param.getBoolean("delete")){
							curPushRequestType =  5;
						}
						
					} catch (JSONException e) {
						LogE("JSON Error", e);
					}
				}
			}
		}
	
	
		// bUI is set only for func 4, so a push request with services missing always fails through
		// onNormalFail(true).
		if(googleAvailable !=ConnectionResult.SUCCESS ){//Google Play services not available
			Log.e("PluginGooglePlus", "googleAvailable != ConnectionResult.SUCCESS");
			if(bUI){
				mContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						//recoverable: show the error dialog; otherwise fail
						if(GooglePlayServicesUtil.isUserRecoverableError(googleAvailable)){
							// The dialog's result comes back to onActivityResult under this code,
							// which checks availability again before retrying.
							recoverRequest =  PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this,10);
							GooglePlayServicesUtil.getErrorDialog(googleAvailable, mContext,recoverRequest).show();
							mIntentInProgress  = true;
						}else{
							onNormalFail(false);
						}
					}
				});
			}else{
				onNormalFail(func == 3);
			}
		}else{
			Log.e("PluginGooglePlus", "doRequest");
			doRequest();
		}
		// Resetting the type here ensures a push request is handled only in this call.
		curPushRequestType = 0;//a push request is served here alone, never on connect
	}
	/**
	 * Fetches the token on a background thread with the sender id from changeConfigs; it replies 0
	 * with the token, and replies 4 on an exception or when no sender id is set.
	 */
	private void requestToken(){
		if(mGoogleSenderId!=null){
			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					try {
						InstanceID instanceID = InstanceID.getInstance(mContext);
						mGooglePushToken = instanceID.getToken(mGoogleSenderId, "GCM", null);
						if(curPushRequestCode>=0){
							PluginUtils.onPluginResultAsync(curPushRequestCode,0,mGooglePushToken);
							curPushRequestCode = -1;
						}
					} catch (Exception e) {
						e.printStackTrace();
						if(curPushRequestCode>=0){
							PluginUtils.onPluginResultAsync(curPushRequestCode,4,null);
							curPushRequestCode = -1;
						}
					}

					// No onPostExecute is defined, so this return value is not used.
					return mGooglePushToken;
				}
			};
			task.execute();
		}else if(curPushRequestCode>=0){//no sender id configured
			PluginUtils.onPluginResultAsync(curPushRequestCode,4,null);
			curPushRequestCode = -1;
		}
		
	}
	private void deleteToken(){
		if(mGoogleSenderId!=null){
			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					try {
						InstanceID instanceID = InstanceID.getInstance(mContext);
						instanceID.deleteToken(mGoogleSenderId, "GCM");
						if(curPushRequestCode>=0){
							// The reply carries the token just deleted, which is null if none was
							// fetched by this instance.
							PluginUtils.onPluginResultAsync(curPushRequestCode,0,mGooglePushToken);
							curPushRequestCode = -1;
						}
						mGooglePushToken = null;
					} catch (Exception e) {
						e.printStackTrace();
						if(curPushRequestCode>=0){
							PluginUtils.onPluginResultAsync(curPushRequestCode,4,null);
							curPushRequestCode = -1;
						}
					}
					return null;
				}
			};
			task.execute();
		}else if(curPushRequestCode>=0){//no sender id configured
			PluginUtils.onPluginResultAsync(curPushRequestCode,4,null);
			curPushRequestCode = -1;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MoYuLog.i("onActivityResult"+requestCode+resultCode+signRequest+recoverRequest+"curRequestCode"+curRequestCode);
		if(requestCode==signRequest || requestCode==recoverRequest){
			mIntentInProgress = false;
			if(requestCode==signRequest){
				signRequest = -1;
			}else{
				recoverRequest = -1;
				// Checking again lets the next sendCommand see whether the recovery dialog fixed
				// Play services.
				googleAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
			}
			if(curRequestCode>=0){
				MoYuLog.i("start"+(resultCode == Activity.RESULT_OK ));
				if (resultCode == Activity.RESULT_OK) {
					doRequest();
				}else {
					if(resultCode == Activity.RESULT_CANCELED){
						MoYuLog.i("cancel");
						LogD("Cancel during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
					}else{
						MoYuLog.i("other");
						LogD("Error during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
					}
					curRequestCode = -1;
				}
			}
		}
	}
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		mInited  =true;
		if (!mIntentInProgress) {
			mConnectionResult = result;
			if(curRequestCode>=0){
				doRequest();
			}
		}
	}
	@Override
	public void onConnected(Bundle connectionHint) {
		mInited  =true;
		if(curRequestCode>=0){
			doRequest();
		}
	}
	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnecting here means a pending request is finished from the next connection callback.
		mGoogleApiClient.connect();
	}

	@Override
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifecycle, Bundle savedInstanceState) {
		switch(lifecycle){
		case Start:	
			if (mInited && mIntentInProgress) {
				mGoogleApiClient.connect();
			}
			break;
		case Stop:
			if (mInited && mGoogleApiClient.isConnected() && !mIntentInProgress) {
				mGoogleApiClient.disconnect();
			}
			break;
		case Resume:
			googleAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
			break;
		default:
			break;
		}
	}
}
