/*
 * Runs a purchase in a web dialog. For func 0, sendCommand builds a URL from the configured base
 * URL, the client id and the request's fields, and opens it in a WebViewDialog on the UI thread
 * with this object as its delegate. The dialog reports each navigation to checkRedirectUrl, which
 * settles the request by page name, and closeWebView settles it as cancelled. One request at a
 * time is held in curRequestCode, where -1 means idle.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.WebViewDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginMM1 implements InterfacePlugin, WebViewDialog.WebViewDialogDelegate{
	/**
	 * A fixed function name in the URL, where PluginPP1 takes it from configuration.
	 */
	private static final String PayFunc = "mol";
	private int curRequestCode = -1;
	private String webUrl;
	private int clientId;
	public PluginMM1(){
		
	}
	@Override
	public int getPluginFunc() {
		return  1;
	}

	@Override
	public String getPluginInfo() {
		return "SDK Version:Web Version; Platform:Android; Programmer:sam";
	}

	@Override
	public void changeConfigs(JSONObject param) {
		if(param!=null){
			if(param.has("purchaseUrl")){
				try {
					webUrl =param.getString("purchaseUrl");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(param.has("clientId")){
				// optInt gives 0 when the value cannot be read as an int.
				clientId = param.optInt("clientId");
			}
			
		}

	}

	@Override
	public void setDebugMode(boolean bEnable) {

	}

	@Override
	public void sendCommand(int requestCode, int func, JSONObject param) {
		if(func == 0){
			if(curRequestCode>=0){
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
				return;
			}
			curRequestCode = requestCode;
			try {
				// A missing key throws JSONException, which replies 4 and frees the slot.
				final String productId = param.getString("product");
				final String uid = param.getString("uid");
				final String sid = param.getString("sid");
				final String platform = param.getString("plat");
				final String ext = param.getString("ext");
				final String lan = param.getString("lan");
				// Values are inserted as given; for example base "B", clientId 7 and uid "u1" give
				// "B?clientId=7&func=mol&uid=u1&product=...", and an unset base shows as "null".
				final String requestUrl = String.format("%s?clientId=%d&func=%s&uid=%s&product=%s&plat=%s&sid=%s&ext=%s&lan=%s", webUrl,clientId, PayFunc,uid,productId,platform,sid,ext,lan);					
				final Activity mContext = PluginUtils.getInstance().getMainActivity();
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WebViewDialog dialog = new WebViewDialog(mContext, requestUrl,PluginMM1.this,true); 
						dialog.show();
					}

				});	
			} catch (JSONException e) {
				e.printStackTrace();
				PluginUtils.onPluginResultAsync(requestCode, 4,"{\"reason\":\"JSON format error\"}");
				curRequestCode = -1;
			}
			return;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {


	}


	@Override
	public boolean checkRedirectUrl(String url) {
		boolean bIntercept = true;	
		if(url.contains("fail.html") || url.contains("cancel.html")){
			PluginUtils.onPluginResultAsync(curRequestCode, 4,"{\"reason\":\"request format error\"}");
			curRequestCode = -1;
		}else if(url.contains("success.html")){
			PluginUtils.onPluginResultAsync(curRequestCode,0,null);
			curRequestCode = -1;
		}else{
			bIntercept = false;
		}
		
		return bIntercept;
	}
	@Override
	public void closeWebView() {
		
		// Closing the dialog replies 2 with "usercancel" to whatever code is stored and frees the
		// slot.
		PluginUtils.onPluginResultAsync(curRequestCode, 2,"usercancel");
		curRequestCode = -1;
	
	}
	@Override
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifecycle,
			Bundle savedInstanceState) {
		
	}
	


}
