/*
 * Runs the app end to end under Robolectric rather than asserting anything. It stores the server
 * and market settings, grants READ_PHONE_STATE, sets the line number, then starts IntroActivity.
 * Each pass of the loop idles the main looper, answers the first permission request as granted,
 * and builds whatever activity the current screen started from its intent.
 */
package so1.sp.smartportal13;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host: Robolectric launches IntroActivity against the portal at -Dserver, as the device
 * with number -Dphone, allows what it asks, and prints each screen it reaches.
 * Run: mvn -q test -Dtest=AppHost -Dserver=http://127.0.0.1:8080 -Dphone=01011112222
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AbSetting.putString(app, "server", System.getProperty("server"));
        // With no -Dserver, server is stored as null and market becomes "null/store?id=".
        AbSetting.putString(app, "market", System.getProperty("server") + "/store?id=");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Without -Dphone the line number is the empty string.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(System.getProperty("phone", ""));
        Activity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        System.out.println("screen: IntroActivity");
        boolean allowed = false;
        // 500 passes with a 20 ms sleep each keep the host running for at least ten seconds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!allowed && shadowOf(a).getLastRequestedPermission() != null) {
                allowed = true;
                // A zero-filled int array reports every permission as PERMISSION_GRANTED, whose
                // value is 0. Because allowed is never reset, only the first request is answered,
                // even on later screens.
                a.onRequestPermissionsResult(1, IntroActivity.PERMISSIONS, new int[IntroActivity.PERMISSIONS.length]);
            }
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The intent is passed to buildActivity so the new screen sees its extras.
                // Replacing a means later checks watch only the newest screen.
                a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                System.out.println("screen: " + a.getClass().getSimpleName() + " " + next.getExtras());
            }
            Thread.sleep(20);
        }
    }
}
