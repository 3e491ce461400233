/*
 * Stores three SQLite tables behind one shared helper: msg rows with text and image paths,
 * prevent_phone rows that pair a name and phone with an integer type, and history rows that keep a
 * millisecond timestamp per phone. Callers get the single instance from getInstance. onCreate
 * builds every table with the current schema, and onUpgrade moves a version 1 msg table to version
 * 2. Each public method opens the database, builds ContentValues or a literal where string, and
 * hands off to the insert, update, delete and query wrappers. Methods that return a Cursor leave
 * closing it to the caller, while the counting and lookup methods close their own cursor.
 */
package so1.sp.smartportal13.smart_msg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.AbstractCollection;

import so1.sp.smartportal13.Utils;

public class SmartMsgDatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file to decide between
     * onCreate and onUpgrade. If it is raised, makeSqlToCreateTable needs a branch for the new
     * number, or it returns null for every table.
     */
    static final int DATABASE_VERSION = 2;
    static final String DATABASE_NAME = "sp_smart_msg.db";

    public interface Tables {
        public static final String MSG = "msg";
        public static final String PREVENT_PHONE = "prevent_phone";
        public static final String HISTORY = "history";
    }
    public interface Columns {
        public static final String ID = "_id";
    }
    public interface MsgColumns extends Columns {
        public static final String TITLE = "title";
        public static final String CONTENT = "content";
        public static final String IMG_PATH = "img_path";
        public static final String IMG_CARD_PATH = "img_card_path";
        public static final String IMG_TYPE = "img_type";

        /**
         * The qualified names read like "msg._id", so they stay unambiguous even in a query that
         * names more than one table.
         */
        public static final String CONCRETE_ID = Tables.MSG + "." + ID;
        public static final String CONCRETE_TITLE = Tables.MSG + "." + TITLE;
        public static final String CONCRETE_CONTENT = Tables.MSG + "." + CONTENT;
        public static final String CONCRETE_IMG_PATH = Tables.MSG + "." + IMG_PATH;
        public static final String CONCRETE_IMG_CARD_PATH = Tables.MSG + "." + IMG_CARD_PATH;
        public static final String CONCRETE_IMG_TYPE = Tables.MSG + "." + IMG_TYPE;

        /**
         * These are positions in msgAllColumns, and genMsg reads cursor columns by position, so
         * the two must keep the same order.
         */
        public static final int IDX_ID = 0;
        public static final int IDX_TITLE = 1;
        public static final int IDX_CONTENT = 2;
        public static final int IDX_IMG_PATH = 3;
        public static final int IDX_IMG_CARD_PATH = 4;
        public static final int IDX_IMG_TYPE = 5;
    }
    public interface PreventPhoneColumns extends Columns {
        public static final String NAME = "name";
        public static final String PHONE = "phone";
        public static final String TYPE = "type";

        public static final String CONCRETE_ID = Tables.PREVENT_PHONE + "." + ID;
        public static final String CONCRETE_NAME = Tables.PREVENT_PHONE + "." + NAME;
        public static final String CONCRETE_PHONE = Tables.PREVENT_PHONE + "." + PHONE;
        public static final String CONCRETE_TYPE = Tables.PREVENT_PHONE + "." + TYPE;

        /**
         * These are positions in preventPhoneAllColumns, so their order must match that array.
         */
        public static final int IDX_ID = 0;
        public static final int IDX_NAME = 1;
        public static final int IDX_PHONE = 2;
        public static final int IDX_TYPE = 3;
    }
    public interface HistoryColumns extends Columns {
        public static final String PHONE = "phone";
        public static final String DATE = "date";

        public static final String CONCRETE_ID = Tables.HISTORY + "." + ID;
        public static final String CONCRETE_PHONE = Tables.HISTORY + "." + PHONE;
        public static final String CONCRETE_DATE = Tables.HISTORY + "." + DATE;

        public static final int IDX_ID = 0;
        public static final int IDX_PHONE = 1;
        public static final int IDX_DATE = 2;
    }

    /**
     * These values are stored in prevent_phone.type. The column defaults to 1, so a row inserted
     * without a type counts as PREVENT_TYPE_NEVER.
     */
    public static final int PREVENT_TYPE_NEVER = 1;
    public static final int PREVENT_TYPE_TODAY = 2;
    public static final int PREVENT_TYPE_WEEK = 3;
    public static final int PREVENT_TYPE_MONTH = 4;

    /**
     * The img_type column defaults to 1, and the 1 to 2 migration fills old rows with
     * MSG_IMG_TYPE_NORMAL, so both paths give the normal type.
     */
    public static final int MSG_IMG_TYPE_NORMAL = 1;
    public static final int MSG_IMG_TYPE_EBIZ = 2;

    /**
     * The order here sets the cursor column order that the IDX_ constants and genMsg depend on.
     */
    String[] msgAllColumns = {
            MsgColumns.CONCRETE_ID,
            MsgColumns.CONCRETE_TITLE,
            MsgColumns.CONCRETE_CONTENT,
            MsgColumns.CONCRETE_IMG_PATH,
            MsgColumns.CONCRETE_IMG_CARD_PATH,
            MsgColumns.CONCRETE_IMG_TYPE
    };
    String[] preventPhoneAllColumns = {
            PreventPhoneColumns.CONCRETE_ID,
            PreventPhoneColumns.CONCRETE_NAME,
            PreventPhoneColumns.CONCRETE_PHONE,
            PreventPhoneColumns.CONCRETE_TYPE
    };

    /**
     * Only title, content, the two paths and imgType are persisted or parcelled. The Bitmap and
     * byte array fields are never written to the database or the parcel; the parcel constructor
     * rebuilds the bitmaps from the stored paths.
     */
    public static class Msg implements Parcelable {
        public String title;
        public String content;
        public String imgPath;
        public String imgCardPath;
        public Integer imgType;

        public Bitmap bm;
        public Bitmap bmCard;
        public byte [] image;
        public byte [] cardImage;

        public Msg() {}

        /**
         * The reads must follow the order writeToParcel writes in (title, content, imgPath,
         * imgCardPath, imgType), or the fields shift into one another.
         */
        public Msg(Parcel in) {
            ClassLoader loader = Integer.class.getClassLoader();

            title = in.readString();
            content = in.readString();
            imgPath = in.readString();
            // A bitmap is loaded from disk only when its path is non-null, so the receiving side
            // reads the image file itself instead of getting pixels through the parcel.
            if (imgPath!=null)
                bm = Utils.readBmFromFile(imgPath);
            imgCardPath = in.readString();
            if (imgCardPath!=null)
                bmCard = Utils.readBmFromFile(imgCardPath);
            // writeValue and readValue carry a null Integer through the parcel, so imgType can
            // come back as null.
            imgType = (Integer) in.readValue(loader);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(title);
            parcel.writeString(content);
            parcel.writeString(imgPath);
            parcel.writeString(imgCardPath);
            parcel.writeValue(imgType);
        }

        public static final Creator<Msg> CREATOR = new Creator<Msg>() {
            @Override
            public Msg createFromParcel(Parcel in) {
                return new Msg(in);
            }

            @Override
            public Msg[] newArray(int size) {
                return new Msg[size];
            }
        };
    }

    public SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    /**
     * These helpers all act on the writable database. Call them in the order begin,
     * setTransactionSuccessful, end; calling endTransaction without setTransactionSuccessful rolls
     * the work back.
     */
    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    private static SmartMsgDatabaseHelper sSingleton = null;

    /**
     * The instance is created lazily with a plain null check and no locking. The Context from the
     * first call is the one the helper keeps; later Contexts are ignored.
     */
    public static SmartMsgDatabaseHelper getInstance(Context ctx) {
        if (sSingleton == null) {
            sSingleton = new SmartMsgDatabaseHelper(ctx);
        }
        return sSingleton;
    }

    SmartMsgDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the CREATE TABLE statement for one table as it looks at a given schema version, or
     * null for an unknown table or version. Only msg changes between versions: version 2 adds
     * img_type with default 1. prevent_phone and history are the same in both versions.
     */
    String makeSqlToCreateTable(String table, int version) {
        String sql = null;

        if (table.equals(Tables.MSG)) {
            if (version == 1) {
                sql = "create table "+Tables.MSG+" ("+
                        BaseColumns._ID + " integer primary key, "+
                        MsgColumns.TITLE + " text not null, "+
                        MsgColumns.CONTENT + " text not null,"+
                        MsgColumns.IMG_PATH + " text not null, "+
                        MsgColumns.IMG_CARD_PATH + " text not null "+
                        ");";
            } else if (version == 2) {
                sql = "create table "+Tables.MSG+" ("+
                        BaseColumns._ID + " integer primary key, "+
                        MsgColumns.TITLE + " text not null, "+
                        MsgColumns.CONTENT + " text not null,"+
                        MsgColumns.IMG_PATH + " text not null, "+
                        MsgColumns.IMG_CARD_PATH + " text not null, "+
                        MsgColumns.IMG_TYPE + " integer not null default 1"+
                        ");";
            }
        } else if (table.equals(Tables.PREVENT_PHONE)) {
            if (version==1 || version == 2) {
                sql = "create table "+Tables.PREVENT_PHONE+" ("+
                        BaseColumns._ID + " integer primary key, "+
                        PreventPhoneColumns.NAME + " text not null, "+
                        PreventPhoneColumns.PHONE + " text not null, "+
                        PreventPhoneColumns.TYPE + " integer not null default 1" +
                        ");";
            }
        } else if (table.equals(Tables.HISTORY)) {
            if (version==1 || version == 2) {
                sql = "create table "+Tables.HISTORY+" ("+
                        BaseColumns._ID + " integer primary key, "+
                        HistoryColumns.PHONE + " text not null, "+
                        HistoryColumns.DATE + " integer not null"+
                        ");";
            }
        }
        return sql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh databases get the DATABASE_VERSION layout directly, because onUpgrade does not run
        // for them.
        db.execSQL(makeSqlToCreateTable(Tables.MSG, DATABASE_VERSION));
        db.execSQL(makeSqlToCreateTable(Tables.PREVENT_PHONE, DATABASE_VERSION));
        db.execSQL(makeSqlToCreateTable(Tables.HISTORY, DATABASE_VERSION));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,
                          int oldVersion, int newVersion) {
        // Logs both versions so the migration path taken can be seen.
        Log.d("Nametong", "SmartMsgDatabaseHelper, onUpgrade oldVersion:"+oldVersion+", newVersion:"+newVersion);
        String sql;

        // The whole migration runs in one transaction and is committed only when
        // setTransactionSuccessful is reached after every step.
        db.beginTransaction();
        // Steps through one version at a time. For example, oldVersion 1 and newVersion 2 run the
        // body once with v=1. A version with no branch passes through without changes.
        for (int v = oldVersion; v < newVersion; v++) {
            if (v == 1) { // 1 -> 2
                // The msg table is rebuilt rather than altered in place. The old table is renamed,
                // a version 2 table is created, the rows are copied, and the old table is dropped.
                sql = "ALTER TABLE "+Tables.MSG+" RENAME TO "+Tables.MSG+"_old;";
                db.execSQL(sql);

                // msg table
                sql = makeSqlToCreateTable(Tables.MSG, v+1);
                db.execSQL(sql);

                // The last SELECT term is the constant MSG_IMG_TYPE_NORMAL added as a number by
                // unary plus, so the text ends in "img_card_path, 1 FROM msg_old;". Every migrated
                // row keeps its _id and gets img_type 1.
                sql = "INSERT INTO "+Tables.MSG+"("+
                        MsgColumns.ID + ", "+
                        MsgColumns.TITLE + ", "+
                        MsgColumns.CONTENT + ","+
                        MsgColumns.IMG_PATH + ", "+
                        MsgColumns.IMG_CARD_PATH + ", "+
                        MsgColumns.IMG_TYPE+") "+
                        "SELECT "+
                        MsgColumns.ID + ", "+
                        MsgColumns.TITLE + ", "+
                        MsgColumns.CONTENT + ","+
                        MsgColumns.IMG_PATH + ", "+
                        MsgColumns.IMG_CARD_PATH + ", "+
                        +MSG_IMG_TYPE_NORMAL+
                        " FROM "+Tables.MSG+"_old;";
                db.execSQL(sql);

                // The old table is dropped only after the copy, so an exception before this point
                // leaves the rows in the uncommitted transaction.
                sql = "DROP TABLE "+Tables.MSG+"_old;";
                db.execSQL(sql);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns null only when the cursor sits before its first row (position -1). It expects
     * columns in msgAllColumns order. The row _id is not copied into the Msg.
     */
    public static Msg genMsg(Cursor c) {
        if (c.getPosition() == -1)
            return null;
        Msg msg = new Msg();

        msg.title = c.getString(MsgColumns.IDX_TITLE);
        msg.content = c.getString(MsgColumns.IDX_CONTENT);
        msg.imgPath = c.getString(MsgColumns.IDX_IMG_PATH);
        msg.imgCardPath = c.getString(MsgColumns.IDX_IMG_CARD_PATH);
        msg.imgType = c.getInt(MsgColumns.IDX_IMG_TYPE);

        return msg;
    }

    /**
     * These wrappers pass null selection arguments, so every where string must already contain its
     * values as literal SQL text.
     */
    public long insert(SQLiteDatabase db, String table, ContentValues cv) {
        return db.insert(table, null, cv);
    }
    public long update(SQLiteDatabase db, String table, ContentValues cv, String where) {
        return db.update(table, cv, where, null);
    }
    /**
     * Returns true only when at least one row was removed. A null where removes every row of the
     * table.
     */
    public boolean delete(SQLiteDatabase db, String table, String where) {
        return (db.delete(table, where, null)>0);
    }
    public Cursor query(SQLiteDatabase db, String table, String [] columns,
                        String selection, String groupBy, String orderBy, String limit) {
        // Builds a SELECT DISTINCT with no HAVING clause. limit is passed as raw text, for example
        // "3,1", which skips 3 rows and returns 1.
        String sql = SQLiteQueryBuilder.buildQueryString(true, table, columns, selection, groupBy, null, orderBy, limit);
        return db.rawQuery(sql, null);
    }

    // Quotes a value as an SQL string literal, doubling any single quotes
    private static String quoteSql(String value) {
        // For example, O'Neil becomes 'O''Neil'. A null value turns into the literal text 'null'
        // through String.valueOf, not into SQL NULL.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Only non-null fields are put. A missing title, content or path leaves a NOT NULL column
     * empty, so the insert fails and SQLiteDatabase.insert returns -1.
     */
    ContentValues makeContentValues(Msg msg) {
        ContentValues cv = new ContentValues();
        if (msg.title != null)
            cv.put(MsgColumns.TITLE, msg.title);
        if (msg.content != null)
            cv.put(MsgColumns.CONTENT, msg.content);
        if (msg.imgPath != null)
            cv.put(MsgColumns.IMG_PATH, msg.imgPath);
        if (msg.imgCardPath != null)
            cv.put(MsgColumns.IMG_CARD_PATH, msg.imgCardPath);
        if (msg.imgType != null)
            cv.put(MsgColumns.IMG_TYPE, msg.imgType);
        return cv;
    }
    public long insertMsg(Msg msg) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = makeContentValues(msg);
        return insert(db, Tables.MSG, cv);
    }
    public long insertMsg(String title, String content,
                          String imgPath, String imgCardPath) {
        // Uses MSG_IMG_TYPE_NORMAL as the default image type.
        return insertMsg(title, content, imgPath, imgCardPath, MSG_IMG_TYPE_NORMAL);
    }
    public long insertMsg(String title, String content,
                          String imgPath, String imgCardPath, int imgType) {
        Msg msg = new Msg();
        msg.title = title;
        msg.content = content;
        msg.imgPath = imgPath;
        msg.imgCardPath = imgCardPath;
        msg.imgType = imgType;

        return insertMsg(msg);
    }
    public boolean deleteMsgs() {
        SQLiteDatabase db = getWritableDatabase();
        return delete(db, Tables.MSG, null);
    }

    /**
     * count(*) always yields a single row, so the 0 fallback is only a guard.
     */
    public int queryMsgCount() {
        SQLiteDatabase db = getReadableDatabase();
        String [] columns = {
                "count(*)"
        };
        Cursor c = query(db, Tables.MSG, columns, null, null, null, null);
        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        return count;
    }
    /**
     * index is a zero-based offset: index 2 becomes "2,1" and returns the third row. No ORDER BY
     * is given, so the row order is the one SQLite returns. An index past the end returns null.
     */
    public Msg queryMsgByIdx(int index) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = query(db, Tables.MSG, msgAllColumns, null, null, null, index + ",1");
        Msg msg = null;
        if (c.moveToFirst()) {
            msg = genMsg(c);
        }
        c.close();
        return msg;
    }
    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryMsgs() {
        SQLiteDatabase db = getReadableDatabase();

        return query(db, Tables.MSG, msgAllColumns, null, null, null, null);
    }

    /**
     * type is left out, so the column default 1 (PREVENT_TYPE_NEVER) applies.
     */
    public long insertPreventPhone(String name, String phone) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(PreventPhoneColumns.NAME, name);
        cv.put(PreventPhoneColumns.PHONE, phone);
        return insert(db, Tables.PREVENT_PHONE, cv);
    }
    public long insertPreventPhoneWithType(String name, String phone, int type) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(PreventPhoneColumns.NAME, name);
        cv.put(PreventPhoneColumns.PHONE, phone);
        cv.put(PreventPhoneColumns.TYPE, type);
        return insert(db, Tables.PREVENT_PHONE, cv);
    }
    public boolean deletePreventPhoneAll() {
        SQLiteDatabase db = getWritableDatabase();

        return delete(db, Tables.PREVENT_PHONE, null);
    }
    /**
     * Joins the ids with commas. For example, [3, 7] gives the where clause "_id in (3,7)", and an
     * empty collection gives "_id in ()".
     */
    public boolean deletePreventPhoneByIds(AbstractCollection<Long> ids) {
        String idStr = "";
        for (Long id : ids) {
            idStr = idStr + (idStr.isEmpty() ? "" : ",")  + id;
        }
        SQLiteDatabase db = getWritableDatabase();
        String where = PreventPhoneColumns.ID + " in (" + idStr+ ")";
        return delete(db, Tables.PREVENT_PHONE, where);
    }
    public boolean deletePreventPhoneByPhone(String phone) {
        SQLiteDatabase db = getWritableDatabase();
        String where = PreventPhoneColumns.PHONE + " = " + quoteSql(phone);
        return delete(db, Tables.PREVENT_PHONE, where);
    }
    public Cursor queryPreventPhoneAll() {
        SQLiteDatabase db = getReadableDatabase();
        return query(db, Tables.PREVENT_PHONE, preventPhoneAllColumns, null, null, null, null);
    }
    /**
     * The integer type is written straight into the where clause, for example "type = 3".
     */
    public Cursor queryPreventPhone(int type) {
        SQLiteDatabase db = getReadableDatabase();
        String where = PreventPhoneColumns.TYPE + " = " + type;
        return query(db, Tables.PREVENT_PHONE, preventPhoneAllColumns,
                where, null, null, null);
    }
    /**
     * Returns the type of the first matching row, or 0 when the phone has no row. 0 is not one of
     * the PREVENT_TYPE_ values, so it marks absence.
     */
    public int queryPrevnetPhoneTypeByPhone(String phone) {
        SQLiteDatabase db = getReadableDatabase();
        int type = 0;
        String where = PreventPhoneColumns.PHONE + " = " + quoteSql(phone);

        String [] columns = {PreventPhoneColumns.TYPE};
        Cursor c = query(db, Tables.PREVENT_PHONE, columns, where, null, null, null);
        if (c.moveToFirst()) {
            type = c.getInt(0);
        }
        c.close();
        return type;
    }

    /**
     * True when at least one row has both this phone and this type. The cursor is closed on both
     * branches before returning.
     */
    public boolean isExistPhoneInPrevent(String phone, int type)
    {
        SQLiteDatabase db = getReadableDatabase();
        String where = PreventPhoneColumns.CONCRETE_PHONE + " = " + quoteSql(phone) +
                " and " + PreventPhoneColumns.TYPE + " = " + type;
        Cursor c = query(db, Tables.PREVENT_PHONE, preventPhoneAllColumns, where, null, null, null);
        if (c.getCount() > 0) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }

    /**
     * date holds milliseconds since the epoch from System.currentTimeMillis.
     */
    public long insertHistory(String phone) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(HistoryColumns.PHONE, phone);
        cv.put(HistoryColumns.DATE, System.currentTimeMillis());
        return insert(db, Tables.HISTORY, cv);
    }
    /**
     * Sets the current time on every history row with this phone. It returns false when no row
     * matched, and in that case nothing is written.
     */
    public boolean updateHistory(String phone) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(HistoryColumns.DATE, System.currentTimeMillis());
        String where = HistoryColumns.PHONE + " = " + quoteSql(phone);
        return (update(db, Tables.HISTORY, cv, where) > 0);
    }
    /**
     * Returns the stored millisecond date of the first matching row, or 0 when the phone has no
     * history row.
     */
    public long queryHistory(String phone) {
        SQLiteDatabase db = getReadableDatabase();
        long date = 0;
        String where = HistoryColumns.PHONE + " = " + quoteSql(phone);
        String [] columns = {HistoryColumns.DATE};
        Cursor c = query(db, Tables.HISTORY, columns, where, null, null, null);

        if (c.moveToFirst()) {
            date = c.getLong(0);
        }
        c.close();

        return date;
    }
}
