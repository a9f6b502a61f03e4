package ru.rentenix.social;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Twitter's sign-in page. When the page sends the browser to TwitterHelper.CALLBACK_URL, the
 * dialog closes and the callback is opened as a VIEW intent, which brings it to the screen that
 * handles that scheme (InviteFriendScreen.onNewIntent).
 */
public class TwitterAuthDialog extends Dialog {

    public TwitterAuthDialog(Context context, String url) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(TwitterHelper.CALLBACK_URL)) {
                    dismiss();
                    try {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(url);
        setContentView(webView);
    }
}
