/*
 * Drives alice's device through the portal's push flows. Helpers make other members submit
 * requests through Client, hand the resulting pushes to alice, then read back what
 * TalkDatabaseHelper stored, which notifications were posted and which broadcasts went out. Pushes
 * the portal does not record are built by push() and fed straight to
 * PushService.onMessageReceived. Most tests start from group(), so talk counts begin at two: the
 * invite message and "hi".
 */
package so1.sp.smartportal13;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import so1.sp.smartportal13.Client.ReqExitGroupTalk;
import so1.sp.smartportal13.Client.ReqInviteToGroupTalk;
import so1.sp.smartportal13.Client.ReqReadTalk;
import so1.sp.smartportal13.Client.ReqRemoveRecentTalk;
import so1.sp.smartportal13.Client.ReqSendTalk;
import so1.sp.smartportal13.Client.ResSendTalk;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.Talk;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as the portal sends them to alice's device when bob or carol act (jobs 8-16). */
public class ClientManagerTest extends PortalHarness {

    /** A PNG the stand-in serves at /ad/ev.png, for the event and notice images. */
    @Override
    protected File adImage() throws Exception {
        File f = tmp.newFile("ev.png");
        // An 8x8 RGB image is enough for a non-empty PNG; test 16 only checks that the downloaded
        // file has bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    private TalkDatabaseHelper db() {
        return TalkDatabaseHelper.getInstance(app);
    }

    /** Another member's device sends a request to the portal. */
    private Client.Res act(Client.Req r) {
        // A new Client per request. The assertion fails the test at once on a non-zero err, so
        // callers can cast the response without checking it.
        Client.Res res = new Client(app).submit(r);
        assertEquals(0, res.err);
        return res;
    }

    private ResSendTalk send(String sender, String receiver, long threadId, String body) {
        ReqSendTalk r = new ReqSendTalk();
        r.sender = sender;
        r.receiver = receiver;
        // -1 opens a new thread whose members come from receiver split on '|'. For an existing
        // thread the tests pass an empty receiver. The response carries the thread id and the
        // talk's server id.
        r.threadId = threadId;
        r.body = body;
        // Type 1 is the value test 16 expects for a talk without an image.
        r.type = 1;
        return (ResSendTalk) act(r);
    }

    private void exit(String sender, String userid, long threadId) {
        ReqExitGroupTalk r = new ReqExitGroupTalk();
        // The sender acts and userid leaves: equal names mean a member left, different names mean
        // the sender removed userid.
        r.sender = sender;
        r.userid = userid;
        r.threadId = threadId;
        act(r);
    }

    private void remove(long threadId, long id) {
        ReqRemoveRecentTalk r = new ReqRemoveRecentTalk();
        r.sender = "bob";
        r.threadId = threadId;
        r.id = id;
        act(r);
        // Alice's pushes are delivered inside the helper so the test can assert on the removal
        // right after it returns.
        deliverPushes("alice");
    }

    /** A push the portal never records, handed in as Firebase would. */
    private void push(String tag, long threadId, String... kv) {
        Map<String, String> m = new HashMap<>();
        m.put("tag", tag);
        // RemoteMessage data maps strings to strings, so the id is passed as text.
        m.put("thread_id", String.valueOf(threadId));
        // kv holds alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(m));
        // Idling runs any work the service posted to the main looper, so results can be checked as
        // soon as push() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Talk> talks(long threadId) {
        List<Talk> list = new ArrayList<>();
        // At most 100 talks, in query order, which the tests index as oldest first.
        // try-with-resources closes the cursor even if genTalk throws.
        try (Cursor c = db().queryTalksByThreadId(threadId, 100)) {
            while (c.moveToNext()) list.add(TalkDatabaseHelper.genTalk(c));
        }
        return list;
    }

    private String members(long threadId) {
        StringBuilder sb = new StringBuilder();
        // Each member prints as userid plus chatType, e.g. "bob1 alice0 carol0". trim drops the
        // trailing space, and a thread with no members gives "".
        for (User u : db().queryUsersByThreadId(threadId, -1)) sb.append(u.userid).append(u.chatType).append(' ');
        return sb.toString().trim();
    }

    /** alice's device takes its pushes and fetches until the thread holds n talks. */
    private List<Talk> receive(long threadId, int n) {
        deliverPushes("alice");
        // Only the talk count is awaited, so callers that need the members stored wait for them
        // separately.
        waitUntil(() -> talks(threadId).size() == n);
        return talks(threadId);
    }

    /** bob opens a group chat with alice and carol; alice's device stores it with the invite message. */
    private long group() {
        signIn("alice", "01011112222");
        // The thread ends up with two talks: the invite message stored first, then "hi".
        long t = send("bob", "alice|carol", -1, "hi").threadId;
        receive(t, 2);
        return t;
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private boolean broadcast(String action, long threadId) {
        // The action must match with its package prefix and the threadId extra must equal the
        // thread. A missing extra reads as 0, so it matches only thread 0.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (("so1.sp.smartportal13.action." + action).equals(i.getAction()) && i.getLongExtra("threadId", 0) == threadId)
                return true;
        return false;
    }

    @Test // 8
    public void newTokenSendsAuthAndBroadcastsAnswer() {
        // This number belongs to bob on the portal, as the userid check below asserts.
        setPhone("01033334444");
        Robolectric.setupService(PushService.class).onNewToken("tok-b");
        waitUntil(() -> authAnswered());
        assertEquals("tok-b", AbSetting.getString(app, "REG_ID"));
        // Only ACTION_AUTH intents are inspected; other broadcasts are skipped.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (IntroActivity.ACTION_AUTH.equals(i.getAction()))
                assertTrue(i.getStringExtra("res").contains("\"userid\":\"bob\""));
    }

    @Test // 9
    public void dialogAndEventPushesNotify() {
        signIn("alice", "01011112222");
        push("00001", 1, "userid", "admin", "title", "알림", "message", "meeting at 3");
        // Read without waiting, so the text notification is posted by the time push() returns.
        Notification n = posted().get(0);
        assertEquals("알림", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("meeting at 3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        push("00002", 1, "userid", "admin", "message", "sale", "image_url", server.baseUrl() + "/ad/ev.png");
        // The image notification is not ready when push() returns, so the test polls until it uses
        // BigPictureStyle. This push has no title key, and the title is app_name.
        waitUntil(() -> String.valueOf(posted().get(0).extras.getString(Notification.EXTRA_TEMPLATE)).endsWith("BigPictureStyle"));
        assertEquals(app.getString(R.string.app_name), posted().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test // 10, and the queue order: the second talk waits until the new thread's members are stored
    public void newTalkPushesFetchStoreAndNotifyInOrder() {
        signIn("alice", "01011112222");
        long t = send("bob", "alice|carol", -1, "one").threadId;
        send("bob", "", t, "two");
        // Three talks: the invite message created with the thread, then "one" and "two".
        List<Talk> k = receive(t, 3);
        assertEquals(1, db().queryThreadIds().size());
        assertEquals("밥님이 앨리스님, 캐롤님을 초대했습니다.", k.get(0).body);
        assertEquals("one", k.get(1).body);
        assertEquals("two", k.get(2).body);
        // Three members minus bob, the sender, leaves 2 readers who have not read "two".
        assertEquals(2, (int) k.get(2).nonReadCnt);
        // bob opened the thread and has chatType 1; the invited members have 0.
        assertEquals("bob1 alice0 carol0", members(t));
        assertEquals("two", db().queryThreadById(t).last);
        assertEquals(1, (int) db().queryThreadById(t).isGroup);
        Notification n = posted().get(0);
        // The title is the sender's stored name, not the userid, and the text is only the latest
        // talk.
        assertEquals("밥", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("two", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(broadcast("NEW_TALK_SAVED", t));
    }

    @Test // 10: no notification when the thread's notify or the app's push setting is 0
    public void mutedThreadOrAppPostsNoNotification() {
        long t = group();
        TalkDatabaseHelper.Thread off = new TalkDatabaseHelper.Thread();
        off.notify = 0;
        db().updateThread(off, t);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        send("bob", "", t, "muted");
        receive(t, 3);
        off.notify = 1;
        db().updateThread(off, t);
        AbSetting.putInt(app, "push", 0);
        send("bob", "", t, "app off");
        receive(t, 4);
        long n = send("carol", "alice", -1, "new thread").threadId;   // keeps the app's setting
        receive(n, 1);
        // The members are stored separately from the talk, so they are awaited on their own.
        waitUntil(() -> members(n).equals("carol1 alice0"));
        assertEquals(0, AbSetting.getInt(app, "push"));
        // Zero across three talks: one muted by the thread's notify flag, two by the app's push
        // setting.
        assertEquals(0, posted().size());
    }

    @Test // 10: a fetch the portal refuses leaves the queue, so later talks still arrive
    public void failedFetchDoesNotStallLaterTalks() {
        long t = group();
        send("bob", "", t, "lost");
        // The fetch against this path fails, and the test waits for the "write error" log before
        // restoring the server.
        AbSetting.putString(app, "server", server.baseUrl() + "/down");
        deliverPushes("alice");
        waitUntil(() -> ShadowLog.getLogsForTag("SmartPortal").stream().anyMatch(l -> l.msg.contains("write error")));
        AbSetting.putString(app, "server", server.baseUrl());
        send("bob", "", t, "three");
        // receive(t, 3) only succeeds if "lost" left the queue: the thread then holds the invite,
        // "hi" and "three".
        assertEquals("three", receive(t, 3).get(2).body);
    }

    @Test // 11: only the range read, not the reader's own talks, never below 0
    public void readPushLowersUnreadCountsOfTheRange() {
        long t = group();
        // carol's own talk, and the top of the range she reads.
        long two = send("carol", "", t, "two").id;
        send("bob", "", t, "three");
        receive(t, 4);
        ReqReadTalk r = new ReqReadTalk();
        r.sender = "carol";
        r.threadId = t;
        r.highId = two;
        act(r);
        // Taking the push directly, instead of through deliverPushes, lets the same message be
        // replayed.
        List<Map<String, String>> read = server.takePushes("alice");
        assertEquals(1, read.size());
        PushService service = Robolectric.setupService(PushService.class);
        service.onMessageReceived(new RemoteMessage(read.get(0)));
        List<Talk> k = talks(t);
        // Before the read each talk has 2 unread. carol reading up to "two" drops "hi" to 1. "two"
        // stays 2 because carol sent it, and "three" stays 2 because it lies past highId.
        assertEquals("1 2 2", k.get(1).nonReadCnt + " " + k.get(2).nonReadCnt + " " + k.get(3).nonReadCnt);
        assertTrue(broadcast("TALK_READ", t));
        service.onMessageReceived(new RemoteMessage(read.get(0)));
        service.onMessageReceived(new RemoteMessage(read.get(0)));
        // Replaying the same push twice lowers "hi" from 1 to 0 and then leaves it at 0.
        assertEquals(0, (int) talks(t).get(1).nonReadCnt);
    }

    @Test // 12
    public void invitePushStoresMembersAndInvitedMessage() {
        signIn("alice", "01011112222");
        long t = send("bob", "alice", -1, "hi").threadId;
        deliverPushes("alice");
        // The notification is awaited too, so the one-to-one thread is fully stored before the
        // invite arrives.
        waitUntil(() -> members(t).equals("bob1 alice0") && !posted().isEmpty());
        ReqInviteToGroupTalk r = new ReqInviteToGroupTalk();
        r.sender = "bob";
        r.threadId = t;
        r.userids = "carol";
        act(r);
        // Two talks, "hi" then the invite message; a one-to-one thread gets no invite message when
        // it is created.
        List<Talk> k = receive(t, 2);
        assertEquals("bob1 alice0 carol0", members(t));
        assertEquals("밥님이 캐롤님을 초대했습니다.", k.get(1).body);
        assertEquals(1, (int) db().queryThreadById(t).isGroup);
        assertTrue(broadcast("CHANGE_TALK_JOIN_USER", t));
    }

    @Test // 13: another member left a group
    public void exitPushWritesLeaveMessageAndLowersCounts() {
        long t = group();
        exit("carol", "carol", t);
        deliverPushes("alice");
        // No wait follows deliverPushes, so the exit is already stored when it returns.
        List<Talk> k = talks(t);
        assertEquals("bob1 alice0", members(t));
        assertEquals("캐롤님이 나갔습니다.", k.get(2).body);
        // "hi" drops from 2 unread to 1 because carol, who had not read it, is gone.
        assertEquals(1, (int) k.get(1).nonReadCnt);
        assertTrue(broadcast("CHANGE_TALK_JOIN_USER", t));
    }

    @Test // 13: this device was removed
    public void exitPushOfThisDeviceDropsThread() {
        long t = group();
        // bob removes alice, so this device loses the thread, its talks and its members.
        exit("bob", "alice", t);
        deliverPushes("alice");
        assertNull(db().queryThreadById(t));
        assertEquals(0, talks(t).size());
        assertEquals("", members(t));
        assertEquals("밥,캐롤님 외 2명과의 채팅방에서 나갔습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test // 13: the only partner left
    public void exitPushOfLastPartnerDropsThread() {
        signIn("alice", "01011112222");
        long t = send("bob", "alice", -1, "hi").threadId;
        deliverPushes("alice");
        waitUntil(() -> members(t).equals("bob1 alice0"));
        // bob leaves the one-to-one thread, leaving alice with no partner.
        exit("bob", "bob", t);
        deliverPushes("alice");
        assertNull(db().queryThreadById(t));
        assertEquals(0, talks(t).size());
        assertEquals(app.getString(R.string.no_chat_user), ShadowToast.getTextOfLatestToast());
    }

    @Test // 14
    public void leaderPushSetsJoinType() {
        long t = group();
        push("00007", t, "userid", "carol", "set", "1");
        // set 1 gives carol chatType 2 and set 0 returns her to 0; bob and alice are untouched.
        assertEquals("bob1 alice0 carol2", members(t));
        assertTrue(broadcast("CHANGE_TALK_JOIN_USER", t));
        push("00007", t, "userid", "carol", "set", "0");
        assertEquals("bob1 alice0 carol0", members(t));
    }

    @Test // 15: the summary moves back; removing the last talk drops the thread
    public void removeTalkPushMovesSummaryOrDropsThread() {
        long t = group();
        long two = send("bob", "", t, "two").id;
        receive(t, 3);
        // Still one notification after "hi" and "two", so the thread's notification is replaced,
        // not added.
        assertEquals(1, posted().size());
        remove(t, two);
        assertEquals(2, talks(t).size());
        assertEquals("hi", db().queryThreadById(t).last);
        // Removing the latest talk moves the thread's summary back to "hi" and cancels its
        // notification.
        assertEquals(0, posted().size());
        // get(1) is "hi"; removing it drops the thread and both stored talks, the invite message
        // included.
        remove(t, talks(t).get(1).serverId);
        assertNull(db().queryThreadById(t));
        assertEquals(0, talks(t).size());
    }

    @Test // 16
    public void noticePushStoresImageTalkAndNotifies() {
        signIn("alice", "01011112222");
        // Thread 50 does not exist beforehand; the notice push creates it.
        push("00009", 50, "userid", "admin", "id", "7", "username", "공지", "message", "new rules",
                "image_url", server.baseUrl() + "/ad/ev.png");
        Talk k = talks(50).get(0);
        assertEquals("new rules", k.body);
        // With image_url present the talk is stored as type 3, and its path points to the
        // downloaded file, already written when push() returns.
        assertEquals(3, k.type);
        assertTrue(new File(k.path).length() > 0);
        assertEquals("new rules", db().queryThreadById(50).last);
        assertEquals("공지", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        push("00009", 51, "userid", "admin", "id", "8", "username", "공지", "message", "text only");
        assertEquals(1, talks(51).get(0).type);
        // Index 0 holds the newest notification, the one for thread 51.
        assertEquals("text only", posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
