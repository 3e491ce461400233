/*
 * Tests the chat thread list in TalkActivity with alice signed in against the portal server. It
 * covers rows, search, the long-press menu, leaving threads, making a chat, the ad, and the
 * one-time data upgrades keyed by RECENT_THREAD_UPGRADE. Messages reach alice's device as they
 * would in use. talk() submits a send request as another member, hands the portal's recorded
 * pushes to PushService, and waits until the stored thread shows the body and its members. Setup
 * stores Constant.vc as the upgrade mark, so most tests skip the upgrade. The upgrade tests lower
 * the mark, start the activity, run the delayed work with afterDelay, then wait for the portal's
 * answers.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.PortalHarness;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.server.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ThreadsFragmentTest extends PortalHarness {
    TalkDatabaseHelper db;

    /** The portal has an ad in these tests. */
    @Override
    protected File adImage() throws Exception {
        // A 4 by 2 PNG in the test's temporary folder, which the harness passes to
        // PortalServer.start so the portal has an ad to serve.
        File f = tmp.newFile("ad.png");
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    @Before
    public void signInAlice() {
        signIn("alice", "01011112222");
        // Constant.vc is static, and 50944 is the mark that the upgrade tests expect to find once
        // an upgrade finishes.
        Constant.vc = 50944;
        // With the current version stored as the mark, no upgrade runs unless a test lowers it.
        AbSetting.putInt(app, ThreadsFragment.RECENT_THREAD_UPGRADE, Constant.vc);
        db = TalkDatabaseHelper.getInstance(app);
    }

    /** from sends body to the '|'-joined receivers (or thread threadId); alice's device stores it. */
    long talk(String from, String receiver, long threadId, String body) {
        // receiver is a |-joined list of userids; threadId -1 starts a new thread, while another
        // value posts into that thread.
        Client.ReqSendTalk r = new Client.ReqSendTalk();
        r.sender = from;
        r.receiver = receiver;
        r.threadId = threadId;
        r.body = body;
        r.type = 1;
        // The portal's answer carries the server thread id, which is then used to find the thread
        // once alice's device stores it.
        long id = ((Client.ResSendTalk) submit(r)).threadId;
        deliverPushes("alice");
        // The wait checks the last message against this body, not an earlier one, and also waits
        // for the members to be stored.
        waitUntil(() -> db.queryThreadById(id) != null && body.equals(db.queryThreadById(id).last)
                && db.queryJoinedUserid(id) != null);
        return id;
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.thread_list);
    }

    static View row(Activity a, int pos) {
        // The row view is built straight from the adapter without laying out the list, so any
        // position can be read.
        return list(a).getAdapter().getView(pos, null, list(a));
    }

    static String text(View v, int id) {
        TextView t = v.findViewById(id);
        // A label that is not visible reads as null, so a test can check that it is hidden.
        return (t.getVisibility() == View.VISIBLE) ? t.getText().toString() : null;
    }

    static TalkActivity start(Intent i) {
        return Robolectric.buildActivity(TalkActivity.class, i).setup().get();
    }

    /** Long-presses row pos and picks item n of the thread menu; returns the menu's list. */
    static ListView menu(Activity a, int pos, int n) {
        assertTrue(row(a, pos).performLongClick());
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The item is picked by position n; the null view and id 0 are not needed for that.
        items.performItemClick(null, n, 0);
        return items;
    }

    /** Confirms the latest dialog and runs the main looper until it closes, answers queued later left. */
    static void confirm() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (d.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Lets the fragment's delayed upgrade and ad request run. */
    static void afterDelay() {
        // Advances the main looper's clock by 500 ms and runs the tasks posted with delays up to
        // that, without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void listShowsThreadsAndANotificationOpensItsThread() {
        // one is bob's one-to-one thread; the group thread sent afterwards is newer and takes row
        // 0.
        long one = talk("bob", "alice", -1, "hi");
        talk("carol", "alice|bob", -1, "all");
        TalkActivity a = start(new Intent());
        assertEquals(2, list(a).getCount());
        View g = row(a, 0), o = row(a, 1);
        assertEquals("캐롤,밥", text(g, R.id.name));
        assertEquals("all", text(g, R.id.msg));
        // The group row shows a join count of 3 (alice, bob, carol), and the one-to-one row hides
        // join_cnt.
        assertEquals("3", text(g, R.id.join_cnt));
        assertEquals("밥", text(o, R.id.name));
        assertEquals("hi", text(o, R.id.msg));
        assertEquals("1", text(o, R.id.unread));
        assertNull(text(o, R.id.join_cnt));
        // The date label ends in a space and hours:minutes, as in something followed by 9:05.
        assertTrue(text(o, R.id.date).matches(".+ \\d{1,2}:\\d\\d"));
        ImageView photo = o.findViewById(R.id.photo);
        // The placeholder photo is Constant.noProfileImgs at bob's user row id modulo 3; for id 4
        // that is index 1.
        assertEquals(Constant.noProfileImgs[(int) (db.queryUserByUserid("bob").id % 3)],
                shadowOf(photo.getDrawable()).getCreatedFromResId());
        talk("bob", "alice", one, "again");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 13579 is read after the later message, and its tap intent is
        // started again below.
        Intent tap = shadowOf(shadowOf(nm).getNotification(13579).contentIntent).getSavedIntent();
        // TalkActivity started from the tap forwards to ThreadsTalkActivity with that thread's
        // server id.
        Intent opened = shadowOf(start(tap)).getNextStartedActivity();
        assertEquals(ThreadsTalkActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(one, opened.getLongExtra("threadId", 0));
    }

    @Test
    public void firstListAfterInstallKeepsThePartnersOfEveryChat() {
        talk("bob", "alice", -1, "hi");
        talk("carol", "alice", -1, "yo");
        // Mark 0 forces the upgrade. Its progress dialog closing marks the end, after which bob
        // and carol are stored as users with their names.
        AbSetting.putInt(app, ThreadsFragment.RECENT_THREAD_UPGRADE, 0);
        TalkActivity a = start(new Intent());
        afterDelay();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("밥", db.queryUserByUserid("bob").name);
        assertEquals("캐롤", db.queryUserByUserid("carol").name);
        // Carol's thread is newer, so it is row 0.
        assertEquals("캐롤", text(row(a, 0), R.id.name));
        assertEquals("밥", text(row(a, 1), R.id.name));
    }

    @Test
    public void searchMatchesCustomNickBeforeNameAndClears() {
        talk("bob", "alice", -1, "hi");
        talk("carol", "alice", -1, "yo");
        TalkDatabaseHelper.User nick = new TalkDatabaseHelper.User();
        // Only customNick is set, so the update leaves bob's other fields as stored.
        nick.customNick = "Bobby";
        db.updateUserByUserid(nick, "bob");
        TalkActivity a = start(new Intent());
        EditText search = a.findViewById(R.id.input_search);
        // Bob matches the nick Bobby, but the row still shows his name.
        search.setText("Bob");
        assertEquals(1, list(a).getCount());
        assertEquals("밥", text(row(a, 0), R.id.name));
        search.setText("밥");   // his name is not searched while he has a nick
        assertEquals(0, list(a).getCount());
        search.setText("캐");
        assertEquals("캐롤", text(row(a, 0), R.id.name));
        View clear = a.findViewById(R.id.search_clear_btn);
        // The clear button shows while the field has text; clicking it empties the field, and both
        // threads return.
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", search.getText().toString());
        assertEquals(2, list(a).getCount());
    }

    @Test
    public void openingAThreadCountsItsTalksAsRead() {
        long id = talk("bob", "alice", -1, "hi");
        TalkActivity a = start(new Intent());
        // Opening a row passes both the server threadId and the local clientThreadId, and the
        // thread's unread count is 0 by the time the intent is read.
        row(a, 0).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ThreadsTalkActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(id, i.getLongExtra("threadId", 0));
        assertEquals(db.queryThreadById(id).clientId, i.getLongExtra("clientThreadId", 0));
        assertEquals(0, db.queryThreads("alice").get(0).nonReadCnt);
    }

    @Test
    public void menuTogglesNotifyAndViewsBehindWithoutReading() {
        long id = talk("bob", "alice", -1, "hi");
        TalkActivity a = start(new Intent());
        // The first item reads 알림 끄기 while notify is on, and clicking it turns notify to 0, which
        // the wait below awaits.
        assertEquals("알림 끄기", menu(a, 0, 0).getAdapter().getItem(0));
        waitUntil(() -> db.queryThreadById(id).notify == 0);
        // After the toggle, the first item reads 알림 켜기. With a talk still unread the menu has 3
        // items, and item 1 opens the thread with behind set while leaving the unread count at 1.
        ListView items = menu(a, 0, 1);
        assertEquals("알림 켜기", items.getAdapter().getItem(0));
        assertEquals(3, items.getCount());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertTrue(i.getBooleanExtra("behind", false));
        assertEquals(id, i.getLongExtra("threadId", 0));
        assertEquals(1, db.queryThreads("alice").get(0).nonReadCnt);
    }

    @Test
    public void withNothingUnreadTheSecondItemExitsAndUnsentOrOneToOneThreadsGoLocally() {
        long id = talk("bob", "alice", -1, "hi");
        TalkDatabaseHelper.Talk read = new TalkDatabaseHelper.Talk();
        read.nonReadCnt = 0;
        // With bob's talk marked read, the menu drops to two items, and item 1 becomes leaving the
        // thread.
        db.updateInboxTalkWithThreadId(read, db.queryThreadById(id).clientId, 1);
        TalkDatabaseHelper.Thread unsent = new TalkDatabaseHelper.Thread();
        unsent.isGroup = 1;
        // A group thread with no server id, dated a second ahead so it is row 0 and is the first
        // thread left.
        unsent.date = System.currentTimeMillis() + 1000;
        long c = db.insertThread(unsent);
        // A server thread id of -1 ties carol to this thread only through its client id.
        db.insertTalkJoinUserWithClientThreadId("carol", 0, -1, c);
        // its pictures, and those of a thread whose server id is the same number
        File pics = new File(ThreadsTalkActivity.getImgThreadFolder(app, "tmp/" + c)), other = new File(ThreadsTalkActivity.getImgThreadFolder(app, "" + c));
        assertTrue(pics.mkdirs() && other.mkdirs());
        TalkActivity a = start(new Intent());
        assertEquals(2, menu(a, 0, 1).getCount());
        confirm();
        assertNull(db.queryThreadByClientId(c));
        // Only the tmp/ folder of the local thread is removed; the folder named by the same number
        // as a server id stays.
        assertFalse(pics.exists());
        assertTrue(other.exists());
        assertEquals(2, menu(a, 0, 1).getCount());
        confirm();
        assertNull(db.queryThreadById(id));
        assertEquals(0, list(a).getCount());
        assertTrue(server.takePushes("bob").isEmpty());   // the portal was not asked
    }

    @Test
    public void groupExitWaitsForThePortalsAnswer() {
        // The receivers alice|carol make a group with bob as sender.
        long id = talk("bob", "alice|carol", -1, "hi");
        TalkActivity a = start(new Intent());
        menu(a, 0, 2);
        confirm();
        // Right after confirming, the thread still exists, because it is removed only when the
        // portal's answer comes back.
        assertNotNull(db.queryThreadById(id));
        waitUntil(() -> db.queryThreadById(id) == null);
        assertEquals(0, list(a).getCount());
        // bob, still a member, receives a push from alice's exit carrying tag 00006.
        assertEquals("00006", server.takePushes("bob").get(0).get("tag"));
    }

    @Test
    public void groupExitRefusedByThePortalKeepsTheThread() {
        long id = talk("bob", "alice|carol", -1, "hi");
        // bob first removes alice from the group through the portal, so her own exit is then
        // refused and the thread is kept.
        Client.ReqExitGroupTalk ban = new Client.ReqExitGroupTalk();
        ban.sender = "bob";
        ban.userid = "alice";
        ban.threadId = id;
        submit(ban);
        TalkActivity a = start(new Intent());
        menu(a, 0, 2);
        confirm();
        // The progress dialog closing shows the refusal was handled; the thread and its row stay.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(db.queryThreadById(id));
        assertEquals(1, list(a).getCount());
    }

    @Test
    public void makeChatInvitesThePickedUsers() {
        talk("bob", "alice", -1, "hi");
        talk("carol", "alice", -1, "yo");
        TalkActivity a = start(new Intent());
        shadowOf(a).clickMenuItem(R.id.make_chat);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // make_chat opens the user picker for a result, with threadId -1 as for a new thread.
        assertEquals(-1, pick.getLongExtra("threadId", 0));
        ActivityController<ChatSelectUserActivity> s = Robolectric.buildActivity(ChatSelectUserActivity.class, pick).setup();
        ListView users = s.get().findViewById(R.id.pick_list);
        // The picker offers two users, and both are checked.
        assertEquals(2, users.getCount());
        users.setItemChecked(0, true);
        users.setItemChecked(1, true);
        s.get().findViewById(R.id.btn_pick_ok).performClick();
        // The picker's result intent is handed back to TalkActivity by hand.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(s.get()).getResultIntent());
        List<Map<String, String>> got = new ArrayList<>();
        // The fetched pushes are kept in got; addAll returns true only when it added something, so
        // the wait goes on until carol has a push.
        waitUntil(() -> got.addAll(server.takePushes("carol")));
        assertEquals("00005", got.get(0).get("tag"));
        // Carol's push carries tag 00005, and both invitees' pushes carry the same new thread id.
        assertEquals(got.get(0).get("thread_id"), server.takePushes("bob").get(0).get("thread_id"));
    }

    @Test
    public void adShowsWhenThePortalHasOneAndHidesWhenNot() throws Exception {
        ActivityController<TalkActivity> c = Robolectric.buildActivity(TalkActivity.class).setup();
        ImageView ad = c.get().findViewById(R.id.btn_goto_ad);
        afterDelay();
        // The ad button turns visible with a drawable once the delayed ad request gets the image.
        waitUntil(() -> ad.getVisibility() == View.VISIBLE);
        assertNotNull(ad.getDrawable());
        server.stop();
        // A new server with no ad image; server is reassigned so the harness stops it, and the
        // stored server address follows.
        server = PortalServer.start(0, tmp.newFile(), "5.9.44", null);
        AbSetting.putString(app, "server", server.baseUrl());
        // Pausing and resuming asks for the ad again, and with none on the portal the button goes
        // GONE.
        c.pause().resume();
        afterDelay();
        waitUntil(() -> ad.getVisibility() == View.GONE);
    }

    /** Old data: bob has no siteid; alice's own talk stored as received. */
    long oldData() {
        long id = talk("bob", "alice", -1, "hi");
        TalkDatabaseHelper.User noSite = new TalkDatabaseHelper.User();
        // An empty siteid is the old data that the upgrade fills back from the portal, here
        // site_b.
        noSite.siteid = "";
        db.updateUserByUserid(noSite, "bob");
        TalkDatabaseHelper.Talk mine = new TalkDatabaseHelper.Talk();
        mine.strId = "alice";
        mine.threadId = id;
        mine.clientThreadId = db.queryThreadById(id).clientId;
        // Mode 1 on alice's own talk is how a received talk is stored; only the upgrade from below
        // 50930 changes it to 2.
        mine.mode = 1;
        db.insertTalk(mine);
        return id;
    }

    int aliceTalkMode(long id) {
        Cursor c = db.queryTalksByThreadId(id, 10);
        int mode = 0;
        while (c.moveToNext()) if ("alice".equals(c.getString(4))) mode = c.getInt(9);
        c.close();
        return mode;
    }

    TalkActivity upgradeFrom(int version) {
        AbSetting.putInt(app, ThreadsFragment.RECENT_THREAD_UPGRADE, version);
        TalkActivity a = start(new Intent());
        afterDelay();
        // The upgrade counts as done when bob's siteid is back, his name shows in row 0 and the
        // progress dialog is closed; the mark must then read 50944.
        waitUntil(() -> "site_b".equals(db.queryUserByUserid("bob").siteid)
                && "밥".equals(text(row(a, 0), R.id.name)) && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(50944, AbSetting.getInt(app, ThreadsFragment.RECENT_THREAD_UPGRADE));
        return a;
    }

    @Test
    public void upgradeBefore50930RefetchesMembersMarksOwnTalksSentAndFetchesUserInfo() {
        long id = oldData();
        // With the thread's members deleted, the upgrade has to fetch them again.
        db.deleteTalkJoinUserByThreadId(id);
        AbSetting.putInt(app, ThreadsFragment.RECENT_THREAD_UPGRADE, 0);
        // This first activity is destroyed before its delayed upgrade runs, and the next start
        // must still run the whole upgrade.
        Robolectric.buildActivity(TalkActivity.class).setup().pause().stop().destroy();   // left at once
        afterDelay();
        upgradeFrom(0);
        assertEquals(2, aliceTalkMode(id));
        // alice's own user row gets type 4 from the user-info fetch.
        assertEquals(4, (int) db.queryUserByUserid("alice").type);
    }

    @Test
    public void upgradeRequestsThePortalRefusesStillEndTheProgress() {
        oldData();
        // With the server address pointed at /down, the upgrade requests fail, yet the progress
        // dialog must still close and the thread still show.
        AbSetting.putString(app, "server", server.baseUrl() + "/down");
        AbSetting.putInt(app, ThreadsFragment.RECENT_THREAD_UPGRADE, 0);
        TalkActivity a = start(new Intent());
        afterDelay();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, list(a).getCount());
    }

    @Test
    public void upgradeFrom50933FetchesUserInfoThenMembersOfThreadsMissingThem() {
        long id = oldData();
        // Only bob is removed from the members. Upgrading from 50933 fetches him back but leaves
        // alice's talk at mode 1, which only the earlier upgrade changes.
        db.deleteTalkJoinUserByUserid(id, "bob");
        upgradeFrom(50933);
        assertEquals("alice|bob", db.queryJoinedUserid(id));
        assertEquals(1, aliceTalkMode(id));
    }

    @Test
    public void upgradeFrom50943KeepsOneRowPerThreadAndMovesItsTalks() {
        long id = talk("bob", "alice", -1, "hi");
        // A second thread with a bigger id, created later, so the stored rows are not already in
        // id order.
        long later = talk("carol", "alice", -1, "yo");   // a bigger id listed after a smaller one
        TalkDatabaseHelper.Thread dup = new TalkDatabaseHelper.Thread();
        dup.id = id;
        dup.date = System.currentTimeMillis() + 1000;
        // A second local row for the same server id, dated ahead. The upgrade keeps this newer row
        // and moves the older row's talk and members into it.
        long keep = db.insertThread(dup);
        AbSetting.putInt(app, ThreadsFragment.RECENT_THREAD_UPGRADE, 50943);
        TalkActivity a = start(new Intent());
        afterDelay();
        List<TalkDatabaseHelper.Thread> rows = db.queryThreads("alice");
        assertEquals(2, rows.size());
        // After the upgrade there are two rows: the duplicate is merged into keep, which holds the
        // one talk and both members.
        assertEquals(keep, rows.get(0).clientId);
        assertEquals(later, (long) rows.get(1).id);
        assertEquals(2, list(a).getCount());
        Cursor c = db.queryTalksByClientThreadId(keep, 10);
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(2, db.queryUsersByClientThreadId(keep).size());
        assertEquals(50944, AbSetting.getInt(app, ThreadsFragment.RECENT_THREAD_UPGRADE));
    }
}
