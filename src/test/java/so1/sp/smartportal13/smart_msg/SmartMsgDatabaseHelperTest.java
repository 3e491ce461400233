/*
 * Exercises SmartMsgDatabaseHelper directly on the Robolectric application: stored messages with
 * their images, blocked phones with their block types, per-number call history, and the schema
 * upgrade from version 1. Before each test, reset() clears the static sSingleton by reflection, so
 * getInstance builds a new helper for every test. A helper from an earlier test's sandbox is never
 * reused. The constants, such as MSG_IMG_TYPE_EBIZ and PREVENT_TYPE_WEEK, come in through the
 * static import of the helper.
 */
package so1.sp.smartportal13.smart_msg;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import so1.sp.smartportal13.Utils;

import static org.junit.Assert.*;
import static so1.sp.smartportal13.smart_msg.SmartMsgDatabaseHelper.*;

@RunWith(RobolectricTestRunner.class)
public class SmartMsgDatabaseHelperTest {
    Application app;

    @Before
    public void reset() throws Exception {
        Field f = SmartMsgDatabaseHelper.class.getDeclaredField("sSingleton");
        f.setAccessible(true);
        f.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void messages() {
        SmartMsgDatabaseHelper db = getInstance(app);
        // One file backs both the list image and the card image of the first message, so both
        // bitmaps decode to 3 by 2.
        String img = new File(app.getFilesDir(), "m.png").getPath();
        assertTrue(Utils.writeBmToFile(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888), img, 100));
        assertTrue(db.insertMsg("t1", "c1", img, img) > 0);
        // Empty paths mean no image. This five-argument form sets the image type, while the
        // four-argument form above stores MSG_IMG_TYPE_NORMAL, as the parcel check below shows.
        assertTrue(db.insertMsg("t2", "c2", "", "", MSG_IMG_TYPE_EBIZ) > 0);
        assertEquals(2, db.queryMsgCount());
        // Indexes count from 0 in insert order, so index 1 is t2 and index 2, past the end, gives
        // null.
        Msg m = db.queryMsgByIdx(1);
        assertEquals("t2", m.title);
        assertEquals(MSG_IMG_TYPE_EBIZ, (int) m.imgType);
        assertNull(db.queryMsgByIdx(2));
        Cursor c = db.queryMsgs();
        assertEquals(2, c.getCount());
        c.close();

        // The message is written to a Parcel and read back through CREATOR after
        // setDataPosition(0) rewinds. Text, image type and both decoded bitmaps have to survive
        // the trip.
        Parcel p = Parcel.obtain();
        db.queryMsgByIdx(0).writeToParcel(p, 0);
        p.setDataPosition(0);
        Msg back = Msg.CREATOR.createFromParcel(p);
        assertEquals("c1", back.content);
        assertEquals(MSG_IMG_TYPE_NORMAL, (int) back.imgType);
        assertEquals(3, back.bm.getWidth());
        assertEquals(2, back.bmCard.getHeight());

        // deleteMsgs is true only when rows were removed, so a second call on the now empty table
        // gives false.
        assertTrue(db.deleteMsgs());
        assertEquals(0, db.queryMsgCount());
        assertFalse(db.deleteMsgs());
    }

    @Test
    public void blockedPhones() {
        SmartMsgDatabaseHelper db = getInstance(app);
        // insertPreventPhone without a type stores PREVENT_TYPE_NEVER, as the first query below
        // shows.
        long a = db.insertPreventPhone("a", "0101");
        // The quote in o'2 shows that the phone number is passed as a value and not spliced into
        // the SQL text.
        db.insertPreventPhoneWithType("b", "o'2", PREVENT_TYPE_TODAY);
        long c = db.insertPreventPhoneWithType("c", "0303", PREVENT_TYPE_WEEK);
        assertEquals(PREVENT_TYPE_NEVER, db.queryPrevnetPhoneTypeByPhone("0101"));
        assertEquals(PREVENT_TYPE_TODAY, db.queryPrevnetPhoneTypeByPhone("o'2"));
        // A number that is not listed gives 0.
        assertEquals(0, db.queryPrevnetPhoneTypeByPhone("0909"));
        // The lookup matches phone and type together, so the same number under another type gives
        // false.
        assertTrue(db.isExistPhoneInPrevent("0303", PREVENT_TYPE_WEEK));
        assertFalse(db.isExistPhoneInPrevent("0303", PREVENT_TYPE_NEVER));
        Cursor q = db.queryPreventPhone(PREVENT_TYPE_TODAY);
        assertTrue(q.moveToFirst());
        assertEquals("o'2", q.getString(PreventPhoneColumns.IDX_PHONE));
        assertEquals(1, q.getCount());
        q.close();

        // Delete by row ids takes the values the inserts returned, here a and c; b, with o'2,
        // stays until it is deleted by phone.
        assertTrue(db.deletePreventPhoneByIds(new java.util.ArrayList<>(Arrays.asList(a, c))));
        assertEquals(0, db.queryPrevnetPhoneTypeByPhone("0101"));
        assertTrue(db.deletePreventPhoneByPhone("o'2"));
        assertFalse(db.deletePreventPhoneByPhone("o'2"));
        db.insertPreventPhone("d", "0404");
        assertTrue(db.deletePreventPhoneAll());
        q = db.queryPreventPhoneAll();
        assertEquals(0, q.getCount());
        q.close();
    }

    @Test
    public void callHistory() throws Exception {
        SmartMsgDatabaseHelper db = getInstance(app);
        // A number with no history gives 0 and cannot be updated; after the insert, its stored
        // time is above 0.
        assertEquals(0, db.queryHistory("0101"));
        assertFalse(db.updateHistory("0101"));
        db.insertHistory("0101");
        long first = db.queryHistory("0101");
        assertTrue(first > 0);
        // The short sleep lets the clock advance, so the updated time can be checked as strictly
        // greater.
        Thread.sleep(5);
        assertTrue(db.updateHistory("0101"));
        assertTrue(db.queryHistory("0101") > first);
    }

    @Test
    public void upgradeFromVersion1KeepsRows() {
        // The version-1 file is built by hand at the helper's own database path, so the helper's
        // first open sees version 1 and runs the upgrade.
        File path = app.getDatabasePath(DATABASE_NAME);
        path.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        SmartMsgDatabaseHelper db = getInstance(app);
        for (String t : new String[]{Tables.MSG, Tables.PREVENT_PHONE, Tables.HISTORY})
            v1.execSQL(db.makeSqlToCreateTable(t, 1));
        v1.execSQL("insert into msg(title, content, img_path, img_card_path) values ('old', 'c', '', '')");
        // Type 3 written by raw SQL reads back as PREVENT_TYPE_WEEK after the upgrade, so stored
        // types are kept.
        v1.execSQL("insert into prevent_phone(name, phone, type) values ('n', '0101', 3)");
        // The version stamp of 1 is what the helper reads as old; close() releases the file before
        // the helper opens it.
        v1.setVersion(1);
        v1.close();

        Msg m = db.queryMsgByIdx(0);
        assertEquals("old", m.title);
        // Rows from version 1 had no image type, and after the upgrade they read as
        // MSG_IMG_TYPE_NORMAL.
        assertEquals(MSG_IMG_TYPE_NORMAL, (int) m.imgType);
        assertEquals(PREVENT_TYPE_WEEK, db.queryPrevnetPhoneTypeByPhone("0101"));
        assertEquals(2, db.getReadableDatabase().getVersion());
        assertTrue(db.insertMsg("new", "c", "", "", MSG_IMG_TYPE_EBIZ) > 0);
    }
}
