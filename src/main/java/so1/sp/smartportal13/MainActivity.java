/*
 * Registers the notification channel, then makes a WebView with JavaScript on the whole content
 * view and loads the first non-empty URL from the launch intent. A link whose URL contains the
 * talk path starts TalkActivity instead of loading in the page.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import so1.sp.smartportal13.talk.TalkActivity;

/**
 * The portal page in a WebView. A link to the talk page opens the chat list.
 */
public class MainActivity extends Activity {

    public static final String PUBLIC_CHANNEL_ID = "so1.sp.smartportal13.public";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 알림 채널 (Android O 이상)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not add a second one, so this
            // can run on every launch.
            NotificationChannel channel = new NotificationChannel(PUBLIC_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains(Link.SOVC_START_TALK)) {
                    startActivity(new Intent(MainActivity.this, TalkActivity.class));
                    // true stops the WebView from loading the link; returning false lets the
                    // WebView load any other link itself.
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);

        Intent intent = getIntent();
        String url = intent.getStringExtra("noticeUrl");
        if (url == null || url.isEmpty()) url = intent.getStringExtra("url");
        // Fallback order: noticeUrl, then url, then an address built from the Domain extra.
        if (url == null || url.isEmpty()) url = Link.scheme + intent.getStringExtra("Domain") + Link.com;
        webView.loadUrl(url);
    }
}
