package so1.sp.smartportal13;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import so1.sp.smartportal13.server.PortalServer;
import so1.sp.smartportal13.smart_msg.SmartMsgDatabaseHelper;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app under Robolectric against the portal server stand-in: three members, the device signed
 * in as alice unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalHarness {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected PortalServer server;
    protected Application app;

    @Before
    public void startPortal() throws Exception {
        // singletons outlive a test in Robolectric's sandbox; each test starts with new ones
        for (Class<?> c : new Class<?>[]{ClientManager.class, TalkDatabaseHelper.class, SmartMsgDatabaseHelper.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) { f.setAccessible(true); f.set(null, null); }
            }
        }
        app = RuntimeEnvironment.getApplication();
        File members = tmp.newFile("members.txt");
        Files.write(members.toPath(), ("01011112222|alice|앨리스|site_a|\n01033334444|bob|밥|site_b|\n"
                + "01055556666|carol|캐롤|site_c|\n").getBytes(StandardCharsets.UTF_8));
        server = PortalServer.start(0, members, "5.9.44", adImage());
        AbSetting.putString(app, "server", server.baseUrl());
        AbSetting.putString(app, "market", server.baseUrl() + "/store?id=");
        AbSetting.putInt(app, "push", 1);
    }

    /** The ad the portal shows; none unless a test gives one. */
    protected File adImage() throws Exception {
        return null;
    }

    @After
    public void stopPortal() {
        server.stop();
    }

    /** The device's number, readable by the app. */
    protected void setPhone(String number) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
    }

    /** A signed-in device: userid stored and its push token sent to the portal with auth. */
    protected void signIn(String userid, String phone) {
        AbSetting.putString(app, "userid", userid);
        setPhone(phone);
        ClientManager.getInstance().init(app);
        ClientManager.getInstance().startSubmit(app, "token-" + userid);
        waitUntil(() -> authAnswered());
    }

    protected boolean authAnswered() {
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (IntroActivity.ACTION_AUTH.equals(i.getAction())) return true;
        return false;
    }

    /** Runs the main looper until cond holds; the Client answers from its own thread. */
    protected static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        fail("timed out");
    }

    /** Sends req from another device (the sender it names) and waits for the portal's answer. */
    protected Client.Res submit(Client.Req req) {
        Client.Res[] res = new Client.Res[1];
        Client c = new Client(app);
        c.setOnSubmitListener((q, r) -> res[0] = r);
        c.startSubmit(req);
        waitUntil(() -> res[0] != null);
        return res[0];
    }

    /** Hands the pushes the portal recorded for userid to the push service, as Firebase would. */
    protected int deliverPushes(String userid) {
        PushService service = Robolectric.setupService(PushService.class);
        int n = 0;
        for (Map<String, String> data : server.takePushes(userid)) {
            service.onMessageReceived(new RemoteMessage(data));
            n++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return n;
    }
}
