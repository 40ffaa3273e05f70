/*
 * Shows a centred dialog that loads the check-in web page from GlobalConfig into a WebView with
 * JavaScript, DOM storage and databases turned on. The page can call two Java objects:
 * LocalStorage, and AppObj, whose close-reward callback dismisses the dialog. If loading fails, a
 * tip layout appears, and tapping it reloads the page and hides the tip. The close button also
 * dismisses the dialog through this fragment's onClick.
 */
package com.zalvalor.mobileapp.Dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.utils.LocalStorageJavaScriptInterface;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.others.WebViewJSObject;

public class CheckInDialog extends DialogFragment implements View.OnClickListener {
    private final static String TAG = "CheckInDialog";
    /**
     * Kept as a field so the error tip's click handler can reload this same view.
     */
    private WebView m_webview;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog d = new Dialog(getActivity(), R.style.checkin_dialog);
        d.setContentView(R.layout.dialog_checkin);

        m_webview = (WebView)d.findViewById(R.id.webview);
        if(m_webview != null) {

            // A transparent background lets the dialog's own style show behind the page.
            m_webview.setBackgroundColor(Color.TRANSPARENT);

            // Both interfaces are registered before loadUrl, so the page's scripts can reach them
            // on the first load.
            m_webview.addJavascriptInterface(
                    new LocalStorageJavaScriptInterface(getActivity()), "LocalStorage");

            WebViewJSObject jsobject = new WebViewJSObject(getActivity());
            jsobject.addActionListener(new WebViewJSObject.WebViewJSObjectListener() {
                @Override
                public void onCloseRewardViewCalled(String result) {
                    Log.d(TAG, "onCloseRewardViewCalled");
                    dismiss();
                }
            });
            m_webview.addJavascriptInterface(jsobject, "AppObj");

            WebSettings webSettings = m_webview.getSettings();
            // Without JavaScript enabled, the page could not call the LocalStorage or AppObj
            // objects at all.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setDatabaseEnabled(true);

            m_webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Runs for each load error. The tip's click listener is set again each time,
                    // replacing the earlier one.
                    final LinearLayout tip = (LinearLayout) d.findViewById(R.id.tip);
                    tip.setVisibility(View.VISIBLE);
                    tip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tip hides at once and shows again only if the reload also fails.
                            m_webview.reload();
                            tip.setVisibility(View.GONE);
                        }
                    });
                }
            });

            m_webview.loadUrl(GlobalConfig.web_checkin_address);
        }

        ImageView close_button = (ImageView)d.findViewById(R.id.close_button);
        if(close_button != null) {
            close_button.setOnClickListener(this);
        }


        Window window = d.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // CENTER already includes horizontal centring, so the dialog sits mid-screen.
        // setAttributes applies the change.
        lp.gravity= Gravity.CENTER_HORIZONTAL|Gravity.CENTER;
        window.setAttributes(lp);

        return d;
    }

    @Override
    public void onClick(View v) {
        // Only the close button is registered with this listener, so any click that arrives here
        // closes the dialog.
        this.dismiss();
    }
}
