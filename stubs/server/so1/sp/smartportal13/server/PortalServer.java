// The portal server stand-in, written for this project: the real portal server cannot be had here.
// It keeps everything in memory and records the pushes it would send instead of sending them.
package so1.sp.smartportal13.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Requests (the app's Client): POST of form fields, "req" naming the kind, to /talk/req_talk.php;
 * auth (hp, regId) to /member/getrecommend.php. Answers are JSON objects keyed by the answer's field
 * names, bitmaps and file bytes as base64; a refused request gets a 4xx status.
 * GET /push?userid=..: the pushes recorded for that user (the data ClientManager.handle reads), as a
 * JSON array, then cleared. GET /store?id=..: the store page with the version given at start.
 * GET of any other path: a file it holds (talk files, member photos, the ad).
 * Members file: one member a line, "phone|userid|name|siteID|photo file" (photo may be empty; a
 * relative one is read beside the members file); blank lines and lines starting with # are skipped.
 */
public class PortalServer {
    static final String AUTH = "/member/getrecommend.php";
    static final String TALK = "/talk/req_talk.php";

    static class Member {
        String phone, userid, name, siteID, photo = "", token;
    }

    static class ThreadRec {
        long id;
        boolean group;
        final LinkedHashMap<String, Integer> members = new LinkedHashMap<>();   // userid -> join type
        final Map<String, Long> readTo = new HashMap<>();      // highest talk id each member read
        final Map<String, Integer> notify = new HashMap<>();
    }

    static class TalkRec {
        long id, threadId;
        int type;
        String strId, body, path;
        final Set<String> unread = new HashSet<>();
    }

    static class Refused extends RuntimeException {
        final int code;

        Refused(int code) {
            super("refused " + code);
            this.code = code;
        }
    }

    final HttpServer http;
    final ExecutorService pool = Executors.newCachedThreadPool();
    final String storeVersion;
    final Map<String, Member> members = new LinkedHashMap<>();     // by userid
    final Map<Long, ThreadRec> threads = new LinkedHashMap<>();
    final Map<Long, TalkRec> talks = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();           // by served path
    final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    String adPath;
    long nextThreadId = 1, nextTalkId = 1;

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. adImage may be null (no ad). */
    public static PortalServer start(int port, File members, String storeVersion, File adImage) throws IOException {
        return new PortalServer(port, members, storeVersion, adImage);
    }

    PortalServer(int port, File membersFile, String storeVersion, File adImage) throws IOException {
        this.storeVersion = storeVersion;
        for (String line : Files.readAllLines(membersFile.toPath(), UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\|", -1);
            Member m = new Member();
            m.phone = p[0].trim();
            m.userid = p[1].trim();
            m.name = p[2].trim();
            m.siteID = p[3].trim();
            String photo = (p.length > 4) ? p[4].trim() : "";
            if (!photo.isEmpty()) {
                File f = new File(photo);
                if (!f.isAbsolute()) f = new File(membersFile.getAbsoluteFile().getParentFile(), photo);
                m.photo = "/photo/" + safe(m.userid) + "/" + safe(f.getName());
                files.put(m.photo, Files.readAllBytes(f.toPath()));
            }
            members.put(m.userid, m);
        }
        if (adImage != null) {
            adPath = "/ad/" + safe(adImage.getName());
            files.put(adPath, Files.readAllBytes(adImage.toPath()));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The pushes recorded for userid since the last call, oldest first. */
    public synchronized List<Map<String, String>> takePushes(String userid) {
        List<Map<String, String>> list = pushes.remove(userid);
        return (list == null) ? new ArrayList<>() : list;
    }

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod())) {
                Map<String, String> p = parse(new String(ex.getRequestBody().readAllBytes(), UTF_8));
                JSONObject answer;
                synchronized (this) {
                    if (path.equals(AUTH)) answer = auth(p);
                    else if (path.equals(TALK)) answer = talk(p);
                    else throw new Refused(404);
                }
                out = answer.toString().getBytes(UTF_8);
            } else if (path.equals("/push")) {
                JSONArray a = new JSONArray();
                for (Map<String, String> m : takePushes(parse(ex.getRequestURI().getRawQuery()).get("userid")))
                    a.put(new JSONObject(m));
                out = a.toString().getBytes(UTF_8);
            } else if (path.equals("/store")) {
                type = "text/html; charset=utf-8";
                out = storePage().getBytes(UTF_8);
            } else if (path.equals("/ad_list.html") && adPath != null) {
                type = "text/html; charset=utf-8";
                out = ("<html><body><img src=\"" + adPath + "\"></body></html>").getBytes(UTF_8);
            } else {
                synchronized (this) {
                    out = files.get(path);
                }
                if (out == null) throw new Refused(404);
                String t = URLConnection.guessContentTypeFromName(path);
                type = (t == null) ? "application/octet-stream" : t;
            }
        } catch (Refused e) {
            code = e.code;
            out = ("{\"err\":" + code + "}").getBytes(UTF_8);
        } catch (Exception e) {
            code = 400;
            out = ("{\"err\":400}").getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    // The answer IntroActivity.readJSON_Auth reads; the push token is kept.
    JSONObject auth(Map<String, String> p) throws Exception {
        String hp = str(p, "hp").replaceAll("\\D", "");
        Member m = null;
        for (Member x : members.values())
            if (!hp.isEmpty() && x.phone.replaceAll("\\D", "").equals(hp)) m = x;
        JSONObject j = new JSONObject().put("memberyn", (m == null) ? 0 : 1)
                .put("smsmemberyn", (m == null) ? 0 : 1).put("temppass", "");
        if (m != null) {
            m.token = str(p, "regId");
            j.put("userid", m.userid).put("name", m.name).put("siteID", m.siteID).put("push", 1)
                    .put("encrypt_userid", Base64.getEncoder().encodeToString(m.userid.getBytes(UTF_8)));
        }
        return j;
    }

    JSONObject talk(Map<String, String> p) throws Exception {
        String sender = str(p, "sender");
        long threadId = num(p, "threadId");
        switch (str(p, "req")) {
            case "ReqSendTalk":
                return sendTalk(p, sender, threadId);
            case "ReqGetTalk": {
                TalkRec k = talks.get(num(p, "id"));
                if (k == null || k.threadId != threadId) return new JSONObject().put("threadId", -1);
                JSONObject j = new JSONObject().put("strId", k.strId).put("name", nameOf(k.strId)).put("nickname", "")
                        .put("body", k.body).put("nonReadCnt", k.unread.size()).put("type", k.type).put("threadId", k.threadId);
                if (k.path != null) j.put("path", k.path).put("image", b64(files.get(k.path)));
                return j;
            }
            case "ReqGetThreadJoinUsers": {
                // no members for a thread the sender is not in
                ThreadRec t = threads.get(threadId);
                JSONArray users = new JSONArray();
                if (t != null && t.members.containsKey(sender))
                    for (Map.Entry<String, Integer> e : t.members.entrySet()) users.put(user(e.getKey()).put("chatType", e.getValue()));
                return new JSONObject().put("isGroup", (t != null && t.group) ? 1 : 0).put("users", users);
            }
            case "ReqReadTalk": {
                // talks in (lowId, highId] lose one unread count, once per reader
                ThreadRec t = memberThread(threadId, sender);
                long low = num(p, "lowId"), high = num(p, "highId");
                boolean changed = false;
                for (TalkRec k : talks.values())
                    if (k.threadId == t.id && k.id > low && k.id <= high) changed |= k.unread.remove(sender);
                t.readTo.merge(sender, high, Math::max);
                if (changed) record(t, sender, push("00004", sender, t.id, "id", high, "low_id", low));
                return new JSONObject();
            }
            case "ReqSetNotify":
                memberThread(threadId, sender).notify.put(sender, (int) num(p, "set"));
                return new JSONObject();
            case "ReqExitGroupTalk":
                return exit(sender, str(p, "userid"), memberThread(threadId, sender));
            case "ReqInviteToGroupTalk": {
                ThreadRec t;
                List<String> ids = userids(str(p, "userids").split(","), sender);
                if (threadId == -1) {
                    t = newThread(sender, ids, true);
                } else {
                    t = memberThread(threadId, sender);
                    for (String id : ids) t.members.putIfAbsent(id, 0);
                    t.group = true;
                }
                record(t, sender, push("00005", sender, t.id));
                return new JSONObject().put("threadId", t.id);
            }
            case "ReqRemoveRecentTalk": {
                ThreadRec t = memberThread(threadId, sender);
                TalkRec k = talks.get(num(p, "id"));
                if (k == null || k.threadId != t.id || !k.strId.equals(sender)) throw new Refused(404);
                talks.remove(k.id);
                if (k.path != null) files.remove(k.path);
                record(t, sender, push("00008", sender, t.id, "id", k.id));
                return new JSONObject();
            }
            case "ReqGetReceiverID": {
                // the existing one-to-one thread of the two, else -1
                ThreadRec t = null;
                for (Member m : members.values())
                    if (m.siteID.equals(str(p, "siteID"))) t = oneToOne(sender, m.userid);
                return new JSONObject().put("threadId", (t == null) ? -1 : t.id);
            }
            case "ReqGetNonReadUsers": {
                // the members who have not read the talk, in the thread's order
                ThreadRec t = memberThread(threadId, sender);
                TalkRec k = talks.get(num(p, "talkId"));
                if (k == null || k.threadId != t.id) throw new Refused(404);
                JSONArray users = new JSONArray();
                for (String u : t.members.keySet()) if (k.unread.contains(u)) users.put(user(u));
                return new JSONObject().put("users", users);
            }
            case "ReqGetUserPhoto": {
                // bytes only when the client's path is not the current photo
                Member m = members.get(str(p, "userid"));
                String photo = (m == null) ? "" : m.photo;
                JSONObject j = new JSONObject().put("profilePhoto", photo);
                if (!photo.isEmpty() && !photo.equals(str(p, "path"))) j.put("bm", b64(files.get(photo)));
                return j;
            }
            case "ReqGetUserInfo":
                if (!members.containsKey(str(p, "userid"))) throw new Refused(404);
                return new JSONObject().put("user", user(str(p, "userid")));
            case "ReqGetAd":
                if (adPath == null) return new JSONObject();
                return new JSONObject().put("bm", b64(files.get(adPath))).put("url", "/ad_list.html");
            default:
                throw new Refused(400);
        }
    }

    // threadId -1 makes the thread (or finds the one-to-one thread of the two); the receivers are '|'-joined.
    JSONObject sendTalk(Map<String, String> p, String sender, long threadId) throws Exception {
        ThreadRec t;
        JSONArray notInstalled = new JSONArray();
        if (threadId == -1) {
            List<String> receivers = userids(str(p, "receiver").split("\\|"), sender);
            if (receivers.isEmpty()) throw new Refused(400);
            t = (receivers.size() == 1) ? oneToOne(sender, receivers.get(0)) : null;
            if (t == null) {
                t = newThread(sender, receivers, receivers.size() > 1);
                for (String r : receivers)
                    if (!members.containsKey(r) || members.get(r).token == null) notInstalled.put(r);
            }
        } else {
            t = memberThread(threadId, sender);
        }
        TalkRec k = new TalkRec();
        k.id = nextTalkId++;
        k.threadId = t.id;
        k.strId = sender;
        k.body = str(p, "body");
        k.type = (int) num(p, "type");
        if (p.containsKey("file")) {
            k.path = "/files/" + t.id + "/" + k.id + "_" + safe(str(p, "fileName"));
            files.put(k.path, Base64.getDecoder().decode(p.get("file")));
        }
        for (String u : t.members.keySet())
            if (!u.equals(sender)) k.unread.add(u);
        talks.put(k.id, k);
        record(t, sender, push("00003", sender, t.id, "id", k.id, "username", nameOf(sender), "message", k.body));
        return new JSONObject().put("id", k.id).put("threadId", t.id).put("clientId", num(p, "clientId"))
                .put("users", notInstalled);
    }

    // userid leaves (ban 0) or is removed by sender (ban 1); the talks lose its unread counts.
    JSONObject exit(String sender, String userid, ThreadRec t) throws Exception {
        if (!t.members.containsKey(userid)) throw new Refused(404);
        int ban = sender.equals(userid) ? 0 : 1;
        long low = t.readTo.getOrDefault(userid, 0L);
        t.members.remove(userid);
        for (TalkRec k : talks.values())
            if (k.threadId == t.id) k.unread.remove(userid);
        Map<String, String> push = push("00006", userid, t.id, "ban", ban, "low_id", low);
        record(t, null, push);
        if (ban == 1) pushes.computeIfAbsent(userid, x -> new ArrayList<>()).add(push);
        if (t.members.isEmpty()) {
            threads.remove(t.id);
            talks.values().removeIf(k -> k.threadId == t.id);
            files.keySet().removeIf(f -> f.startsWith("/files/" + t.id + "/"));
        }
        return new JSONObject();
    }

    ThreadRec newThread(String creator, List<String> others, boolean group) {
        ThreadRec t = new ThreadRec();
        t.id = nextThreadId++;
        t.group = group;
        t.members.put(creator, 1);
        for (String u : others) t.members.putIfAbsent(u, 0);
        threads.put(t.id, t);
        return t;
    }

    ThreadRec memberThread(long threadId, String userid) {
        ThreadRec t = threads.get(threadId);
        if (t == null || !t.members.containsKey(userid)) throw new Refused(404);
        return t;
    }

    ThreadRec oneToOne(String a, String b) {
        for (ThreadRec t : threads.values())
            if (!t.group && t.members.size() == 2 && t.members.containsKey(a) && t.members.containsKey(b)) return t;
        return null;
    }

    static List<String> userids(String[] ids, String except) {
        List<String> list = new ArrayList<>();
        for (String id : ids)
            if (!id.trim().isEmpty() && !id.trim().equals(except) && !list.contains(id.trim())) list.add(id.trim());
        return list;
    }

    // The push data ClientManager.handle reads: userid is the acting user.
    static Map<String, String> push(String tag, String userid, long threadId, Object... more) {
        Map<String, String> m = new HashMap<>();
        m.put("tag", tag);
        m.put("userid", userid);
        m.put("thread_id", String.valueOf(threadId));
        for (int i = 0; i < more.length; i += 2) m.put((String) more[i], String.valueOf(more[i + 1]));
        return m;
    }

    // For each member of t but except.
    void record(ThreadRec t, String except, Map<String, String> push) {
        for (String u : t.members.keySet())
            if (!u.equals(except)) pushes.computeIfAbsent(u, x -> new ArrayList<>()).add(push);
    }

    String nameOf(String userid) {
        Member m = members.get(userid);
        return (m == null) ? userid : m.name;
    }

    JSONObject user(String userid) throws Exception {
        Member m = members.get(userid);
        JSONObject j = new JSONObject().put("userid", userid).put("name", nameOf(userid)).put("nickname", "");
        if (m != null) j.put("siteid", m.siteID).put("phone", m.phone).put("profilePhoto", m.photo);
        return j;
    }

    // In the form IntroActivity's version check reads: the 4th row's value.
    String storePage() {
        StringBuilder sb = new StringBuilder("<html><body><div>");
        String[][] rows = {{"Updated", ""}, {"Size", ""}, {"Installs", ""}, {"Current Version", storeVersion}};
        for (String[] r : rows)
            sb.append("<div class=\"hAyfc\"><span>").append(r[0]).append("</span><span><div><span>")
                    .append(r[1]).append("</span></div></span></div>");
        return sb.append("</div></body></html>").toString();
    }

    static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    static String str(Map<String, String> p, String k) {
        return p.getOrDefault(k, "");
    }

    static long num(Map<String, String> p, String k) {
        return Long.parseLong(p.getOrDefault(k, "0"));
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    static String safe(String name) {
        return name.replaceAll("[^\\w.-]", "_");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: PortalServer <members file> <port> <store version> [ad image]");
            System.exit(2);
        }
        PortalServer s = start(Integer.parseInt(args[1]), new File(args[0]), args[2],
                (args.length > 3) ? new File(args[3]) : null);
        System.out.println("portal server stand-in at " + s.baseUrl());
    }
}
