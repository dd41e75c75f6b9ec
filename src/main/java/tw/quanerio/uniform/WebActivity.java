package tw.quanerio.uniform;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tw.quanerio.uniform.app.BaseActivity;

/**
 * Shows the URL handed in the extra "open_url".
 */
public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createWebView(this, getIntent().getStringExtra(WebFragment.ARG_URL)));
    }

    /**
     * A WebView that keeps the links it follows inside itself.
     */
    static WebView createWebView(Context context, String url) {
        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        return webView;
    }
}
