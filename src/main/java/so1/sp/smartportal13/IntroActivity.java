/*
 * Runs the app's startup sequence. onCreate records the installed version and starts
 * VersionChecker, which reads the store listing in the background. If a newer version is listed,
 * it shows an update dialog; otherwise it requests the runtime permissions and then calls logIn.
 * logIn either opens the web login page or gets a Firebase token and submits an auth request. The
 * auth reply comes back through onSubmit or an ACTION_AUTH broadcast; both are routed through the
 * handler to readJSON_Auth, which saves the user settings and starts MainActivity.
 */
package so1.sp.smartportal13;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.UncheckedIOException;

public class IntroActivity extends BaseActivity implements View.OnClickListener {

    public static String TAG = "IntroActivity";
    /**
     * Set in onCreate and used by VersionChecker to build its dialog after the background fetch
     * finishes.
     */
    public static Context mContext;

    /**
     * Assigned only below API 21, where CookieSyncManager must exist before cookies sync; on newer
     * devices it stays null.
     */
    public static CookieManager cookieManager;

    /**
     * Action that introReceiver accepts; the broadcast carries the server's JSON reply in the
     * "res" string extra.
     */
    public final static String ACTION_AUTH = "so1.sp.smartportal13.action.AUTH";
    // Signature permission: only this app can send the auth result to introReceiver.
    public final static String PERMISSION_AUTH = "so1.sp.smartportal13.permission.AUTH";

    /**
     * Values for Message.what that pick the handler branch; they are only compared with each
     * other, never sent to the system.
     */
    public final static int REQUEST_AUTH = 100001;
    public final static int REQUEST_LOGIN = 100002;
    public final static int REQUEST_MAIN = 100003;
    public final static int REQUEST_ALERT_AGREE = 100004;

    /**
     * Holds the intent delivered with REQUEST_MAIN until mainRunnable starts it.
     */
    Intent main;

    /**
     * Created with no Looper on the thread that builds the activity, so messages from the receiver
     * and from onSubmit are handled on that same thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // msg.obj is the raw JSON string of the auth reply.
                case REQUEST_AUTH:      // after login
                    readJSON_Auth((String) msg.obj);
                    break;
                case REQUEST_LOGIN:     // when go to login activity
                    startActivity(new Intent(IntroActivity.this, LoginActivity.class));
                    finish();
                    break;
                case REQUEST_MAIN:      // after login - before progress main
                    main = (Intent) msg.obj;
                    // Waits 2000 ms before opening the main screen and finishing this one.
                    handler.postDelayed(mainRunnable, 2000);
                    break;
                case REQUEST_ALERT_AGREE:
                    if (alertAgree != null && alertAgree.isShowing())
                        alertAgree.dismiss();
                    break;
            }
        }
    };
    Runnable mainRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(main);
            finish();
        }
    };

    /**
     * unregisterReceiver throws if the receiver is not registered, so this flag lets onPause and
     * onDestroy each unregister at most once.
     */
    boolean isIntroReceiverRegisted = false;
    BroadcastReceiver introReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive() " + action);
            if (ACTION_AUTH.equals(action)) {
                Message message = handler.obtainMessage();
                message.obj = intent.getStringExtra("res");
                message.what = REQUEST_AUTH;
                handler.sendMessage(message);
            }
        }
    };

    private void readJSON_Auth(String res) {
        if (!check_Intent) return;
        try {
            String siteId = null;
            JSONObject json = new JSONObject(res);
            // getInt and getString throw JSONException when a key is missing, so these calls also
            // check that the reply has the expected shape before anything is saved.
            int memberyn = json.getInt("memberyn");
            // required fields; throws if missing
            json.getInt("smsmemberyn");
            json.getString("temppass");
            Message message = handler.obtainMessage();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            message.obj = intent;
            intent.putExtra("memberyn", memberyn);
            if (memberyn == 1) {
                AbSetting.putString(this, "userid", json.getString("userid"));
                // An empty display name is replaced by the userid, so "username" is never saved as
                // empty for members.
                if (json.getString("name").equals("")) {
                    AbSetting.putString(this, "username", json.getString("userid"));
                } else {
                    AbSetting.putString(this, "username", json.getString("name"));
                }
                AbSetting.putString(this, "encrypt_userid", json.getString("encrypt_userid"));
                String site = json.getString("siteID");
                Log.d(TAG, "siteID   :   " + site);
                siteId = site.isEmpty() ? Constant.phoneNumber : site;
                intent.putExtra("id", siteId);
                AbSetting.putString(this, "id", siteId);
                AbSetting.setId(getApplicationContext(), siteId);
                // When "push" is absent, push defaults to enabled (1); doPushNotify is true only
                // when the stored value is exactly 1.
                AbSetting.putInt(this, "push", json.has("push") ? json.getInt("push") : 1);
                Constant.doPushNotify = AbSetting.getInt(this, "push") == 1;
                message.what = REQUEST_MAIN;
            } else {
                siteId = Constant.phoneNumber;
                intent.putExtra("id", Constant.phoneNumber);
                AbSetting.putString(this, "userid", Constant.phoneNumber);
                message.what = REQUEST_MAIN;
            }
            // Runs for members and non-members alike, before the main screen starts.
            AbSetting.putInt(this, "event_wifi_set", 1);
            Intent wifiIntent = new Intent("smartportal13.ACTION_WIFI");
            wifiIntent.putExtra("pkg", getPackageName());
            sendBroadcast(wifiIntent);
            String url = Link.scheme + siteId + Link.com + "/kor2972462881";
            // A "gubun" of notice or point forwards the launching intent's "url" as "noticeUrl";
            // the site URL is still put under "url".
            String gubun = getIntent().getStringExtra("gubun");
            if ("notice".equals(gubun) || "point".equals(gubun)) {
                intent.putExtra("noticeUrl", getIntent().getStringExtra("url"));
            }
            intent.putExtra("url", url);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception ==> " + e.toString());
            Utils.showPopupMsgWithAction(this, R.mipmap.ic_launcher
                    , R.string.app_name, R.string.no_server_network_state, android.R.color.black,
                    new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }).show();
        }
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        Log.d(TAG, "onSubmit() " + res.getClass().getSimpleName());
        super.onSubmit(req, res);
        if(res.err != 0) {
            Utils.showPopupMsgWithAction(this, R.mipmap.ic_launcher
                    , R.string.app_name, R.string.no_network_state, android.R.color.black,
                    new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }).show();
            return;
        }

        if(req instanceof Client.ReqAuth) {
            Client.ResAuth mRes = (Client.ResAuth) res;
            Message message = handler.obtainMessage();
            message.obj = mRes.resEntity;
            message.what = REQUEST_AUTH;
            handler.sendMessage(message);
        } else if(req instanceof Client.ReqGetEmoPackList) {
            startSubmitWithoutProgress(new Client.ReqGetRecentVer());
        } else if(req instanceof Client.ReqGetEmoList) {
            startSubmitWithoutProgress(new Client.ReqGetRecentVer());
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // versionName is later compared with the store version; if the lookup fails, the fields
        // keep their earlier values.
        try {
            PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Constant.vc = packInfo.versionCode;
            Constant.versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        Utils.createFolderInFiles(this, "smart_msg");

        // Below API 21, cookie syncing has to be started by hand; onResume and onPause restart and
        // stop it.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(this);
            cookieManager = CookieManager.getInstance();
            CookieSyncManager.getInstance().startSync();
        }

        mContext = this;
        setContentView(R.layout.activity_intro);

        // check_Intent is static, so it is reset here on every launch; readJSON_Auth runs only
        // while it is true.
        check_Intent  = true;

        // Everything else in the startup sequence follows from this task's result in
        // onPostExecute.
        new VersionChecker().execute();

        //앱 종료 버튼 이벤트
        Button button = (Button)findViewById(R.id.close_app);
        button.setOnClickListener(this);
    }

    /**
     * With no stored phone number, the user is sent to the web login page (a path relative to the
     * site). Otherwise the number goes into Constant.phoneNumber, which the auth request and
     * readJSON_Auth both read.
     */
    private void logIn() {
        String phoneNumber = AbSetting.getPhoneNumber(this);
        if (phoneNumber.isEmpty()) {
            Intent intent = new Intent(IntroActivity.this, WebPageActivity.class);
            intent.putExtra("url", Link.SOVC_LOGIN);
            startActivity(intent);
            finish();
        } else {
            Constant.phoneNumber = phoneNumber;
            registGCM();
        }
    }

    private void getPermissions(String p) {
        ActivityCompat.requestPermissions(this, new String[]{p}, MY_PERMISSIONS_REQUEST);
    }

    /**
     * For each denied permission where a rationale should be shown, only that one permission is
     * asked for again and the method returns; its result comes back here. Permissions that are
     * granted, or denied with no rationale (denied for good), do not stop the flow, which goes on
     * to logIn. For example, CAMERA denied once is requested again alone.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            for(int i=0;i  <grantResults.length;i++)  {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        getPermissions(permissions[i]);
                        return;
                    }
                }
            }
            logIn();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    AlertDialog alertAgree;

    @Override
    protected void onResume() {
        super.onResume();
        if (android.os.Build.VERSION.SDK_INT < 21) CookieSyncManager.getInstance().startSync();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_AUTH);
        // Registered with PERMISSION_AUTH, so only senders that hold that permission can deliver
        // ACTION_AUTH here.
        registerReceiver(introReceiver, intentFilter, PERMISSION_AUTH, null);
        isIntroReceiverRegisted = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopSync is called only after checking that the sync manager instance exists.
        if (android.os.Build.VERSION.SDK_INT < 21 && CookieSyncManager.getInstance() != null) CookieSyncManager.getInstance().stopSync();
        if (isIntroReceiverRegisted) {
            unregisterReceiver(introReceiver);
            isIntroReceiverRegisted = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Covers the case where the receiver is still registered because onPause did not
        // unregister it.
        if (isIntroReceiverRegisted) {
            unregisterReceiver(introReceiver);
            isIntroReceiverRegisted = false;
        }
        super.onDestroy();
    }


    /**
     * Without a stored "REG_ID", this fetches the Firebase instance token, saves it, and calls
     * itself again, so the second call takes the submit branch. The reply to startSubmit comes
     * back through onSubmit.
     */
    private void registGCM() {
        String regId = AbSetting.getString(this, "REG_ID");
        if(regId.isEmpty()) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String newToken = instanceIdResult.getToken();
                    AbSetting.putString(getApplicationContext(), "REG_ID", newToken);
                    registGCM();
                }
            });
        } else {
            Client.ReqAuth mReq = new Client.ReqAuth();
            mReq.hp = Constant.phoneNumber;
            mReq.regId = regId;
            startSubmit(mReq);
        }
    }


    @Override
    public void onClick(View v) {
        if(v.getId()== R.id.close_app) {
            System.exit(0);
            finish();
        }
    }

    /**
     * Finds this package's ACTION_MAIN/CATEGORY_LAUNCHER activities and returns the first one's
     * class name, or "" when there is none.
     */
    public static String getLauncherClassName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(context.getPackageName());
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        if (resolveInfos != null && resolveInfos.size() > 0) {
            return resolveInfos.get(0).activityInfo.name;
        }
        return "";
    }



    /**
     * Sends the BADGE_COUNT_UPDATE broadcast with the count, this package, and its launcher class,
     * so launchers that listen for it can update the icon badge.
     */
    public static void updateBadgeCount(Context context, int count) {
        Log.d(TAG, "updateBadgeCount(context, " + count + ")");

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", getLauncherClassName(context));
        context.sendBroadcast(intent);
    }

    /**
     * All of these are requested in one call on API 23 and above; onRequestPermissionsResult
     * handles the result.
     */
    static final String[] PERMISSIONS = {
            "android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.CAMERA",
            "android.permission.CHANGE_NETWORK_STATE",
            "com.android.launcher.permission.INSTALL_SHORTCUT",
            "android.permission.READ_CONTACTS",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.RECEIVE_BOOT_COMPLETED",
            "android.permission.REORDER_TASKS",
            "android.permission.VIBRATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.WRITE_SETTINGS"
    };

    static Boolean check_Intent = true;
    private static final int MY_PERMISSIONS_REQUEST = 1;

    private void checkPermissionsAndStart() {
        if (Build.VERSION.SDK_INT >= 23)
            ActivityCompat.requestPermissions(this, PERMISSIONS, MY_PERMISSIONS_REQUEST);
        else
            logIn();
    }

    /**
     * Returns 0 when the index is past the end or the part is not a number, so "1.2" and "1.2.0"
     * compare as equal.
     */
    private int parseInt(String[] parts, int index){
        if (index < parts.length) {
            try {
                return Integer.parseInt(parts[index]);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Compares the parts as numbers, not as text, and returns only a meaningful sign. For "1.2"
     * against "1.10", the second parts give 2 - 10 = -8, so "1.2" is older.
     */
    private int compare(String str1, String str2){
        String[] v1parts = str1.split("\\.");
        String[] v2parts = str2.split("\\.");
        int length = Math.max(v1parts.length, v2parts.length);
        for(int i=0; i<length; i++){
            int v1 = parseInt(v1parts, i);
            int v2 = parseInt(v2parts, i);
            if(v1 != v2) return v1-v2;
        }
        return 0;
    }

    /**
     * Loads the store page from the saved "market" base URL, or the Play Store base URL if none is
     * saved, with the package name appended. It waits up to 30 seconds and takes the text of the
     * element the CSS selector picks. Any failure yields null.
     */
    private class VersionChecker extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... params) {
            String newVersion = null;
            try {
                String market = AbSetting.getString(IntroActivity.this, "market");
                newVersion = Jsoup.connect((market.isEmpty() ? "https://play.google.com/store/apps/details?id=" : market) + getPackageName())
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
                        .first()
                        .ownText();
            } catch (UncheckedIOException e) {
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return newVersion;
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);

            // A failed lookup (null) or a version that is not newer goes straight on to
            // permissions and login. Only a newer listed version shows the update dialog, whose
            // button opens the market and closes this screen.
            if(onlineVersion != null) {
                if(compare(Constant.versionName, onlineVersion) < 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setTitle(mContext.getResources().getString(R.string.update_title));
                    builder.setMessage(mContext.getResources().getString(R.string.update_content));
                    builder.setPositiveButton(mContext.getResources().getString(R.string.update), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Utils.viewMarket(mContext, getPackageName());
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    checkPermissionsAndStart();
                }
            } else {
                checkPermissionsAndStart();
            }
        }
    }
}
