/*
 * Robolectric tests that drive the chat room ThreadsTalkActivity against the harness's portal
 * server. Bob's device is played by submitting Client requests directly, while alice's device is
 * the Robolectric app, whose pushes arrive only when deliverPushes is called. The room helper
 * signs both in, has bob send, delivers the pushes and waits until the talks and thread users are
 * in the local TalkDatabaseHelper before it launches the activity. Assertions read back talk
 * status and mode from the database, the activity's adapter and send queues, and the pushes the
 * portal recorded for bob.
 */
package so1.sp.smartportal13.talk;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.PortalHarness;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.Talk;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ThreadsTalkActivityTest extends PortalHarness {

    /**
     * Controller of the room most recently opened; each open() replaces it, so lifecycle calls on
     * it reach only the last room.
     */
    ActivityController<ThreadsTalkActivity> room;

    /**
     * Tests and the activity share this one database instance through getInstance on the
     * application context.
     */
    static TalkDatabaseHelper db() {
        return TalkDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** bob and alice signed in, their push tokens at the portal; the device is alice's. */
    void signInBoth() {
        signIn("bob", "01033334444");
        // Broadcasts from bob's sign-in are dropped. Alice signs in last, so the device's account
        // is hers.
        shadowOf(app).clearBroadcastIntents();
        signIn("alice", "01011112222");
    }

    /** bob's device sends a text (threadId -1: a new chat); the thread's id. */
    long bobSends(String receiver, long threadId, String body) {
        Client.ReqSendTalk req = new Client.ReqSendTalk();
        req.sender = "bob";
        req.receiver = receiver;
        req.threadId = threadId;
        req.body = body;
        // Type 1 is the text type, the same value checked at the portal for a resent text in
        // failedSendFreesItsSlotAndResends.
        req.type = 1;
        return ((Client.ResSendTalk) submit(req)).threadId;
    }

    /** The talk with that body as the portal holds it. */
    Client.ResGetTalk atPortal(ThreadsTalkActivity a, String body) {
        Client.ReqGetTalk req = new Client.ReqGetTalk();
        req.threadId = a.threadId;
        // Takes the first local talk with that body and asks the portal for it by its serverId.
        // get() throws when no talk matches, which fails the test.
        req.id = talks(a.threadId).stream().filter(k -> body.equals(k.body)).findFirst().get().serverId;
        return (Client.ResGetTalk) submit(req);
    }

    /** alice's room of the chat bob started with receiver, once his talks reached her. */
    ThreadsTalkActivity room(String receiver, String... bodies) {
        signInBoth();
        long t = -1;
        // Every send after the first reuses the thread id returned by the previous one, so all
        // bodies land in one thread. For bodies "one","two", the first call passes -1 and the
        // second passes the id it got back.
        for (String b : bodies) t = bobSends(receiver, t, b);
        deliverPushes("alice");
        final long thread = t;
        // Waits for each body to be stored as a mode 1 talk and for the thread's users to number
        // the receivers plus bob. For "alice|carol", the split gives 2, so 3 users are expected.
        waitUntil(() -> count(thread, 1) == bodies.length
                && db().queryUsersByThreadId(thread, -1).size() == receiver.split("\\|").length + 1);
        return open(new Intent().putExtra("threadId", t));
    }

    ThreadsTalkActivity open(Intent i) {
        // setClass makes any passed intent explicit for the room. setup() runs the activity
        // through create, start and resume before it is returned.
        room = Robolectric.buildActivity(ThreadsTalkActivity.class, i.setClass(app, ThreadsTalkActivity.class)).setup();
        return room.get();
    }

    static List<Talk> talks(long threadId) {
        List<Talk> list = new ArrayList<>();
        // Reads at most 1000 talks. The cursor is closed once every row has been turned into a
        // Talk.
        Cursor c = db().queryTalksByThreadId(threadId, 1000);
        while (c.moveToNext()) list.add(TalkDatabaseHelper.genTalk(c));
        c.close();
        return list;
    }

    static long count(long threadId, int mode) {
        // Mode 1 counts talks received from bob in these tests, and mode 2 counts alice's own sent
        // talks.
        return talks(threadId).stream().filter(k -> k.mode == mode).count();
    }

    /** The status of the talk with that body, -1 when there is none. */
    static int status(ThreadsTalkActivity a, String body) {
        // Returns the first match's status. The -1 result lets a test wait for a talk to vanish
        // from the database.
        for (Talk k : talks(a.threadId)) if (body.equals(k.body)) return k.status;
        return -1;
    }

    static void send(ThreadsTalkActivity a, String text) {
        a.inputTalk.setText(text);
        // Sends through the send button, so the activity's own queueing and slot counting run as
        // they would for a user.
        a.findViewById(R.id.btn_send).performClick();
    }

    /** The view id of the list row showing the talk with that body. */
    static View row(ThreadsTalkActivity a, String body, int id) {
        // updateView is called first so the adapter reflects the database. Each row is inflated
        // fresh with a null convertView and matched by the Talk in its tag. Inbox and outbox rows
        // use different view ids, so a row lacking the id is skipped rather than failing.
        a.updateView();
        for (int i = 0; i < a.talkAdapter.getCount(); i++) {
            View v = a.talkAdapter.getView(i, null, a.talkList).findViewById(id);
            if (v != null && v.getTag() instanceof Talk && body.equals(((Talk) v.getTag()).body)) return v;
        }
        throw new AssertionError("no row " + body);
    }

    /** The rows of a list dialog. */
    static List<Object> rows(Dialog d) {
        // List dialogs expose their ListView under R.id.list; the rows are the adapter's items,
        // the menu labels in these tests.
        ListView l = (ListView) d.findViewById(R.id.list);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) rows.add(l.getAdapter().getItem(i));
        return rows;
    }

    /**
     * Clicks by position only; the view is null and the id 0.
     */
    static void pick(Dialog d, int row) {
        ((ListView) d.findViewById(R.id.list)).performItemClick(null, row, 0);
    }

    /** Waits for the portal to record pushes for userid and takes them. */
    List<Map<String, String>> pushesFor(String userid) {
        List<Map<String, String>> got = new ArrayList<>();
        // addAll returns true only once something was added, so the wait ends at the first
        // non-empty batch. The pushes are taken, so a later call sees only newer ones.
        waitUntil(() -> got.addAll(server.takePushes(userid)));
        return got;
    }

    /** Job 25: a one-to-one chat started from bob's detail screen; the talk reaches bob's device. */
    @Test
    public void chatFromDetailScreenReachesBob() {
        signInBoth();
        User me = new User();
        me.userid = "alice";
        me.siteid = "site_a";
        me.name = "앨리스";
        db().insertUser(me);
        User bob = new User();
        bob.userid = "bob";
        bob.siteid = "site_b";
        bob.name = "밥";
        // Bob is passed only as an intent extra and never inserted into the database; only alice's
        // own user row is stored.
        DetailUserActivity d = Robolectric.buildActivity(DetailUserActivity.class,
                new Intent(app, DetailUserActivity.class).putExtra("user", bob)).setup().get();
        d.findViewById(R.id.btn_detail_chat).performClick();
        ThreadsTalkActivity a = open(shadowOf(d).getNextStartedActivity());
        // The room first shows a dialog while it looks up the receiver. Once it closes, threadId
        // is still -1 because alice and bob share no thread yet.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());   // receiver lookup: no thread yet
        assertEquals(-1, a.threadId);
        send(a, "hi bob");
        // The first send creates the thread, so the test waits for both a real thread id and
        // status 1 on the talk.
        waitUntil(() -> a.threadId != -1 && status(a, "hi bob") == 1);
        assertEquals("hi bob", db().queryThreadById(a.threadId).last);

        // Switching the stored userid to bob lets this same device take bob's pushes, so the talk
        // should be stored as received from alice.
        AbSetting.putString(app, "userid", "bob");
        assertEquals(1, deliverPushes("bob"));
        waitUntil(() -> talks(a.threadId).stream().anyMatch(k -> k.mode == 1 && "hi bob".equals(k.body) && "alice".equals(k.strId)));
    }

    /** Job 25: a chat from a group member's card with an existing partner shows and keeps that thread. */
    @Test
    public void chatFromCardReopensTheExistingThread() {
        ThreadsTalkActivity g = room("alice|carol", "hi all");
        // A separate one-to-one thread with bob, distinct from the group thread the room shows.
        long one = bobSends("alice", -1, "hello");
        deliverPushes("alice");
        waitUntil(() -> count(one, 1) == 1);
        // Bob's photo on the group row opens his detail screen, whose chat button must lead to the
        // one-to-one thread.
        row(g, "hi all", R.id.photo).performClick();
        DetailUserActivity d = Robolectric.buildActivity(DetailUserActivity.class,
                shadowOf(g).getNextStartedActivity()).setup().get();
        d.findViewById(R.id.btn_detail_chat).performClick();
        ThreadsTalkActivity a = open(shadowOf(d).getNextStartedActivity());
        waitUntil(() -> a.threadId == one);
        // Only "hello" from the one-to-one thread is shown, not the group's talk.
        assertEquals(1, a.talkAdapter.getCount());
        send(a, "again");
        waitUntil(() -> status(a, "again") == 1);
        // The thread appears once in alice's thread list, so reopening did not add a duplicate.
        assertEquals(1, db().queryThreads("alice").stream().filter(t -> t.id == one).count());
    }

    /** Job 25: at most ten texts in flight, the rest queued; every reply frees or refills a slot. */
    @Test
    public void twelveQuickSendsKeepTenInFlight() {
        ThreadsTalkActivity a = room("alice", "hello");
        // The twelve clicks run before any reply, so 10 requests are in flight and 2 wait in the
        // queue, 10 + 2 = 12.
        for (int i = 0; i < 12; i++) send(a, "t" + i);
        assertEquals(10, a.parallelTalkCnt);
        assertEquals(2, a.reqTalkQue.size());
        // Waits for all twelve as mode 2 talks with status 1; by then every slot is freed and the
        // queue drained.
        waitUntil(() -> talks(a.threadId).stream().filter(k -> k.mode == 2 && k.status == 1).count() == 12);
        assertEquals(0, a.parallelTalkCnt);
        assertTrue(a.reqTalkQue.isEmpty());
    }

    /** Jobs 25, 28: a failed send is marked 3 and frees its slot; its menu resends it in place, as its type. */
    @Test
    public void failedSendFreesItsSlotAndResends() throws Exception {
        ThreadsTalkActivity a = room("alice", "hello");
        // Pointing the server setting at a path the portal lacks makes the next requests fail.
        AbSetting.putString(app, "server", server.baseUrl() + "/gone");
        send(a, "oops");
        waitUntil(() -> status(a, "oops") == 3);
        assertEquals(0, a.parallelTalkCnt);
        String pic = a.getString(R.string.sel_img_gallery);
        // The file is queued with -1 and its request is submitted straight from the image queue.
        // The image talk's local body is the sel_img_gallery label.
        a.sendTalkWithFile(tmp.newFile("p.png"), -1);
        a.startSubmitWithoutProgress(a.reqImageQue.get(0));
        waitUntil(() -> status(a, pic) == 3);
        // The working address is restored before the menu resends.
        AbSetting.putString(app, "server", server.baseUrl());
        Dialog menu = failedMenu(a, "oops");
        assertEquals(Arrays.asList(a.getString(R.string.resend_talk), a.getString(R.string.delete)), rows(menu));
        pick(menu, 0);
        waitUntil(() -> status(a, "oops") == 1);
        assertEquals(0, a.parallelTalkCnt);
        // The resend reuses the failed talk in place, so exactly one talk still has that body.
        assertEquals(1, talks(a.threadId).stream().filter(k -> "oops".equals(k.body)).count());
        pick(failedMenu(a, pic), 0);
        waitUntil(() -> status(a, pic) == 1);
        assertTrue(a.reqImageQue.isEmpty());
        assertEquals(1, atPortal(a, "oops").type);
        // Each resend keeps its type at the portal: 1 for the text, 3 for the image.
        assertEquals(3, atPortal(a, pic).type);
    }

    /** The menu of the failed talk with that body. */
    static Dialog failedMenu(ThreadsTalkActivity a, String body) {
        // The failed marker is the row view for a failed talk; the test requires it to be visible.
        View failed = row(a, body, R.id.failed);
        assertEquals(View.VISIBLE, failed.getVisibility());
        failed.performClick();
        assertEquals(a.DIALOG_DELETE, (int) shadowOf(a).getLastShownDialogId());
        // Robolectric's showDialog drops the bundle: the dialog is made as Android makes it
        Bundle args = new Bundle();
        args.putParcelable("talk", (Talk) failed.getTag());
        Dialog menu = a.onCreateDialog(a.DIALOG_DELETE, args);
        menu.show();
        return menu;
    }

    /** Job 24: opening reads the talks (receipt from -1), a pushed talk is shown and read from the last one. */
    @Test
    public void openingReadsAndPushesRefresh() {
        ThreadsTalkActivity a = room("alice", "one", "two");
        long t = a.threadId;
        // The second talk's serverId is the upper end of the receipt sent on opening.
        long two = talks(t).get(1).serverId;
        Map<String, String> read = pushesFor("bob").get(0);
        assertEquals("00004", read.get("tag"));
        // The receipt sent on opening starts from -1 and runs up to the second talk's serverId.
        assertEquals("-1", read.get("low_id"));
        assertEquals("" + two, read.get("id"));
        // The last read id is stored per thread under "lastTalkId_" plus the thread id.
        assertEquals(two, AbSetting.getLong(app, "lastTalkId_" + t, 0));
        assertTrue(talks(t).stream().allMatch(k -> k.nonReadCnt == 0));

        bobSends("alice", t, "three");
        deliverPushes("alice");
        waitUntil(() -> a.talkAdapter.getCount() == 3);
        read = pushesFor("bob").get(0);
        // The next receipt starts at the id read before, so its low_id is two and its id the third
        // talk's serverId.
        assertEquals("" + two, read.get("low_id"));
        assertEquals("" + talks(t).get(2).serverId, read.get("id"));
    }

    /** Job 24: stopping near the top loads the older talks. */
    @Test
    public void olderTalksLoadAtTheTop() {
        ThreadsTalkActivity a = room("alice", "hello");
        // Sixty received talks with dates 1000 to 1059, all older than "hello".
        for (int i = 0; i < 60; i++) {
            Talk k = new Talk();
            k.threadId = a.threadId;
            k.clientThreadId = a.clientThreadId;
            k.strId = "bob";
            k.body = "old" + i;
            k.date = 1000 + i;
            k.mode = 1;
            k.type = 1;
            db().insertTalk(k);
        }
        a.updateView();
        // Only the first 50 of the 61 talks are loaded at opening.
        assertEquals(50, a.talkAdapter.getCount());
        AbsListView.OnScrollListener l = shadowOf(a.talkList).getOnScrollListener();
        // Reporting the first visible row as 0 and then going idle is the scroll stop that loads
        // older talks: 60 inserted plus "hello" gives 61.
        l.onScroll(a.talkList, 0, 10, 50);
        l.onScrollStateChanged(a.talkList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(61, a.talkAdapter.getCount());
    }

    /** Jobs 26, 30: an album picture is sent and opens the viewer; shared text and video are sent. */
    @Test
    public void albumPictureAndSharedTextAndVideoAreSent() throws Exception {
        ThreadsTalkActivity a = room("alice", "hello");
        // A PNG is written into the public pictures folder so the album screen has an entry at
        // position 0.
        File pics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pics.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pics, "p.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.findViewById(R.id.btn_sel_img).performClick();
        a.findViewById(R.id.btn_gallery).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        TalkAlbumActivity album = Robolectric.buildActivity(TalkAlbumActivity.class, pick).setup().get();
        album.fileList.setItemChecked(0, true);
        album.findViewById(R.id.btn_pick_ok).performClick();
        // The album's result is handed back to the room as onActivityResult would receive it.
        shadowOf(a).receiveResult(pick, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        String label = a.getString(R.string.sel_img_gallery);
        waitUntil(() -> status(a, label) == 1);
        // The image panel is closed once the picture is sent.
        assertEquals(View.GONE, a.findViewById(R.id.sel_img_layout).getVisibility());

        row(a, label, R.id.talk_outbox_img).performClick();
        ImageSliderActivity viewer = Robolectric.buildActivity(ImageSliderActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertNotNull(((ImageView) viewer.findViewById(R.id.slider_image)).getDrawable());

        // A room opened with EXTRA_TEXT sends that text into the thread.
        ThreadsTalkActivity b = open(new Intent().putExtra("threadId", a.threadId).putExtra(Intent.EXTRA_TEXT, "shared"));
        waitUntil(() -> status(b, "shared") == 1);

        File mp4 = tmp.newFile("v.mp4");
        Files.write(mp4.toPath(), new byte[]{1, 2, 3});
        // An EXTRA_STREAM ending in .mp4 is sent as a video under the sel_img_mov label, and its
        // three bytes reach the portal unchanged.
        ThreadsTalkActivity c = open(new Intent().putExtra("threadId", a.threadId).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mp4)));
        String video = a.getString(R.string.sel_img_mov);
        waitUntil(() -> status(c, video) == 1);
        assertArrayEquals(new byte[]{1, 2, 3}, atPortal(c, video).image);

        File note = tmp.newFile("note");   // no extension: sent as a file
        Files.write(note.toPath(), new byte[]{4});
        open(new Intent().putExtra("threadId", a.threadId).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(note)));
        // The extension-less file is also sent under the gallery label, so two sent talks carry
        // it: the album picture and this one.
        waitUntil(() -> talks(a.threadId).stream().filter(k -> label.equals(k.body) && k.status == 1).count() == 2);
    }

    /** Job 27: the emoji panel inserts an emoji; Back closes the open panel before the screen. */
    @Test
    public void emojiPanelAndBack() {
        ThreadsTalkActivity a = room("alice", "hello");
        a.findViewById(R.id.btn_emo).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.sel_emo_layout).getVisibility());
        // The emoji grid exists only once the pager has built its first page.
        waitUntil(() -> a.emoViewPager.findViewById(R.id.grid_emo) != null);
        GridView g = (GridView) a.emoViewPager.findViewById(R.id.grid_emo);
        g.getAdapter().getView(0, null, g).performClick();
        assertEquals(new String(Character.toChars(0x1F600)), a.inputTalk.getText().toString());

        // Each Back closes the one open panel; only the third Back, with no panel open, finishes
        // the room.
        back(a);
        assertEquals(View.GONE, a.findViewById(R.id.sel_emo_layout).getVisibility());
        a.findViewById(R.id.btn_sel_img).performClick();
        back(a);
        assertEquals(View.GONE, a.findViewById(R.id.sel_img_layout).getVisibility());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    static void back(ThreadsTalkActivity a) {
        // Both key down and key up are dispatched so the activity gets a full Back press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Job 28: the long-press rows follow mode and type; copy; cancel removes it at the portal. */
    @Test
    public void longPressMenuByModeAndType() {
        ThreadsTalkActivity a = room("alice", "hello");
        send(a, "mine");
        waitUntil(() -> status(a, "mine") == 1);
        String copy = a.getString(R.string.copy_talk), share = a.getString(R.string.share), del = a.getString(R.string.delete);
        row(a, "hello", R.id.talk_inbox_text).performLongClick();
        // A received text offers copy, share and delete, with no cancel row.
        assertEquals(Arrays.asList(copy, share, del), rows(ShadowDialog.getLatestDialog()));
        pick(ShadowDialog.getLatestDialog(), 0);
        assertEquals("hello", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        long id = talks(a.threadId).stream().filter(k -> "mine".equals(k.body)).findFirst().get().serverId;
        row(a, "mine", R.id.talk_outbox_text).performLongClick();
        // Alice's own sent text adds cancel at position 1, between copy and share.
        assertEquals(Arrays.asList(copy, a.getString(R.string.cancel_talk), share, del), rows(ShadowDialog.getLatestDialog()));
        // Earlier pushes for bob are discarded so the next batch starts with the one the cancel
        // causes.
        server.takePushes("bob");
        pick(ShadowDialog.getLatestDialog(), 1);
        // Cancelling removes the talk from the local database, which status reports as -1.
        waitUntil(() -> status(a, "mine") == -1);
        Map<String, String> removed = pushesFor("bob").get(0);
        assertEquals("00008", removed.get("tag"));
        assertEquals("" + id, removed.get("id"));
    }

    /** Job 29: the delete screen removes checked talks; with none left the thread goes and the room closes. */
    @Test
    public void deleteScreenRemovesCheckedTalks() {
        ThreadsTalkActivity a = room("alice", "one", "two");
        long t = a.threadId;
        // Deleting one of two talks returns -1 and keeps the room open; the thread's last becomes
        // "two".
        assertEquals(-1, deleteChecked(a, 0));
        assertEquals(Arrays.asList("two"), Arrays.asList(talks(t).stream().map(k -> k.body).toArray()));
        assertEquals("two", db().queryThreadById(t).last);
        // Deleting the only remaining talk returns 1. The room then finishes and the thread row is
        // removed.
        assertEquals(1, deleteChecked(a, 0));
        assertTrue(a.isFinishing());
        assertNull(db().queryThreadById(t));
    }

    /** Deletes the talk of row on the delete screen; its answer, handed back to the room. */
    static int deleteChecked(ThreadsTalkActivity a, int row) {
        // The room's delete button must be enabled for this path.
        assertTrue(a.findViewById(R.id.btn_delete).isEnabled());
        a.findViewById(R.id.btn_delete).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        DeleteThreadTalksActivity d = Robolectric.buildActivity(DeleteThreadTalksActivity.class, i).setup().get();
        ListView l = (ListView) d.findViewById(R.id.pick_list);
        ((CheckBox) l.getAdapter().getView(row, null, l).findViewById(R.id.check)).setChecked(true);
        d.findViewById(R.id.btn_pick_ok).performClick();
        // The delete screen's result code goes back to the room with no data.
        shadowOf(a).receiveResult(i, shadowOf(d).getResultCode(), null);
        return shadowOf(d).getResultCode();
    }

    /** Job 29: exit in the settings screen leaves a group chat at the portal and drops it here. */
    @Test
    public void settingsExitLeavesGroupChat() {
        ThreadsTalkActivity a = room("alice|carol", "hi all");
        long t = a.threadId;
        // Two receivers plus bob make three users, so the room is a group chat.
        assertTrue(a.isGroup());
        assertEquals(0, db().queryThreads("alice").get(0).nonReadCnt);   // read in the open room
        a.findViewById(R.id.btn_more).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        ThreadTalkSettingActivity s = Robolectric.buildActivity(ThreadTalkSettingActivity.class, i).setup().get();
        s.findViewById(R.id.btn_exit_chat).performClick();
        // The settings screen's result goes back to the room, which drops the thread locally and
        // finishes.
        shadowOf(a).receiveResult(i, shadowOf(s).getResultCode(), null);
        assertNull(db().queryThreadById(t));
        waitUntil(() -> a.isFinishing());
        // Bob is sent a push tagged "00006" carrying alice's userid.
        assertTrue(pushesFor("bob").stream().anyMatch(p -> "00006".equals(p.get("tag")) && "alice".equals(p.get("userid"))));
    }

    /** Job 30: a photo opens the user's detail, an unread count the portal's non-read users, a video the player. */
    @Test
    public void photoUnreadCountAndVideoOpenTheirScreens() {
        ThreadsTalkActivity a = room("alice|carol", "hello");
        send(a, "mine");
        waitUntil(() -> status(a, "mine") == 1);
        row(a, "hello", R.id.photo).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        // The default passed is true, so this passes only if hideChat is present and false.
        assertFalse(i.getBooleanExtra("hideChat", true));
        DetailUserActivity d = Robolectric.buildActivity(DetailUserActivity.class, i).setup().get();
        assertEquals("밥", ((TextView) d.findViewById(R.id.detail_name)).getText().toString());

        Client.ReqReadTalk read = new Client.ReqReadTalk();   // bob's device reads "mine"
        read.sender = "bob";
        read.threadId = a.threadId;
        read.highId = talks(a.threadId).stream().filter(k -> "mine".equals(k.body)).findFirst().get().serverId;
        // lowId is set one below highId so bob's receipt covers only "mine".
        read.lowId = read.highId - 1;
        submit(read);
        deliverPushes("alice");
        // After bob's read only carol has not read "mine", so the row's unread count shows 1.
        waitUntil(() -> "1".equals(((TextView) row(a, "mine", R.id.talk_out_nonread)).getText().toString()));
        row(a, "mine", R.id.talk_out_nonread).performClick();
        NonReadUsersActivity n = Robolectric.buildActivity(NonReadUsersActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        ListView l = (ListView) n.findViewById(R.id.pick_list);
        waitUntil(() -> l.getAdapter().getCount() > 0);
        // The non-read list holds carol's name alone, since bob has read the talk.
        assertEquals(Arrays.asList("캐롤"), Arrays.asList(l.getAdapter().getItem(0)));
        assertEquals(1, l.getAdapter().getCount());

        Talk v = new Talk();
        v.threadId = a.threadId;
        v.strId = "bob";
        v.body = "movie";
        v.path = ThreadsTalkActivity.getMovThreadFolder(a, a.threadId + "") + "/m.mp4";
        v.mode = 1;
        // Type 4 marks the talk as a video, so tapping its image opens a player.
        v.type = 4;
        v.date = System.currentTimeMillis();
        db().insertTalk(v);
        row(a, "movie", R.id.talk_inbox_img).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals("video/*", play.getType());
        assertEquals(a.getPackageName() + ".fileprovider", play.getData().getAuthority());
    }

    /** Job 31: the draft outlives the room; opening it removes image files older than 14 days. */
    @Test
    public void draftKeptAndOldImagesCleared() throws Exception {
        ThreadsTalkActivity a = room("alice", "hello");
        // Ages of 20 days and 1 day fall on either side of the 14-day limit checked on opening.
        File old = image(a, "old.png", 20), recent = image(a, "new.png", 1);
        // The surrounding spaces are expected to be gone when the draft is restored.
        a.inputTalk.setText(" draft ");
        // The room is fully destroyed, so the next room's draft must come from storage.
        room.pause().stop().destroy();
        ThreadsTalkActivity b = open(new Intent().putExtra("threadId", a.threadId));
        assertEquals("draft", b.inputTalk.getText().toString());
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    /** A received image talk of the room's thread, daysAgo old, with its file. */
    static File image(ThreadsTalkActivity a, String name, int daysAgo) throws Exception {
        // The file sits in the thread's image folder, the folder swept when the room opens.
        File f = new File(ThreadsTalkActivity.getImgThreadFolder(a, a.threadId + ""), name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        Talk k = new Talk();
        k.threadId = a.threadId;
        k.strId = "bob";
        k.body = "";
        k.path = f.getPath();
        k.mode = 1;
        k.type = 3;
        // 86400000 is the number of milliseconds in a day. The L suffix makes the product long; as
        // an int, 25 days (2,160,000,000) would already pass Integer.MAX_VALUE.
        k.date = System.currentTimeMillis() - daysAgo * 86400000L;
        db().insertTalk(k);
        return f;
    }
}
