package so1.sp.smartportal13;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class IntroActivityTest extends PortalHarness {

    /** Answers the permission request as a user who allows everything. */
    private void grantAll(IntroActivity a) {
        int[] grants = new int[IntroActivity.PERMISSIONS.length];
        a.onRequestPermissionsResult(1, IntroActivity.PERMISSIONS, grants);
    }

    @Test
    public void launchSignsInAndOpensMain() {
        setPhone("01011112222");
        ActivityController<IntroActivity> c = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity a = c.get();
        waitUntil(() -> shadowOf(a).getLastRequestedPermission() != null);
        grantAll(a);
        waitUntil(() -> a.isFinishing());
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("http://site_a" + Link.com + "/kor2972462881", main.getStringExtra("url"));
        assertEquals("alice", AbSetting.getString(app, "userid"));
        assertEquals("site_a", AbSetting.getString(app, "id"));
        assertNotNull(AbSetting.getString(app, "REG_ID"));
    }
}
