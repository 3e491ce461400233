/*
 * Loads a portal page in a WebView with JavaScript turned on. The address is the stored server
 * setting followed by the "url" extra.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A portal page ("url", a path on the portal server) in a WebView.
 */
public class WebPageActivity extends Activity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String server = AbSetting.getString(this, "server");
        // An empty server setting falls back to the built-in scheme and domain.
        if (server.isEmpty()) server = Link.scheme + Link.domain;
        String path = getIntent().getStringExtra("url");

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes followed links open inside this WebView instead of an
        // outside browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(server + (path == null ? "" : path));
    }
}
