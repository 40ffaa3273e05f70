/*
 * Shows a bundled calendar page in a web view that sits as the only row of a pull-to-refresh list,
 * so pulling the list down reloads the page. The root view is inflated once and kept, and
 * onDestroyView detaches it so the next onCreateView can hand the same view back. The web view
 * only exists once the list asks its adapter for the row, which is why myWebView is null-checked
 * before the page is loaded on becoming visible. Links followed in the page open WebViewActivity,
 * load errors show a tap-to-retry tip, and script alerts are swallowed unless the DEBUG flag is
 * set.
 */
package com.zalvalor.mobileapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.ui.XListView;
import com.zalvalor.common.ui.XWebView;
import com.zalvalor.common.utils.LocalStorageJavaScriptInterface;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.activity.WebViewActivity;
import com.zalvalor.mobileapp.others.WebViewJSObject;

public class ActivitiesFragment extends Fragment {
    private static final String TAG = "ActivitiesFragment";
    /**
     * Inflated on the first onCreateView and reused by each later one, together with the list and
     * web view inside it.
     */
    private View mRootView;
    private XListView pull_view;
    /**
     * Set by the adapter's getView, not here, so it stays null until the list has laid out its
     * row.
     */
    private XWebView  myWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // With no container there is nowhere to attach the view, so none is made.
        if (container == null) {
            return null;
        }
        if (null == mRootView) {
            mRootView = inflater.inflate(R.layout.activity_pull_webview, container, false);
            pull_view = (XListView) mRootView.findViewById(R.id.activities_web_view);
            pull_view.setAdapter(new XWebViewAdapter(getActivity(), R.layout.item_x_webview));
            pull_view.setPullLoadEnable(false);
            pull_view.setXListViewListener(new XListView.IXListViewListener() {
                @Override
                public void onRefresh() {
                    // The refresh indicator is stopped right away rather than when the page
                    // finishes loading, since onPageFinished does nothing.
                    myWebView.reload();
                    pull_view.stopRefresh();
                    pull_view.stopLoadMore();
                    pull_view.setRefreshTime(getActivity().getString(R.string.just_now));
                }

                @Override
                public void onLoadMore() {

                }
            });
            view = mRootView;
        } else {
            // On a reused root view, the web view's current scroll position is passed in as both
            // the new and the old position.
            myWebView.onScrollChanged(myWebView.getScrollX(), myWebView.getScrollY(),myWebView.getScrollX(), myWebView.getScrollY());
            view = mRootView;
        }

        return view;
    }

    // 在这里控制加载内容
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && myWebView != null) {
            // Each time the fragment becomes visible the page is loaded again from the start;
            // before the row exists myWebView is null, and getView loads the page instead.
            myWebView.loadUrl("file:///android_asset/calendar/calendar.html");
        }
    }

    @Override
    public void onDestroyView() {
        ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        super.onDestroyView();
    }

    /**
     * Backs the list with exactly one row, the web view, so the list only adds its pull-to-refresh
     * header around it.
     */
    class XWebViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private int layoutID;
        private Activity context;

        public XWebViewAdapter(Activity context, int layoutID) {
            mInflater = LayoutInflater.from(context);
            this.layoutID = layoutID;
            this.context = context;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, ignoring convertView, and myWebView is
            // pointed at the newest one, which then loads the page again.
            View view = mInflater.inflate(layoutID, null);
            myWebView = (XWebView) view.findViewById(R.id.item_x_webview);
            // The row gets the list's own width and height so the web view fills the visible list.
            AbsListView.LayoutParams layp = new AbsListView.LayoutParams(pull_view.getWidth(),pull_view.getHeight());
            myWebView.setLayoutParams(layp);
            // Script in the page can reach these objects as LocalStorage and AppObj; they only
            // work because JavaScript is enabled below.
            myWebView.addJavascriptInterface(new LocalStorageJavaScriptInterface(context), "LocalStorage");
            myWebView.addJavascriptInterface(new WebViewJSObject(context), "AppObj");
            WebSettings setting = myWebView.getSettings();
            setting.setJavaScriptEnabled(true);
            setting.setDomStorageEnabled(true);
            setting.setDatabaseEnabled(true);
            myWebView.setWebViewClient(new MyWebViewClient());
            myWebView.setWebChromeClient(new MyWebChromeClient());
            myWebView.loadUrl("file:///android_asset/calendar/calendar.html");
            return view;
        }
    }

    class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent i = new Intent();
            i.setClass(getActivity(),WebViewActivity.class);
            // If a WebViewActivity is already in the task, the activities above it are closed
            // instead of another one being stacked on top.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("url",url);
            i.putExtras(bundle);
            startActivity(i);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl)
        {
            // The tip lives in the root layout, outside the list row; only tapping it hides it
            // again, after starting a reload.
            final LinearLayout tip = (LinearLayout) mRootView.findViewById(R.id.tip);
            tip.setVisibility(View.VISIBLE);
            tip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myWebView.reload();
                    tip.setVisibility(View.GONE);
                }
            });
            return;
        }

    }

    class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if(GlobalConfig.DEBUG){
                return super.onJsAlert(view,url,message,result);
            }else {
                result.cancel();
                return true;
            }
        }

    }
}
