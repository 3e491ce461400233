/*
 * Checks TalkDatabaseHelper on a single chat thread with server id 7: unread counting, windowed
 * talk queries, partial updates, and deletes of joined users not in a list. open() clears the
 * static sSingleton by reflection and builds a fresh helper. It then inserts thread 7 dated 5 and
 * keeps the client id that insertThread returns. The talk and user helpers write rows tied to that
 * thread and client id. Each talk's body is b plus its server id, so rows can be matched back
 * after a query.
 */
package so1.sp.smartportal13.talk;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import so1.sp.smartportal13.talk.TalkDatabaseHelper.Talk;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TalkDatabaseHelperTest {
    TalkDatabaseHelper db;
    long client;  // thread 7's client id

    @Before
    public void open() throws Exception {
        Field f = TalkDatabaseHelper.class.getDeclaredField("sSingleton");
        f.setAccessible(true);
        f.set(null, null);
        db = TalkDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TalkDatabaseHelper.Thread t = new TalkDatabaseHelper.Thread();
        t.id = 7L;
        t.date = 5L;
        client = db.insertThread(t);
    }

    /**
     * In these tests, mode 1 marks talks by others and mode 2 alice's own, and type is always 1.
     */
    long talk(long serverId, String writer, int mode, int nonRead, long date) {
        Talk t = new Talk();
        t.serverId = serverId;
        t.threadId = 7L;
        t.clientThreadId = client;
        t.strId = writer;
        t.body = "b" + serverId;
        t.mode = mode;
        t.type = 1;
        t.nonReadCnt = nonRead;
        t.date = date;
        return db.insertTalk(t);
    }

    void user(String userid, String name, int type) {
        User u = new User();
        u.userid = userid;
        u.name = name;
        // phone is p plus the name, so after an update it shows whether phone was kept.
        u.phone = "p" + name;
        u.type = type;
        db.insertUser(u);
    }

    /**
     * Asking with id + 1 returns the talk whose server id is id, which the checks below rely on.
     */
    int nonRead(long id) {
        return db.queryLastTalkByThreadIdAndServerId(7, id + 1).nonReadCnt;
    }

    @Test
    public void unreadCounts() {
        talk(1, "bob", 1, 2, 1);
        talk(2, "bob", 1, 0, 2);
        talk(3, "alice", 2, 1, 3);
        talk(4, "bob", 1, 1, 4);
        db.insertSystemMsg("invited", 7, client);
        // The thread total of 2 matches bob's talks whose counts are above 0 (talks 1 and 4);
        // after the decrements it drops to 1, with only talk 4 left.
        assertEquals(2, db.queryThreads("alice").get(0).nonReadCnt);

        // Passing server ids 1 to 3 with reader alice lowers each count by one. Talk 2, already at
        // 0, stays at 0, alice's own talk 3 is skipped, and talk 4 lies outside the range.
        db.decreaseTalkNonReadCnt_new(1, 3, 7, "alice", false);
        assertEquals(1, nonRead(1));
        assertEquals(0, nonRead(2));
        assertEquals(1, nonRead(3));  // alice wrote it
        assertEquals(1, nonRead(4));  // out of range
        // Two more passes over 1 to 2 take talk 1 from 1 to 0 and then hold it at 0, so counts
        // stop at zero.
        db.decreaseTalkNonReadCnt_new(1, 2, 7, "alice", false);
        db.decreaseTalkNonReadCnt_new(1, 2, 7, "alice", false);
        assertEquals(0, nonRead(1));
        assertEquals(0, nonRead(2));
        assertEquals(1, db.queryThreads("alice").get(0).nonReadCnt);

        Talk read = new Talk();
        read.nonReadCnt = 0;
        // Only the received talks of the thread are set to 0: bob's talk 4 drops, while alice's
        // talk 3 keeps 1.
        db.updateInboxTalkWithThreadId(read, client, 1);
        assertEquals(0, db.queryThreads("alice").get(0).nonReadCnt);
        assertEquals(0, nonRead(4));
        assertEquals(1, nonRead(3));
    }

    @Test
    public void talkWindowNewestOldestFirst() {
        // The talks are inserted out of date order. A window of 3 must be the three newest (3, 4,
        // 5), returned oldest first.
        talk(3, "bob", 1, 0, 30);
        talk(1, "bob", 1, 0, 10);
        talk(5, "alice", 2, 0, 50);
        talk(2, "bob", 1, 0, 20);
        talk(4, "bob", 1, 0, 40);
        for (Cursor c : new Cursor[]{db.queryTalksByThreadId(7, 3), db.queryTalksByClientThreadId(client, 3)}) {
            assertEquals(3, c.getCount());
            for (long id = 3; c.moveToNext(); id++) {
                // Raw column 1 is the server id and column 9 the mode; only alice's talk 5 has
                // mode 2.
                assertEquals(id, c.getLong(1));
                assertEquals(id == 5 ? 2 : 1, c.getInt(9));
                Talk t = TalkDatabaseHelper.genTalk(c);
                assertEquals("b" + id, t.body);
                assertEquals(id * 10, t.date);
                assertEquals(client, t.clientThreadId);
            }
            c.close();
        }
    }

    @Test
    public void partialUpdatesKeepNullFieldsAndBindQuotes() {
        // Only last is set, so the update must leave date, notify and clientId as stored, skipping
        // the fields that are null.
        TalkDatabaseHelper.Thread t = new TalkDatabaseHelper.Thread();
        t.last = "hi";
        assertTrue(db.updateThread(t, 7));
        t = db.queryThreadById(7);
        assertEquals("hi", t.last);
        assertEquals(5L, (long) t.date);
        assertEquals(1, (int) t.notify);
        assertEquals(client, t.clientId);

        long id = talk(1, "bob", 1, 2, 1);
        // Only status is set; body and nonReadCnt come back as talk() wrote them.
        Talk part = new Talk();
        part.status = 3;
        assertTrue(db.updateTalk(part, id));
        Talk back = db.queryTalkWhichLastInserted(7);
        assertEquals(3, (int) back.status);
        assertEquals("b1", back.body);
        assertEquals(2, (int) back.nonReadCnt);

        // The quotes in userid and name show that values are bound as data, not spliced into SQL.
        user("o'neil", "O'Neil", 2);
        User u = new User();
        u.name = "Neil";
        assertTrue(db.updateUserByUserid(u, "o'neil"));
        u = db.queryUserByUserid("o'neil");
        assertEquals("Neil", u.name);
        assertEquals("pO'Neil", u.phone);
        // A userid made of quotes and an always-true clause finds no row, because it is compared
        // as one literal value.
        assertNull(db.queryUserByUserid("o' or '1'='1"));
    }

    @Test
    public void threadNamesAndNotIncludedDeletes() {
        user("alice", "앨리스", 1);
        user("bob", "밥", 2);
        user("carol", "캐롤", 2);
        user("o'neil", "닐", 2);
        for (String m : new String[]{"alice", "bob", "carol", "o'neil"})
            db.insertTalkJoinUserWithClientThreadId(m, 0, 7, client);
        // Carol's row in thread 8 must survive the thread-7 delete below.
        db.insertTalkJoinUser("carol", 0, 8);
        TalkDatabaseHelper.Thread t = db.queryThreads("alice").get(0);
        // alice asks, so her own name is left out of names, while users still holds all four
        // members.
        assertEquals("밥,캐롤,닐", t.names);
        assertEquals(4, t.users.size());

        // The keep list is passed as a ready SQL list, with the quote in o'neil doubled, so the
        // caller does the quoting.
        assertTrue(db.deleteTalkJoinUserByUseridNotIncluded(7, "'alice','o''neil'"));
        // The remaining userids come back joined with |.
        assertEquals("alice|o'neil", db.queryJoinedUserid(7));
        assertEquals("carol", db.queryJoinedUserid(8));

        // Users of type 2 that are not in the list are deleted; alice, stored with type 1, stays
        // even though she is not listed.
        assertTrue(db.deleteUserTypeTalkByUseridNotIncluded("'o''neil'"));
        assertNotNull(db.queryUserByUserid("alice"));  // type 1 stays
        assertNotNull(db.queryUserByUserid("o'neil"));
        assertNull(db.queryUserByUserid("bob"));
        assertNull(db.queryUserByUserid("carol"));
    }
}
