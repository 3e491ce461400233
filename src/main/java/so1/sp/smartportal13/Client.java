/*
 * startSubmit queues a job on a single-thread executor, so requests run in the order they were
 * submitted. The job's submit call picks the answer type with newRes, builds the body with form,
 * sends it with request and maps the JSON back with fill, all by reflection over public fields.
 * The answer is posted to the main thread and handed to whichever listener is set at that moment.
 * A listener set after startSubmit but before delivery therefore still receives it.
 */
package so1.sp.smartportal13;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import so1.sp.smartportal13.talk.TalkDatabaseHelper.Talk;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

/**
 * Sends requests to the portal server, one at a time in order on its own worker thread, and hands
 * each answer to the listener on the main thread.
 * Wire format: an HTTP POST of the request's public fields, form-encoded, with "req" naming the kind
 * (a file goes as base64 in "file", its name in "fileName"), to Link.SOVC_AUTH for auth and
 * Link.SOVC_TALK for the rest. The answer is a JSON object whose keys are the answer's field names
 * (bitmaps and bytes as base64). A failed request answers with err: -1 network, -2 bad answer, else
 * the HTTP status.
 */
public class Client {
    private static final String TAG = "Client";

    private static final int ERR_NETWORK = -1;
    private static final int ERR_ANSWER = -2;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor worker;
    private OnSubmitListener listener;

    public Client(Context context) {
        // The application context is kept when there is one, so a Client built from an activity
        // does not hold on to that activity.
        Context app = context.getApplicationContext();
        this.context = (app == null) ? context : app;
        // one thread; it ends when idle and a new one starts with the next request
        worker = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                r -> {
                    Thread t = new Thread(r, TAG);
                    t.setDaemon(true);
                    return t;
                });
        // Lets the single core thread end after 10 idle seconds; the daemon flag keeps that thread
        // from holding the process open.
        worker.allowCoreThreadTimeOut(true);
    }

    public void setOnSubmitListener(OnSubmitListener listener) {
        this.listener = listener;
    }

    public void startSubmit(final Req req) {
        worker.execute(() -> {
            final Res res = submit(req);
            handler.post(() -> {
                // Read on the main thread at delivery time; with no listener set, the answer is
                // dropped.
                if (listener != null) listener.onSubmit(req, res);
            });
        });
    }

    String baseUrl() {
        String server = AbSetting.getString(context, "server");
        // An unset server key reads as "" from AbSetting, which selects the built-in address.
        return server.isEmpty() ? Link.scheme + Link.domain : server;
    }

    Res submit(Req req) {
        Res res = newRes(req);
        // Copied before the request so even a failed answer carries the caller's clientId; a
        // clientId key in the server's JSON overwrites it later in fill.
        if (res instanceof ResSendTalk) ((ResSendTalk) res).clientId = ((ReqSendTalk) req).clientId;
        try {
            if (req instanceof ReqGetEventImage) {
                // A plain GET of the full image URL, without the base address or a form.
                byte[] b = request(((ReqGetEventImage) req).imgUrl, null);
                ((ResGetEventImage) res).bm = BitmapFactory.decodeByteArray(b, 0, b.length);
                // A 200 body that does not decode as an image counts as a bad answer.
                if (((ResGetEventImage) res).bm == null) res.err = ERR_ANSWER;
                return res;
            }
            String path = (req instanceof ReqAuth) ? Link.SOVC_AUTH : Link.SOVC_TALK;
            String body = new String(request(baseUrl() + path, form(req)), "UTF-8");
            // The auth answer keeps the raw body unparsed, so any 200 answer leaves err at 0.
            if (res instanceof ResAuth) ((ResAuth) res).resEntity = body;
            else fill(res, new JSONObject(body));
        } catch (HttpError e) {
            res.err = e.code;
        } catch (IOException e) {
            Log.e(TAG, req.getClass().getSimpleName() + ": " + e);
            res.err = ERR_NETWORK;
        } catch (Exception e) {
            Log.e(TAG, req.getClass().getSimpleName() + ": " + e);
            res.err = ERR_ANSWER;
        }
        return res;
    }

    // The Res subclass named like the request (ReqGetTalk -> ResGetTalk), else Res.
    static Res newRes(Req req) {
        try {
            // Drops the three-letter "Req" prefix: ReqGetTalk gives Client$ResGetTalk. ReqReadTalk
            // has no ResReadTalk, so Class.forName throws and a plain Res is used.
            String name = Client.class.getName() + "$Res" + req.getClass().getSimpleName().substring(3);
            return (Res) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return new Res();
        }
    }

    // "req" and every public String or number field that is set; a file as base64.
    static String form(Req req) throws Exception {
        // Begins with the simple class name, e.g. req=ReqGetTalk.
        StringBuilder sb = new StringBuilder("req=" + req.getClass().getSimpleName());
        for (Field f : req.getClass().getFields()) {
            Object v = f.get(req);
            // Primitive fields are boxed and so never null: they are always sent, zeros included.
            // Other object types (File, ArrayList, User, Object) are skipped here.
            if (v == null || !(v instanceof String || f.getType().isPrimitive())) continue;
            // getFields also returns inherited public fields, in no fixed order, so the order of
            // parameters in the body can vary.
            sb.append('&').append(f.getName()).append('=').append(URLEncoder.encode(v.toString(), "UTF-8"));
        }
        if (req instanceof ReqSendTalk && ((ReqSendTalk) req).f != null) {
            File f = ((ReqSendTalk) req).f;
            // The whole file is read into memory. A missing file throws FileNotFoundException,
            // which submit reports as ERR_NETWORK.
            byte[] b = readAll(new FileInputStream(f));
            sb.append("&fileName=").append(URLEncoder.encode(f.getName(), "UTF-8"));
            // NO_WRAP keeps line breaks out; URL-encoding is still needed because base64 uses +, /
            // and =.
            sb.append("&file=").append(URLEncoder.encode(Base64.encodeToString(b, Base64.NO_WRAP), "UTF-8"));
        }
        return sb.toString();
    }

    // POST when form is given, else GET; the body of a 200 answer.
    static byte[] request(String url, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 10 s to connect and 60 s between reads, so a silent server ends as ERR_NETWORK after
            // a minute.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Any status but 200, including other 2xx codes, becomes an HttpError whose code
            // submit copies into err.
            if (code != HttpURLConnection.HTTP_OK) throw new HttpError(code);
            return readAll(conn.getInputStream());
        } finally {
            // Runs after the body has been read in full, or after an error.
            conn.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // Sets each public field of o whose name is a key of j.
    static void fill(Object o, JSONObject j) throws Exception {
        for (Field f : o.getClass().getFields()) {
            String k = f.getName();
            // Absent and JSON-null keys leave the field as it was. err is itself a public field of
            // Res, so an err key in the answer sets it.
            if (!j.has(k) || j.isNull(k)) continue;
            // Field types not matched below are left untouched.
            Class<?> t = f.getType();
            // getInt throws when the value can't be read as a number, which ends the whole answer
            // as ERR_ANSWER.
            if (t == int.class) f.setInt(o, j.getInt(k));
            else if (t == long.class) f.setLong(o, j.getLong(k));
            else if (t == String.class) f.set(o, j.getString(k));
            else if (t == byte[].class) f.set(o, Base64.decode(j.getString(k), Base64.DEFAULT));
            else if (t == Bitmap.class) {
                byte[] b = Base64.decode(j.getString(k), Base64.DEFAULT);
                f.set(o, BitmapFactory.decodeByteArray(b, 0, b.length));
            } else if (t == User.class) {
                User u = new User();
                fill(u, j.getJSONObject(k));
                f.set(o, u);
            } else if (t == ArrayList.class) {  // users: User objects or userids
                JSONArray a = j.getJSONArray(k);
                ArrayList<Object> list = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) {
                    if (a.get(i) instanceof JSONObject) {
                        User u = new User();
                        fill(u, a.getJSONObject(i));
                        list.add(u);
                    } else {
                        list.add(a.getString(i));
                    }
                }
                f.set(o, list);
            }
        }
    }

    static class HttpError extends IOException {
        final int code;

        HttpError(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    public interface OnSubmitListener {
        void onSubmit(Req req, Res res);
    }

    public static class Req {
    }

    public static class Res {
        public int err;     // 0 ok
    }

    public static class ReqAuth extends Req {
        public String hp, regId;
    }

    public static class ResAuth extends Res {
        public String resEntity;
    }

    public static class ReqGetTalk extends Req {
        public long id, threadId;
    }

    public static class ResGetTalk extends Res {
        public String strId, name, nickname, body;
        public int nonReadCnt, type;
        public long threadId;       // -1: no such talk
        public String path;
        public byte[] image;
    }

    public static class ReqGetThreadJoinUsers extends Req {
        public String sender;
        public long threadId;
        // client-side only
        public Talk talk;
        public String inviter;
        /**
         * An ArrayList, so form leaves it out of the body.
         */
        public ArrayList<User> users;
    }

    public static class ResGetThreadJoinUsers extends Res {
        public int isGroup;
        public ArrayList<User> users;
    }

    public static class ReqGetEventImage extends Req {
        public String tag, msg, url, title, imgUrl;
    }

    public static class ResGetEventImage extends Res {
        public Bitmap bm;
    }

    public static class ReqSendTalk extends Req {
        public String sender, receiver, body;
        public File f;
        public long id, threadId;
        public int type;
        public long clientId;
        public int init;
        public String commRoomId;
    }

    public static class ResSendTalk extends Res {
        public long id, threadId, clientId;
        public ArrayList<String> users;     // invited members who have not installed the app
    }

    public static class ReqReadTalk extends Req {
        public String sender;
        public long lowId, highId, threadId;
    }

    public static class ReqSetNotify extends Req {
        public String sender;
        public long threadId;
        public int set;
    }

    public static class ReqExitGroupTalk extends Req {
        public String sender, userid;
        public long threadId;
    }

    public static class ReqInviteToGroupTalk extends Req {
        public String sender;
        public long threadId;       // -1: a new group
        public String userids;
    }

    public static class ReqRemoveRecentTalk extends Req {
        public String sender;
        public long threadId, id;
    }

    public static class ReqGetReceiverID extends Req {
        public String sender, siteID;
    }

    public static class ResGetReceiverID extends Res {
        public long threadId;
    }

    public static class ReqGetNonReadUsers extends Req {
        public String sender;
        public long threadId, talkId;
    }

    public static class ResGetNonReadUsers extends Res {
        public ArrayList<User> users;
    }

    public static class ReqGetUserPhoto extends Req {
        public String userid, path;
        /**
         * An Object, so form never puts it in the body.
         */
        public Object obj;      // client-side only
    }

    public static class ResGetUserPhoto extends Res {
        public Bitmap bm;       // null when the photo at path is current
        public String profilePhoto;
    }

    public static class ReqGetUserInfo extends Req {
        public String sender, userid;
        public int idx;     // client-side only
    }

    public static class ResGetUserInfo extends Res {
        public User user;
    }

    public static class ReqGetAd extends Req {
        public String userid;
    }

    public static class ResGetAd extends Res {
        public Bitmap bm;
        public String url;
    }

    public static class ReqGetEmoPackList extends Req {
    }

    public static class ReqGetEmoList extends Req {
    }

    public static class ReqGetRecentVer extends Req {
    }

    public static class ResGetEmoPackList extends Res {
    }

    public static class ResGetEmoList extends Res {
    }
}
