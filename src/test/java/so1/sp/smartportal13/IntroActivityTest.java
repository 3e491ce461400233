/*
 * Drives the intro, login and main screens under Robolectric against the portal server started by
 * PortalHarness, and checks where each start-up path leads. Most tests build IntroActivity and let
 * waitUntil run the main looper while the auth answer arrives from the client's own thread. They
 * then read the next started intent or the latest alert dialog. Sign-in results are read back
 * through AbSetting, where the harness stored the server and market addresses. A test that needs
 * another server stops the harness's one and assigns the new one to server, so the harness's
 * teardown stops that one instead.
 */
package so1.sp.smartportal13;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;

import so1.sp.smartportal13.server.PortalServer;
import so1.sp.smartportal13.talk.TalkActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IntroActivityTest extends PortalHarness {

    /** Starts the intro screen and answers its permission request as a user who allows all. */
    private IntroActivity launch() {
        // setup() takes the activity through create, start and resume, where it asks for
        // permissions; the wait below returns only once the shadow has recorded a request.
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        waitUntil(() -> shadowOf(a).getLastRequestedPermission() != null);
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // entry of PERMISSIONS is reported as granted.
        a.onRequestPermissionsResult(1, IntroActivity.PERMISSIONS, new int[IntroActivity.PERMISSIONS.length]);
        return a;
    }

    /**
     * Callers first wait until a dialog exists, because the lookup goes through the latest
     * AlertDialog.
     */
    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launchSignsInAndOpensMain() {
        // 01011112222 is alice's line in the harness's members file, so the portal answers with
        // her userid, name and site_a.
        setPhone("01011112222");
        IntroActivity a = launch();
        waitUntil(() -> a.isFinishing());
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("http://site_a" + Link.com + "/kor2972462881", main.getStringExtra("url"));
        assertEquals("alice", AbSetting.getString(app, "userid"));
        assertEquals("앨리스", AbSetting.getString(app, "username"));
        assertEquals("site_a", AbSetting.getString(app, "id"));
        assertEquals(1, AbSetting.getInt(app, "push"));
        setPhone("01099990000");   // not a member: the page of the device's number
        IntroActivity b = launch();
        waitUntil(() -> b.isFinishing());
        // With no member row for the number, the device number itself takes the host position that
        // a site id filled for alice.
        assertEquals("http://01099990000" + Link.com + "/kor2972462881", shadowOf(b).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void failedAuthShowsNoNetwork() {
        setPhone("01011112222");
        // With the server stopped the auth request cannot connect, and the activity reports that
        // with the no_network_state message.
        server.stop();
        launch();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.no_network_state), latestMessage());
    }

    @Test
    public void unexpectedAuthAnswerShowsNoServer() {
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The test broadcasts the auth answer itself, with only memberyn in its JSON, sent under
        // PERMISSION_AUTH. The activity reports this answer as no_server_network_state rather than
        // a network failure, and it stays open.
        app.sendBroadcast(new Intent(IntroActivity.ACTION_AUTH).putExtra("res", "{\"memberyn\":1}"), IntroActivity.PERMISSION_AUTH);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.no_server_network_state), latestMessage());
        assertFalse(a.isFinishing());
    }

    @Test
    public void newerStoreVersionOffersUpdate() throws Exception {
        server.stop();
        // Port 0 lets the system pick a free port; the store version is given as 9.0.0 instead of
        // the harness's 5.9.44, which makes the activity show an update dialog.
        server = PortalServer.start(0, new File(tmp.getRoot(), "members.txt"), "9.0.0", null);
        // market has to be rewritten because the new server has a different base URL.
        AbSetting.putString(app, "market", server.baseUrl() + "/store?id=");
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs what the click posted to the main looper, so the store intent has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent opens a market: address with the app's package as id, not the server
        // URL held in market.
        assertEquals("market://details?id=so1.sp.smartportal13", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void deviceWithoutNumberGoesToWebLogin() {
        // setPhone is not called here, so the device has no line number and sign-in sends the user
        // to the web login page.
        IntroActivity a = launch();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Link.SOVC_LOGIN, web.getStringExtra("url"));
        // Starting WebPageActivity with that same intent shows that the relative path in url is
        // loaded against the server's base URL.
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, web).setup().get();
        assertEquals(server.baseUrl() + Link.SOVC_LOGIN, shadowOf((WebView) page.webView).getLastLoadedUrl());
    }

    @Test
    public void loginScreenOpensMainWithDomain() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText domain = a.findViewById(R.id.so_domain_edit);
        // An empty domain is refused with the input_domain toast.
        domain.setText("");
        a.findViewById(R.id.login_btn).performClick();
        assertEquals(app.getString(R.string.input_domain), ShadowToast.getTextOfLatestToast());
        // The surrounding spaces are trimmed before the domain is put in the Domain extra.
        domain.setText(" shop ");
        a.findViewById(R.id.login_btn).performClick();
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals("shop", main.getStringExtra("Domain"));
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("http://shop" + Link.com, shadowOf(m.webView).getLastLoadedUrl());
    }

    @Test
    public void closeButtonEndsTheApp() {
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // A System.exit call inside the click would end the test JVM. The SecurityManager below
        // records the exit status and throws, so no exit happens, and its checkPermission allows
        // everything else.
        SecurityManager before = System.getSecurityManager();
        final int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int s) { status[0] = s; throw new SecurityException("exit"); }
        });
        try {
            a.findViewById(R.id.close_app).performClick();
        } catch (SecurityException expected) {
        } finally {
            // The previous manager is restored in finally, so later tests do not run under the one
            // that blocks exits.
            System.setSecurityManager(before);
        }
        // status stays -1 unless exit was called, so 0 shows that exit(0) was reached.
        assertEquals(0, status[0]);
    }

    @Test
    public void badgeCountIsBroadcast() {
        IntroActivity.updateBadgeCount(app, 7);
        // get(0) takes the first broadcast on the application, which has to be the badge update.
        Intent i = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", i.getAction());
        assertEquals(7, i.getIntExtra("badge_count", 0));
        // The count 7 comes back unchanged in badge_count, and the class-name extra names
        // IntroActivity.
        assertEquals(IntroActivity.class.getName(), i.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void mainShowsPortalAndOpensChatList() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("url", "http://site_a" + Link.com)).setup().get();
        assertEquals("http://site_a" + Link.com, shadowOf(m.webView).getLastLoadedUrl());
        // A true result from shouldOverrideUrlLoading means the web view does not load the
        // chat-start link; the activity opens TalkActivity instead.
        assertTrue(shadowOf(m.webView).getWebViewClient().shouldOverrideUrlLoading(m.webView, "http://site_a" + Link.com + "/" + Link.SOVC_START_TALK));
        assertEquals(TalkActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }
}
