/*
 * Shows a single web page, taken from the intent's url extra, in a WebView with back, forward,
 * refresh and close buttons, a refresh menu item and a retry tip for failed loads. The chrome
 * client passes load progress and page title to the window, and the view client stops the refresh
 * animation when a page finishes. showRefreshAnimation and hideRefreshAnimation share refreshItem
 * and refreshActionView, and the spinning view sends its taps back into onClick.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.utils.LocalStorageJavaScriptInterface;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.others.WebViewJSObject;

public class WebViewActivity extends Activity implements View.OnClickListener {
    private final String tag = "WebViewActivity";

    private WebView m_webview;

    protected MenuItem refreshItem = null;
    private ImageView refreshActionView = null;
    private Menu m_main_menu = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView or Android throws; this one
        // enables the progress bar that onProgressChanged drives.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.activity_webview);

        Bundle bundle = getIntent().getExtras();
        // Callers must supply the url extra; both the loaded page and the bridge check use it.
        String url = bundle.getString("url");

        m_webview = (WebView)findViewById(R.id.webview);
        // Only the app's own web pages get the native bridges; a link to any other page loads without them.
        // (The web base the server gives comes with a line break after it.)
        if (url.startsWith(GlobalConfig.WEB_AUTHORITY.trim())) {
            m_webview.addJavascriptInterface(new LocalStorageJavaScriptInterface(this), "LocalStorage");
            m_webview.addJavascriptInterface(new WebViewJSObject(this), "AppObj");
        }


        // 主要Javascript
        WebSettings webSettings = m_webview.getSettings();
        // JavaScript runs on every page loaded here, while the two bridges exist only when the
        // first URL passed the check above.
        webSettings.setJavaScriptEnabled(true);
        // 启用本地存储
        webSettings.setDomStorageEnabled(true);
        // 允许自动打开新的页面
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 数据库缓存
        webSettings.setDatabaseEnabled(true);

        m_webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100 but the window bar runs 0 to 10000, so 50 becomes 5000
                // and 100 becomes 10000, which hides the bar.
                setProgress(progress*100);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d(tag, "TITLE="+title);
                setTitle(title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d(tag, "webview alert:"+ message);
                // When GlobalConfig.DEBUG is false the alert is cancelled and reported as handled,
                // so no dialog appears and the script goes on as if it were dismissed; otherwise
                // the default dialog is shown.
                if (!GlobalConfig.DEBUG) {
                    result.cancel();
                    return true;
                } else {
                    return super.onJsAlert(view, url, message, result);
                }
            }
        });

        m_webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideRefreshAnimation();
            }

            @Override
            public void onReceivedError(WebView view,int errorCode,String description,String failingUrl) {
                // A failed load shows the tip overlay; tapping it reloads the page and hides the
                // overlay until the next error.
                final LinearLayout tip = (LinearLayout)findViewById(R.id.tip);
                tip.setVisibility(View.VISIBLE);
                tip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        m_webview.reload();
                        tip.setVisibility(View.GONE);
                    }
                });
            }
        });

        m_webview.loadUrl(url);

        Button backButton = (Button)findViewById(R.id.navigation_back);
        Button forwardButton = (Button)findViewById(R.id.navigation_forward);
        Button refreshButton = (Button)findViewById(R.id.navigation_refresh);
        Button cancelButton = (Button)findViewById(R.id.navigation_cancel);

        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigation_back:
                m_webview.goBack();
                break;
            case R.id.navigation_forward:
                m_webview.goForward();
                break;
            case R.id.navigation_refresh:
                m_webview.reload();
                break;
            case R.id.navigation_cancel:
                finish();   // Stop or back to previous activity
                break;
            default:
                break;
        }

        // The spinning view has this activity as its click listener, so a tap on it arrives here
        // and restarts the reload and spin via the icon_refresh item; m_main_menu stays null until
        // onCreateOptionsMenu runs.
        if(refreshActionView != null){
            if(v.getId() == refreshActionView.getId() && m_main_menu != null){
                showRefreshAnimation(m_main_menu.findItem(R.id.icon_refresh));
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        m_main_menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch(item.getItemId())
        {
            case android.R.id.home:
                // Home steps back through the page history first and closes the activity only when
                // none is left, like the back key below.
                if (m_webview.canGoBack()) {
                    m_webview.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.icon_refresh:
                showRefreshAnimation(item);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (m_webview.canGoBack()) {       //goBack()表示返回WebView的上一页面
                m_webview.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private void showRefreshAnimation(MenuItem menuItem){
        m_webview.reload();
        // Any earlier spin is cleared before a fresh ImageView becomes the item's action view. A
        // repeat count of 2 plays the rotation three times, and onPageFinished may stop it sooner.
        hideRefreshAnimation();
        refreshItem = menuItem;
        LayoutInflater inflater = getLayoutInflater();
        refreshActionView = (ImageView)inflater.inflate(R.layout.animation_refresh_button, null);
        refreshActionView.setImageResource(R.drawable.icon_refresh);
        refreshItem.setActionView(refreshActionView);
        final Animation rotation = AnimationUtils.loadAnimation(this, R.anim.refresh);
        rotation.setRepeatMode(Animation.RESTART);
        rotation.setRepeatCount(2);
        refreshActionView.startAnimation(rotation);
        refreshActionView.setOnClickListener(this);
    }

    private void hideRefreshAnimation() {
        // Does nothing before the first refresh or once the action view is gone, so every page
        // finish may call it.
        if (refreshItem != null) {
            View view = refreshItem.getActionView();
            if(view != null){
                view.clearAnimation();
                refreshItem.setActionView(null);
            }
        }
    }
}
