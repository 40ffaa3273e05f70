/*
 * Hosts the web store page in a WebView and opens every link the page follows in WebViewActivity
 * instead of navigating in place. After each page load, login() sends the stored master account to
 * the page's JSObj.AutoLogin, or calls JSObj.AutoLogout when no account is stored. A load error
 * shows a tip view that reloads the page when tapped. onResume asks the page to refresh through
 * JSObj.RefreshData, so it relies on myWebView having been set in onCreateView.
 */
package com.zalvalor.mobileapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.utils.LocalStorageJavaScriptInterface;
import com.zalvalor.common.utils.SSOVerifyAccount;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.activity.WebViewActivity;
import com.zalvalor.mobileapp.others.WebViewJSObject;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragment extends Fragment{
	private static final String TAG = "StoreFragment";
	private WebView myWebView;
	private View mRootView;
	private PersonDAO m_person_dao;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG,"start onCreateView");
		View result_view = null;
		// With no container, no view is built, the fields stay unset and null is returned.
		if(container!=null){
			m_person_dao = new PersonDAO(getActivity());
			mRootView = inflater.inflate(R.layout.activity_webview, container, false);
			
			/*initialize the webview and override some method*/
			myWebView = (WebView) mRootView.findViewById(R.id.webview);
			//绑定JavaScript接口，让webview支持localStorage本地存储方式
	        myWebView.addJavascriptInterface(new LocalStorageJavaScriptInterface(getActivity()), "LocalStorage");
	        // Page scripts reach these bridges as window.LocalStorage and window.AppObj;
	        // JavaScript, DOM storage and database support below must stay on for the page scripts
	        // to run.
	        myWebView.addJavascriptInterface(new WebViewJSObject(getActivity()), "AppObj");
	        final WebSettings webSettings = myWebView.getSettings();
	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setDomStorageEnabled(true);
	        webSettings.setDatabaseEnabled(true);
	        myWebView.setWebViewClient(new WebViewClient() {
				@Override  
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
                    // Returning true below stops the WebView from navigating itself; the target
                    // URL travels in the "url" extra and CLEAR_TOP reuses an existing
                    // WebViewActivity on the back stack.
                    Intent mini_intent = new Intent().setClass(getActivity(), WebViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
                    Bundle bundle=new Bundle(); 
                    bundle.putString("url", url);
                    mini_intent.putExtras(bundle);
                    startActivity(mini_intent);
	            
	            return true; 
	        }
				@Override
				public void onPageFinished(WebView view, String url){
					// This runs after every finished load, reloads included, so the login state is
					// pushed to the page again each time.
					login();
				}
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					final LinearLayout tip = (LinearLayout) mRootView.findViewById(R.id.tip);
					tip.setVisibility(View.VISIBLE);
					// Tapping the tip reloads the failed page and hides the tip again.
					tip.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							myWebView.reload();
							tip.setVisibility(View.GONE);
						}
					});
				}
			});
	        myWebView.setWebChromeClient(new WebChromeClient(){
                @Override
                public boolean onJsAlert(WebView view, String url,
                                         String message, JsResult result) {
                    Log.d(TAG,"webview alert:"+message);
                    boolean result_msg;
                    // In debug builds the default alert handling applies; otherwise
                    // result.cancel() dismisses the alert with no UI and returning true marks it
                    // handled, so the alert('login') sent by login() only shows in debug builds.
                    if(GlobalConfig.DEBUG){
                        result_msg = super.onJsAlert(view, url, message, result);
                    }else{
                        result.cancel();
                        result_msg = true;
                    }
                    return result_msg;
                }
            });
			myWebView.loadUrl(GlobalConfig.web_store_address);
			result_view = mRootView;
		}
		return result_view;
	}

	@Override
	public void onResume(){
		Log.d(TAG,"start onResume~~~");
		super.onResume();
    	// Runs on every resume, including the first, when the initial page may still be loading.
    	String url = "javascript:JSObj.RefreshData()";
    	myWebView.loadUrl(url);
	}
	
	private void login(){
    	// No stored person leads to AutoLogout; a nonzero count with a null master sends nothing
    	// at all.
    	if(m_person_dao.getCount()!=0){
			PersonDAO.PersonInfo info = m_person_dao.getMaster();
	    	if(info!=null) {
	            JSONObject userJson = new JSONObject();
	            try {
	                userJson.put("UserID", info.m_user_id);
                    userJson.put("UserNameUtf32", info.m_user_name_base64);
                    userJson.put("UserNameUtf8", info.m_user_name);
                    JSONObject stJson = new JSONObject();
                    stJson.put("STInfo", info.m_st);
                    stJson.put("SrvID", SSOVerifyAccount.ServerID);
                    userJson.put("st", stJson);
    			} catch (JSONException e) {
    				// On a JSONException the partly filled object is still sent below.
    				e.printStackTrace();
    			}
	            // escaped so the JSON text stays inside the single-quoted JS string literal
	            String userJsonString = userJson.toString().replace("\\", "\\\\").replace("'", "\\'");
	    		// Backslashes are doubled before quotes are escaped; for a name O'Neil the JSON
	    		// text becomes O\'Neil, and an existing \" in the JSON becomes \\" so it survives.
	    		// In the reverse order, the backslash added for the quote would itself be doubled
	    		// and end the literal.
	    		String url = "javascript:alert('login');JSObj.AutoLogin('"+userJsonString+"')";
	    		myWebView.loadUrl(url);
	    	}
    	}else{
    		myWebView.loadUrl("javascript:JSObj.AutoLogout()");
    	}
	}

}
