package so1.sp.smartportal13.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Local store of the chat: threads (chat rooms), their talks, the users met in them and the
 * thread members (talk_join_user). A thread has a local row id (client id) at once and a server
 * thread id (-1 until the server gives one); talks and members carry both.
 */
public class TalkDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. A new version
     * needs a step there and a matching case in makeSqlToCreateTable.
     */
    static final int DATABASE_VERSION = 1;
    static final String DATABASE_NAME = "sp_talk.db";

    public interface Tables {
        public static final String THREAD = "thread";
        public static final String TALK = "talk";
        public static final String USER = "talk_user";
        public static final String TALK_JOIN_USER = "talk_join_user";
    }
    public interface Columns {
        public static final String ID = "_id";
    }
    public interface ThreadColumns extends Columns {
        public static final String THREAD_ID = "thread_id";  // server thread id, -1 while unknown
        public static final String IS_GROUP = "is_group";
        public static final String NOTIFY = "notify";
        public static final String LAST = "last";
        public static final String DATE = "date";
        public static final String RECENT_TALK = "recent_talk";  // unsent draft

        public static final String CONCRETE_ID = Tables.THREAD + "." + ID;
        public static final String CONCRETE_THREAD_ID = Tables.THREAD + "." + THREAD_ID;
        public static final String CONCRETE_IS_GROUP = Tables.THREAD + "." + IS_GROUP;
        public static final String CONCRETE_NOTIFY = Tables.THREAD + "." + NOTIFY;
        public static final String CONCRETE_LAST = Tables.THREAD + "." + LAST;
        public static final String CONCRETE_DATE = Tables.THREAD + "." + DATE;
        public static final String CONCRETE_RECENT_TALK = Tables.THREAD + "." + RECENT_TALK;

        /**
         * These positions follow the order of threadAllColumns.
         */
        public static final int IDX_ID = 0;
        public static final int IDX_THREAD_ID = 1;
        public static final int IDX_IS_GROUP = 2;
        public static final int IDX_NOTIFY = 3;
        public static final int IDX_LAST = 4;
        public static final int IDX_DATE = 5;
        public static final int IDX_RECENT_TALK = 6;
    }
    public interface TalkColumns extends Columns {
        public static final String SERVER_ID = "server_id";
        public static final String THREAD_ID = "thread_id";
        public static final String CLIENT_THREAD_ID = "client_thread_id";
        public static final String STR_ID = "str_id";  // writer's userid
        public static final String NAME = "name";
        public static final String NICKNAME = "nickname";
        public static final String BODY = "body";
        public static final String DATE = "date";
        public static final String MODE = "mode";
        public static final String TYPE = "type";
        public static final String PATH = "path";
        public static final String STATUS = "status";
        public static final String NON_READ_CNT = "non_read_cnt";

        public static final String CONCRETE_ID = Tables.TALK + "." + ID;
        public static final String CONCRETE_SERVER_ID = Tables.TALK + "." + SERVER_ID;
        public static final String CONCRETE_THREAD_ID = Tables.TALK + "." + THREAD_ID;
        public static final String CONCRETE_CLIENT_THREAD_ID = Tables.TALK + "." + CLIENT_THREAD_ID;
        public static final String CONCRETE_STR_ID = Tables.TALK + "." + STR_ID;
        public static final String CONCRETE_NAME = Tables.TALK + "." + NAME;
        public static final String CONCRETE_NICKNAME = Tables.TALK + "." + NICKNAME;
        public static final String CONCRETE_BODY = Tables.TALK + "." + BODY;
        public static final String CONCRETE_DATE = Tables.TALK + "." + DATE;
        public static final String CONCRETE_MODE = Tables.TALK + "." + MODE;
        public static final String CONCRETE_TYPE = Tables.TALK + "." + TYPE;
        public static final String CONCRETE_PATH = Tables.TALK + "." + PATH;
        public static final String CONCRETE_STATUS = Tables.TALK + "." + STATUS;
        public static final String CONCRETE_NON_READ_CNT = Tables.TALK + "." + NON_READ_CNT;

        /**
         * These positions follow the order of talkAllColumns. Screens read the server id and the
         * mode from talk cursors by IDX_SERVER_ID and IDX_MODE.
         */
        public static final int IDX_ID = 0;
        public static final int IDX_SERVER_ID = 1;
        public static final int IDX_THREAD_ID = 2;
        public static final int IDX_CLIENT_THREAD_ID = 3;
        public static final int IDX_STR_ID = 4;
        public static final int IDX_NAME = 5;
        public static final int IDX_NICKNAME = 6;
        public static final int IDX_BODY = 7;
        public static final int IDX_DATE = 8;
        public static final int IDX_MODE = 9;
        public static final int IDX_TYPE = 10;
        public static final int IDX_PATH = 11;
        public static final int IDX_STATUS = 12;
        public static final int IDX_NON_READ_CNT = 13;
    }
    public interface UserColumns extends Columns {
        public static final String USERID = "userid";
        public static final String SITEID = "siteid";
        public static final String NAME = "name";
        public static final String NICKNAME = "nickname";
        public static final String CUSTOM_NICK = "custom_nick";
        public static final String PHONE = "phone";
        public static final String PROFILE_PHOTO = "profile_photo";
        public static final String TYPE = "type";

        public static final String CONCRETE_ID = Tables.USER + "." + ID;
        public static final String CONCRETE_USERID = Tables.USER + "." + USERID;
        public static final String CONCRETE_SITEID = Tables.USER + "." + SITEID;
        public static final String CONCRETE_NAME = Tables.USER + "." + NAME;
        public static final String CONCRETE_NICKNAME = Tables.USER + "." + NICKNAME;
        public static final String CONCRETE_CUSTOM_NICK = Tables.USER + "." + CUSTOM_NICK;
        public static final String CONCRETE_PHONE = Tables.USER + "." + PHONE;
        public static final String CONCRETE_PROFILE_PHOTO = Tables.USER + "." + PROFILE_PHOTO;
        public static final String CONCRETE_TYPE = Tables.USER + "." + TYPE;

        /**
         * These positions follow the order of userAllColumns. Member queries add the join type
         * as column IDX_CHAT_TYPE.
         */
        public static final int IDX_ID = 0;
        public static final int IDX_USERID = 1;
        public static final int IDX_SITEID = 2;
        public static final int IDX_NAME = 3;
        public static final int IDX_NICKNAME = 4;
        public static final int IDX_CUSTOM_NICK = 5;
        public static final int IDX_PHONE = 6;
        public static final int IDX_PROFILE_PHOTO = 7;
        public static final int IDX_TYPE = 8;
        public static final int IDX_CHAT_TYPE = 9;
    }
    public interface TalkJoinUserColumns extends Columns {
        public static final String USERID = "userid";
        public static final String TYPE = "type";
        public static final String THREAD_ID = "thread_id";
        public static final String CLIENT_THREAD_ID = "client_thread_id";

        public static final String CONCRETE_ID = Tables.TALK_JOIN_USER + "." + ID;
        public static final String CONCRETE_USERID = Tables.TALK_JOIN_USER + "." + USERID;
        public static final String CONCRETE_TYPE = Tables.TALK_JOIN_USER + "." + TYPE;
        public static final String CONCRETE_THREAD_ID = Tables.TALK_JOIN_USER + "." + THREAD_ID;
        public static final String CONCRETE_CLIENT_THREAD_ID = Tables.TALK_JOIN_USER + "." + CLIENT_THREAD_ID;
    }

    /**
     * talk.mode: 1 received, 2 sent. System messages get mode 0, so unread counts and read
     * receipts, which look at mode 1 only, pass them by.
     */
    public static final int TALK_MODE_RECEIVED = 1;
    /**
     * talk.type: 1 text, 3 image, 4 video. System messages (invites, exits) are talks of this
     * type, with no writer (str_id ''), no server id (-1) and mode 0.
     */
    public static final int TALK_TYPE_SYSTEM = 100;

    /**
     * Column names are qualified with the table name, and their order must match the IDX_*
     * constants of each table.
     */
    static final String[] threadAllColumns = {
            ThreadColumns.CONCRETE_ID,
            ThreadColumns.CONCRETE_THREAD_ID,
            ThreadColumns.CONCRETE_IS_GROUP,
            ThreadColumns.CONCRETE_NOTIFY,
            ThreadColumns.CONCRETE_LAST,
            ThreadColumns.CONCRETE_DATE,
            ThreadColumns.CONCRETE_RECENT_TALK
    };
    static final String[] talkAllColumns = {
            TalkColumns.CONCRETE_ID,
            TalkColumns.CONCRETE_SERVER_ID,
            TalkColumns.CONCRETE_THREAD_ID,
            TalkColumns.CONCRETE_CLIENT_THREAD_ID,
            TalkColumns.CONCRETE_STR_ID,
            TalkColumns.CONCRETE_NAME,
            TalkColumns.CONCRETE_NICKNAME,
            TalkColumns.CONCRETE_BODY,
            TalkColumns.CONCRETE_DATE,
            TalkColumns.CONCRETE_MODE,
            TalkColumns.CONCRETE_TYPE,
            TalkColumns.CONCRETE_PATH,
            TalkColumns.CONCRETE_STATUS,
            TalkColumns.CONCRETE_NON_READ_CNT
    };
    static final String[] userAllColumns = {
            UserColumns.CONCRETE_ID,
            UserColumns.CONCRETE_USERID,
            UserColumns.CONCRETE_SITEID,
            UserColumns.CONCRETE_NAME,
            UserColumns.CONCRETE_NICKNAME,
            UserColumns.CONCRETE_CUSTOM_NICK,
            UserColumns.CONCRETE_PHONE,
            UserColumns.CONCRETE_PROFILE_PHOTO,
            UserColumns.CONCRETE_TYPE
    };

    /**
     * Boxed fields are left out of updateTalk when null. A new talk gets -1 for a null serverId
     * or threadId, status 1 and nonReadCnt 0.
     */
    public static class Talk implements Parcelable {
        public long id;              // row id
        public Long serverId;
        public Long threadId;
        public long clientThreadId;
        public String strId, name, nickname, body, path;
        public long date;            // millis
        public int mode;             // 1 received, 2 sent
        public int type;             // 1 text, 3 image, 4 video, TALK_TYPE_SYSTEM
        public Integer status;       // 1 sent, 2 sending, 3 failed
        public Integer nonReadCnt;

        public Talk() {}

        /**
         * Fields are read in the same order writeToParcel writes them.
         */
        public Talk(Parcel in) {
            ClassLoader loader = Long.class.getClassLoader();

            id = in.readLong();
            serverId = (Long) in.readValue(loader);
            threadId = (Long) in.readValue(loader);
            clientThreadId = in.readLong();
            strId = in.readString();
            name = in.readString();
            nickname = in.readString();
            body = in.readString();
            path = in.readString();
            date = in.readLong();
            mode = in.readInt();
            type = in.readInt();
            status = (Integer) in.readValue(loader);
            nonReadCnt = (Integer) in.readValue(loader);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeLong(id);
            // writeValue keeps a null boxed field null across the round trip.
            parcel.writeValue(serverId);
            parcel.writeValue(threadId);
            parcel.writeLong(clientThreadId);
            parcel.writeString(strId);
            parcel.writeString(name);
            parcel.writeString(nickname);
            parcel.writeString(body);
            parcel.writeString(path);
            parcel.writeLong(date);
            parcel.writeInt(mode);
            parcel.writeInt(type);
            parcel.writeValue(status);
            parcel.writeValue(nonReadCnt);
        }

        public static final Creator<Talk> CREATOR = new Creator<Talk>() {
            @Override
            public Talk createFromParcel(Parcel in) {
                return new Talk(in);
            }

            @Override
            public Talk[] newArray(int size) {
                return new Talk[size];
            }
        };
    }

    /**
     * Boxed fields are left out of updateThread when null. names, users and nonReadCnt are only
     * filled by queryThreads.
     */
    public static class Thread {
        public long clientId;        // row id
        public Long id;              // server thread id, -1 while unknown
        public Integer isGroup;
        public Integer notify;       // 1 on (a new thread's default), 0 off
        public String last;
        public Long date;
        public String recentTalk;
        public String names;
        public ArrayList<User> users;
        public int nonReadCnt;
    }

    /**
     * Null fields are left out of updateUserByUserid. chatType is the member's join type, filled
     * by the member queries only.
     */
    public static class User implements Serializable {
        public long id;
        public String userid, siteid, name, nickname, customNick, phone, profilePhoto;
        public Integer type;
        public int chatType;
    }

    /**
     * SQLiteOpenHelper hands back the same open database each time, so begin, set and end here all
     * act on one connection.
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

    private static TalkDatabaseHelper sSingleton = null;

    /**
     * The helper is created lazily, once, keeping the first caller's Context for its whole
     * lifetime.
     */
    public static TalkDatabaseHelper getInstance(Context ctx) {
        if (sSingleton == null) {
            sSingleton = new TalkDatabaseHelper(ctx);
        }
        return sSingleton;
    }

    TalkDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the create statement for a table as it stood at the given schema version, or null
     * for an unknown table or version. Text columns default to '' so read-back strings are not
     * null unless a caller stored null on purpose.
     */
    String makeSqlToCreateTable(String table, int version) {
        String sql = null;

        if (version != 1)
            return null;
        if (table.equals(Tables.THREAD)) {
            sql = "create table "+Tables.THREAD+" ("+
                    BaseColumns._ID + " integer primary key, "+
                    ThreadColumns.THREAD_ID + " integer default -1, "+
                    ThreadColumns.IS_GROUP + " integer default 0, "+
                    ThreadColumns.NOTIFY + " integer default 1, "+
                    ThreadColumns.LAST + " text default '', "+
                    ThreadColumns.DATE + " integer default 0, "+
                    ThreadColumns.RECENT_TALK + " text default ''"+
                    ");";
        } else if (table.equals(Tables.TALK)) {
            // The column order here is the order of talkAllColumns.
            sql = "create table "+Tables.TALK+" ("+
                    BaseColumns._ID + " integer primary key, "+
                    TalkColumns.SERVER_ID + " integer default -1, "+
                    TalkColumns.THREAD_ID + " integer default -1, "+
                    TalkColumns.CLIENT_THREAD_ID + " integer default -1, "+
                    TalkColumns.STR_ID + " text default '', "+
                    TalkColumns.NAME + " text default '', "+
                    TalkColumns.NICKNAME + " text default '', "+
                    TalkColumns.BODY + " text default '', "+
                    TalkColumns.DATE + " integer default 0, "+
                    TalkColumns.MODE + " integer default 0, "+
                    TalkColumns.TYPE + " integer default 1, "+
                    TalkColumns.PATH + " text default '', "+
                    TalkColumns.STATUS + " integer default 1, "+
                    TalkColumns.NON_READ_CNT + " integer default 0"+
                    ");";
        } else if (table.equals(Tables.USER)) {
            sql = "create table "+Tables.USER+" ("+
                    BaseColumns._ID + " integer primary key, "+
                    UserColumns.USERID + " text default '', "+
                    UserColumns.SITEID + " text default '', "+
                    UserColumns.NAME + " text default '', "+
                    UserColumns.NICKNAME + " text default '', "+
                    UserColumns.CUSTOM_NICK + " text default '', "+
                    UserColumns.PHONE + " text default '', "+
                    UserColumns.PROFILE_PHOTO + " text default '', "+
                    UserColumns.TYPE + " integer default 2"+
                    ");";
        } else if (table.equals(Tables.TALK_JOIN_USER)) {
            sql = "create table "+Tables.TALK_JOIN_USER+" ("+
                    BaseColumns._ID + " integer primary key, "+
                    TalkJoinUserColumns.USERID + " text default '', "+
                    TalkJoinUserColumns.TYPE + " integer default 0, "+
                    TalkJoinUserColumns.THREAD_ID + " integer default -1, "+
                    TalkJoinUserColumns.CLIENT_THREAD_ID + " integer default -1"+
                    ");";
        }
        return sql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(makeSqlToCreateTable(Tables.THREAD, DATABASE_VERSION));
        db.execSQL(makeSqlToCreateTable(Tables.TALK, DATABASE_VERSION));
        db.execSQL(makeSqlToCreateTable(Tables.USER, DATABASE_VERSION));
        db.execSQL(makeSqlToCreateTable(Tables.TALK_JOIN_USER, DATABASE_VERSION));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only layout so far, so there is no step to run yet.
        Log.d("SmartPortal", "TalkDatabaseHelper, onUpgrade oldVersion:"+oldVersion+", newVersion:"+newVersion);
    }

    /**
     * Returns null when the cursor is still before its first row (position -1). Otherwise it reads
     * the current row by fixed index, so the cursor must be a talk cursor (talkAllColumns order).
     */
    public static Talk genTalk(Cursor c) {
        if (c.getPosition() == -1)
            return null;
        Talk talk = new Talk();

        talk.id = c.getLong(TalkColumns.IDX_ID);
        talk.serverId = c.getLong(TalkColumns.IDX_SERVER_ID);
        talk.threadId = c.getLong(TalkColumns.IDX_THREAD_ID);
        talk.clientThreadId = c.getLong(TalkColumns.IDX_CLIENT_THREAD_ID);
        talk.strId = c.getString(TalkColumns.IDX_STR_ID);
        talk.name = c.getString(TalkColumns.IDX_NAME);
        talk.nickname = c.getString(TalkColumns.IDX_NICKNAME);
        talk.body = c.getString(TalkColumns.IDX_BODY);
        talk.date = c.getLong(TalkColumns.IDX_DATE);
        talk.mode = c.getInt(TalkColumns.IDX_MODE);
        talk.type = c.getInt(TalkColumns.IDX_TYPE);
        talk.path = c.getString(TalkColumns.IDX_PATH);
        talk.status = c.getInt(TalkColumns.IDX_STATUS);
        talk.nonReadCnt = c.getInt(TalkColumns.IDX_NON_READ_CNT);
        return talk;
    }

    static Thread genThread(Cursor c) {
        Thread thread = new Thread();

        thread.clientId = c.getLong(ThreadColumns.IDX_ID);
        thread.id = c.getLong(ThreadColumns.IDX_THREAD_ID);
        thread.isGroup = c.getInt(ThreadColumns.IDX_IS_GROUP);
        thread.notify = c.getInt(ThreadColumns.IDX_NOTIFY);
        thread.last = c.getString(ThreadColumns.IDX_LAST);
        thread.date = c.getLong(ThreadColumns.IDX_DATE);
        thread.recentTalk = c.getString(ThreadColumns.IDX_RECENT_TALK);
        return thread;
    }

    /**
     * chatType is read only from member queries, which add the join type after userAllColumns.
     */
    static User genUser(Cursor c) {
        User user = new User();

        user.id = c.getLong(UserColumns.IDX_ID);
        user.userid = c.getString(UserColumns.IDX_USERID);
        user.siteid = c.getString(UserColumns.IDX_SITEID);
        user.name = c.getString(UserColumns.IDX_NAME);
        user.nickname = c.getString(UserColumns.IDX_NICKNAME);
        user.customNick = c.getString(UserColumns.IDX_CUSTOM_NICK);
        user.phone = c.getString(UserColumns.IDX_PHONE);
        user.profilePhoto = c.getString(UserColumns.IDX_PROFILE_PHOTO);
        user.type = c.getInt(UserColumns.IDX_TYPE);
        if (c.getColumnCount() > UserColumns.IDX_CHAT_TYPE)
            user.chatType = c.getInt(UserColumns.IDX_CHAT_TYPE);
        return user;
    }

    long insert(String table, ContentValues cv) {
        return getWritableDatabase().insert(table, null, cv);
    }
    /**
     * Returns true only when at least one row changed. Nothing to write changes nothing.
     */
    boolean update(String table, ContentValues cv, String where, String... args) {
        if (cv.size() == 0)
            return false;
        return (getWritableDatabase().update(table, cv, where, args) > 0);
    }
    boolean delete(String table, String where, String... args) {
        return (getWritableDatabase().delete(table, where, args) > 0);
    }
    /**
     * Every value in selection is a '?' bound from args. The caller owns the returned cursor.
     */
    Cursor query(String table, String[] columns, String selection, String orderBy, String... args) {
        String sql = SQLiteQueryBuilder.buildQueryString(false, table, columns, selection, null, null, orderBy, null);
        return getReadableDatabase().rawQuery(sql, args);
    }

    // Binds any value as its text, which SQLite turns back into a number for numeric columns
    private static String arg(Object value) {
        return String.valueOf(value);
    }

    /**
     * Talks and members of a thread are found by the server thread id, or by the client thread
     * id while the server one is still -1. The bound argument is threadArg.
     */
    private static String threadWhere(String table, long threadId) {
        return table + "." + (threadId != -1 ? TalkColumns.THREAD_ID : TalkColumns.CLIENT_THREAD_ID) + " = ?";
    }
    private static String threadArg(long threadId, long clientThreadId) {
        return arg(threadId != -1 ? threadId : clientThreadId);
    }

    /*
     * threads
     */

    /**
     * Only non-null fields are put, so a new thread takes the column defaults for the rest
     * (server id -1, isGroup 0, notify 1).
     */
    ContentValues makeContentValues(Thread thread) {
        ContentValues cv = new ContentValues();
        if (thread.id != null)
            cv.put(ThreadColumns.THREAD_ID, thread.id);
        if (thread.isGroup != null)
            cv.put(ThreadColumns.IS_GROUP, thread.isGroup);
        if (thread.notify != null)
            cv.put(ThreadColumns.NOTIFY, thread.notify);
        if (thread.last != null)
            cv.put(ThreadColumns.LAST, thread.last);
        if (thread.date != null)
            cv.put(ThreadColumns.DATE, thread.date);
        if (thread.recentTalk != null)
            cv.put(ThreadColumns.RECENT_TALK, thread.recentTalk);
        return cv;
    }
    /**
     * Returns the new row id, which is the thread's client id.
     */
    public long insertThread(Thread thread) {
        return insert(Tables.THREAD, makeContentValues(thread));
    }
    /**
     * Writes the thread's non-null fields to the rows with that server thread id.
     */
    public boolean updateThread(Thread thread, long threadId) {
        return update(Tables.THREAD, makeContentValues(thread), ThreadColumns.THREAD_ID + " = ?", arg(threadId));
    }
    public boolean updateThreadGroup(int isGroup, long threadId) {
        Thread thread = new Thread();
        thread.isGroup = isGroup;
        return updateThread(thread, threadId);
    }
    public boolean updateThreadRecentTalk(String recentTalk, long threadId) {
        Thread thread = new Thread();
        thread.recentTalk = recentTalk;
        return updateThread(thread, threadId);
    }
    public boolean updateThreadRecentTalkByClientId(String recentTalk, long clientId) {
        ContentValues cv = new ContentValues();
        cv.put(ThreadColumns.RECENT_TALK, recentTalk);
        return update(Tables.THREAD, cv, ThreadColumns.ID + " = ?", arg(clientId));
    }
    /**
     * Returns the first thread row with that server id, or null. users and names stay null.
     */
    public Thread queryThreadById(long threadId) {
        return queryThread(ThreadColumns.THREAD_ID + " = ?", arg(threadId));
    }
    public Thread queryThreadByClientId(long clientId) {
        return queryThread(ThreadColumns.ID + " = ?", arg(clientId));
    }
    private Thread queryThread(String where, String value) {
        Cursor c = query(Tables.THREAD, threadAllColumns, where, ThreadColumns.ID, value);
        Thread thread = null;
        if (c.moveToFirst()) {
            thread = genThread(c);
        }
        c.close();
        return thread;
    }
    /**
     * The thread list, newest first. Each thread carries its members (users), the other members'
     * names joined by ',' (names, '' when there is none) and nonReadCnt, the number of its
     * received talks whose non-read count is above 0.
     */
    public ArrayList<Thread> queryThreads(String sender) {
        String[] columns = new String[threadAllColumns.length + 1];
        System.arraycopy(threadAllColumns, 0, columns, 0, threadAllColumns.length);
        columns[threadAllColumns.length] = "(select count(*) from " + Tables.TALK +
                " where " + TalkColumns.CONCRETE_CLIENT_THREAD_ID + " = " + ThreadColumns.CONCRETE_ID +
                " and " + TalkColumns.CONCRETE_MODE + " = ?" +
                " and " + TalkColumns.CONCRETE_NON_READ_CNT + " > ?)";
        Cursor c = query(Tables.THREAD, columns, null,
                ThreadColumns.CONCRETE_DATE + " desc, " + ThreadColumns.CONCRETE_ID + " desc",
                arg(TALK_MODE_RECEIVED), "0");
        ArrayList<Thread> threads = new ArrayList<Thread>();
        while (c.moveToNext()) {
            Thread thread = genThread(c);
            thread.nonReadCnt = c.getInt(threadAllColumns.length);
            threads.add(thread);
        }
        c.close();
        for (Thread thread : threads) {
            thread.users = queryUsersByThreadId(thread.id, thread.clientId);
            thread.names = joinNames(thread.users, sender);
        }
        return threads;
    }
    /**
     * The known server thread ids, each once; threads still at -1 have none.
     */
    public ArrayList<Long> queryThreadIds() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = SQLiteQueryBuilder.buildQueryString(true, Tables.THREAD, new String[]{ThreadColumns.THREAD_ID},
                ThreadColumns.THREAD_ID + " != ?", null, null, null, null);
        Cursor c = db.rawQuery(sql, new String[]{"-1"});
        ArrayList<Long> ids = new ArrayList<Long>();
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }
    /**
     * Only the thread rows go; callers remove talks and members themselves.
     */
    public boolean deleteThreadById(long threadId) {
        return delete(Tables.THREAD, ThreadColumns.THREAD_ID + " = ?", arg(threadId));
    }
    public boolean deleteThreadByClientId(long clientId) {
        return delete(Tables.THREAD, ThreadColumns.ID + " = ?", arg(clientId));
    }

    /*
     * talks
     */

    /**
     * Puts the non-null object fields only; insertTalk adds the primitive ones.
     */
    ContentValues makeContentValues(Talk talk) {
        ContentValues cv = new ContentValues();
        if (talk.serverId != null)
            cv.put(TalkColumns.SERVER_ID, talk.serverId);
        if (talk.threadId != null)
            cv.put(TalkColumns.THREAD_ID, talk.threadId);
        if (talk.strId != null)
            cv.put(TalkColumns.STR_ID, talk.strId);
        if (talk.name != null)
            cv.put(TalkColumns.NAME, talk.name);
        if (talk.nickname != null)
            cv.put(TalkColumns.NICKNAME, talk.nickname);
        if (talk.body != null)
            cv.put(TalkColumns.BODY, talk.body);
        if (talk.path != null)
            cv.put(TalkColumns.PATH, talk.path);
        if (talk.status != null)
            cv.put(TalkColumns.STATUS, talk.status);
        if (talk.nonReadCnt != null)
            cv.put(TalkColumns.NON_READ_CNT, talk.nonReadCnt);
        return cv;
    }
    /**
     * Returns the new row id, or -1 if the insert failed.
     */
    public long insertTalk(Talk talk) {
        ContentValues cv = makeContentValues(talk);
        cv.put(TalkColumns.CLIENT_THREAD_ID, talk.clientThreadId);
        cv.put(TalkColumns.DATE, talk.date);
        cv.put(TalkColumns.MODE, talk.mode);
        cv.put(TalkColumns.TYPE, talk.type);
        return insert(Tables.TALK, cv);
    }
    public long insertSystemMsg(String text, long threadId, long clientThreadId) {
        return insertSystemMsg(text, threadId, clientThreadId, System.currentTimeMillis());
    }
    /**
     * A system message is a talk of type TALK_TYPE_SYSTEM with mode 0 and no writer.
     */
    public long insertSystemMsg(String text, long threadId, long clientThreadId, long date) {
        Talk talk = new Talk();
        talk.body = text;
        talk.threadId = threadId;
        talk.clientThreadId = clientThreadId;
        talk.date = date;
        talk.type = TALK_TYPE_SYSTEM;
        return insertTalk(talk);
    }
    /**
     * Writes the talk's non-null object fields to the row with that row id.
     */
    public boolean updateTalk(Talk talk, long clientId) {
        return update(Tables.TALK, makeContentValues(talk), TalkColumns.ID + " = ?", arg(clientId));
    }
    /**
     * Every talk written by talk.strId takes the given mode.
     */
    public boolean updateAllTalkWithMode(Talk talk, int mode) {
        ContentValues cv = new ContentValues();
        cv.put(TalkColumns.MODE, mode);
        return update(Tables.TALK, cv, TalkColumns.STR_ID + " = ?", talk.strId);
    }
    /**
     * Talks stored with a null path get '', like the talks stored now.
     */
    public boolean updateAllTalkWithPathIsNull() {
        ContentValues cv = new ContentValues();
        cv.put(TalkColumns.PATH, "");
        return update(Tables.TALK, cv, TalkColumns.PATH + " is null");
    }
    /**
     * The talks of that mode in the client thread take the talk's non-null fields. Opening a
     * thread from the list sets nonReadCnt 0 on its received talks this way.
     */
    public boolean updateInboxTalkWithThreadId(Talk talk, long clientThreadId, int mode) {
        return update(Tables.TALK, makeContentValues(talk),
                TalkColumns.CLIENT_THREAD_ID + " = ? and " + TalkColumns.MODE + " = ?", arg(clientThreadId), arg(mode));
    }
    /**
     * Moves the talks of a client thread to the server thread id. The thread row itself takes the
     * id here too, as nothing else gives a thread made on this device its server id.
     */
    public boolean updateTalkThreadIdByClientThreadId(long threadId, long clientThreadId) {
        Thread thread = new Thread();
        thread.id = threadId;
        update(Tables.THREAD, makeContentValues(thread), ThreadColumns.ID + " = ?", arg(clientThreadId));
        ContentValues cv = new ContentValues();
        cv.put(TalkColumns.THREAD_ID, threadId);
        return update(Tables.TALK, cv, TalkColumns.CLIENT_THREAD_ID + " = ?", arg(clientThreadId));
    }
    public boolean updateTalkClientThreadIdByThreadId(long clientThreadId, long threadId) {
        ContentValues cv = new ContentValues();
        cv.put(TalkColumns.CLIENT_THREAD_ID, clientThreadId);
        return update(Tables.TALK, cv, TalkColumns.THREAD_ID + " = ?", arg(threadId));
    }
    public void decreaseTalkNonReadCnt(long lowId, long highId, long threadId, String reader, boolean flag) {
        decreaseTalkNonReadCnt_new(lowId, highId, threadId, reader, flag);
    }
    /**
     * The reader has read the thread's talks with server id lowId..highId (both included): each
     * of them not written by the reader has one unread less, never below 0. flag: the reader is this
     * device, and those talks count as read (0), as opening the thread from the list leaves them.
     */
    public void decreaseTalkNonReadCnt_new(long lowId, long highId, long threadId, String reader, boolean flag) {
        String sql = "update " + Tables.TALK + " set " + TalkColumns.NON_READ_CNT + " = " + (flag ? "0" : TalkColumns.NON_READ_CNT + " - 1") +
                " where " + TalkColumns.THREAD_ID + " = ?" +
                " and " + TalkColumns.SERVER_ID + " between ? and ?" +
                " and " + TalkColumns.STR_ID + " != ?" +
                " and " + TalkColumns.NON_READ_CNT + " > ?";
        getWritableDatabase().execSQL(sql, new Object[]{threadId, lowId, highId, reader, 0});
    }
    /**
     * A member left without reading: the thread's talks above lowId have one unread less, never
     * below 0.
     */
    public void decreaseTalkNonReadCntOverLowId(long lowId, long threadId) {
        String sql = "update " + Tables.TALK + " set " + TalkColumns.NON_READ_CNT + " = " + TalkColumns.NON_READ_CNT + " - 1" +
                " where " + TalkColumns.THREAD_ID + " = ?" +
                " and " + TalkColumns.SERVER_ID + " > ?" +
                " and " + TalkColumns.NON_READ_CNT + " > ?";
        getWritableDatabase().execSQL(sql, new Object[]{threadId, lowId, 0});
    }
    public boolean deleteTalkById(long id) {
        return delete(Tables.TALK, TalkColumns.ID + " = ?", arg(id));
    }
    public boolean deleteTalkByServerIdAndThreadId(long serverId, long threadId) {
        return delete(Tables.TALK, TalkColumns.SERVER_ID + " = ? and " + TalkColumns.THREAD_ID + " = ?",
                arg(serverId), arg(threadId));
    }
    public boolean deleteTalksByThreadId(long threadId) {
        return delete(Tables.TALK, TalkColumns.THREAD_ID + " = ?", arg(threadId));
    }
    public boolean deleteTalksByClientThreadId(long clientThreadId) {
        return delete(Tables.TALK, TalkColumns.CLIENT_THREAD_ID + " = ?", arg(clientThreadId));
    }

    /**
     * A talk cursor of the newest `limit` talks matching where, oldest first (by date, then row
     * id), in talkAllColumns order. The caller owns the cursor and must close it.
     */
    private Cursor queryTalkWindow(String where, String arg, long limit) {
        String sql = "select * from (" +
                SQLiteQueryBuilder.buildQueryString(false, Tables.TALK, talkAllColumns, where, null, null,
                        TalkColumns.DATE + " desc, " + TalkColumns.ID + " desc", null) +
                " limit ?) order by " + TalkColumns.DATE + ", " + TalkColumns.ID;
        return getReadableDatabase().rawQuery(sql, new String[]{arg, arg(limit)});
    }
    public Cursor queryTalksByThreadId(long threadId, long limit) {
        return queryTalkWindow(TalkColumns.THREAD_ID + " = ?", arg(threadId), limit);
    }
    public Cursor queryTalksByClientThreadId(long clientThreadId, long limit) {
        return queryTalkWindow(TalkColumns.CLIENT_THREAD_ID + " = ?", arg(clientThreadId), limit);
    }
    /**
     * The talks that belong to no thread yet (both ids -1), oldest first.
     */
    public Cursor queryTalksByLast() {
        return query(Tables.TALK, talkAllColumns,
                TalkColumns.THREAD_ID + " = ? and " + TalkColumns.CLIENT_THREAD_ID + " = ?",
                TalkColumns.DATE + ", " + TalkColumns.ID, "-1", "-1");
    }
    /**
     * The thread's newest talk (by date, then row id) that is not a system message, or null.
     */
    public Talk queryTalkWhichLastInserted(long threadId) {
        return queryTalk(TalkColumns.THREAD_ID + " = ? and " + TalkColumns.TYPE + " != ?",
                TalkColumns.DATE + " desc, " + TalkColumns.ID + " desc", arg(threadId), arg(TALK_TYPE_SYSTEM));
    }
    /**
     * The talk of the thread with the highest server id below serverId, or null. Talks with no
     * server id (-1, system messages and talks not sent yet) are passed by.
     */
    public Talk queryLastTalkByThreadIdAndServerId(long threadId, long serverId) {
        return queryTalk(TalkColumns.THREAD_ID + " = ? and " + TalkColumns.SERVER_ID + " > ? and "
                        + TalkColumns.SERVER_ID + " < ?",
                TalkColumns.SERVER_ID + " desc", arg(threadId), "-1", arg(serverId));
    }
    private Talk queryTalk(String where, String orderBy, String... args) {
        Cursor c = query(Tables.TALK, talkAllColumns, where, orderBy, args);
        Talk talk = null;
        if (c.moveToFirst()) {
            talk = genTalk(c);
        }
        c.close();
        return talk;
    }
    /**
     * Column 0 is the file path of each image talk (type 3) dated before millis.
     */
    public Cursor queryImagesAtOlder(long millis) {
        return query(Tables.TALK, new String[]{TalkColumns.PATH},
                TalkColumns.TYPE + " = ? and " + TalkColumns.DATE + " < ?", null, "3", arg(millis));
    }
    /**
     * The writers of the thread's talks, each once. System messages have none.
     */
    public ArrayList<String> queryUseridFromTalk(long threadId, long clientThreadId) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = SQLiteQueryBuilder.buildQueryString(true, Tables.TALK, new String[]{TalkColumns.STR_ID},
                threadWhere(Tables.TALK, threadId) + " and " + TalkColumns.TYPE + " != ?", null, null, null, null);
        Cursor c = db.rawQuery(sql, new String[]{threadArg(threadId, clientThreadId), arg(TALK_TYPE_SYSTEM)});
        ArrayList<String> userids = new ArrayList<String>();
        while (c.moveToNext()) {
            userids.add(c.getString(0));
        }
        c.close();
        return userids;
    }

    /*
     * users
     */

    ContentValues makeContentValues(User user) {
        ContentValues cv = new ContentValues();
        if (user.userid != null)
            cv.put(UserColumns.USERID, user.userid);
        if (user.siteid != null)
            cv.put(UserColumns.SITEID, user.siteid);
        if (user.name != null)
            cv.put(UserColumns.NAME, user.name);
        if (user.nickname != null)
            cv.put(UserColumns.NICKNAME, user.nickname);
        if (user.customNick != null)
            cv.put(UserColumns.CUSTOM_NICK, user.customNick);
        if (user.phone != null)
            cv.put(UserColumns.PHONE, user.phone);
        if (user.profilePhoto != null)
            cv.put(UserColumns.PROFILE_PHOTO, user.profilePhoto);
        if (user.type != null)
            cv.put(UserColumns.TYPE, user.type);
        return cv;
    }
    public long insertUser(User user) {
        return insert(Tables.USER, makeContentValues(user));
    }
    /**
     * Writes the user's non-null fields to the rows with that userid.
     */
    public boolean updateUserByUserid(User user, String userid) {
        return update(Tables.USER, makeContentValues(user), UserColumns.USERID + " = ?", userid);
    }
    public boolean updateUserProfilePhotoByUserid(String profilePhoto, String userid) {
        ContentValues cv = new ContentValues();
        cv.put(UserColumns.PROFILE_PHOTO, profilePhoto);
        return update(Tables.USER, cv, UserColumns.USERID + " = ?", userid);
    }
    public User queryUserByUserid(String userid) {
        Cursor c = query(Tables.USER, userAllColumns, UserColumns.USERID + " = ?", UserColumns.ID, userid);
        User user = null;
        if (c.moveToFirst()) {
            user = genUser(c);
        }
        c.close();
        return user;
    }
    /**
     * The thread's members that have a user row, each once, in the order they joined, with their
     * join type as chatType.
     */
    public ArrayList<User> queryUsersByThreadId(long threadId, long clientThreadId) {
        // A user joined twice is listed once. With min() as the only aggregate, SQLite takes the
        // bare join type from the row of the first join.
        String sql = "select " + TextUtils.join(", ", userAllColumns) + ", " + TalkJoinUserColumns.CONCRETE_TYPE +
                ", min(" + TalkJoinUserColumns.CONCRETE_ID + ")" +
                " from " + Tables.USER + " join " + Tables.TALK_JOIN_USER +
                " on " + UserColumns.CONCRETE_USERID + " = " + TalkJoinUserColumns.CONCRETE_USERID +
                " where " + threadWhere(Tables.TALK_JOIN_USER, threadId) +
                " group by " + UserColumns.CONCRETE_ID + " order by min(" + TalkJoinUserColumns.CONCRETE_ID + ")";
        Cursor c = getReadableDatabase().rawQuery(sql, new String[]{threadArg(threadId, clientThreadId)});
        ArrayList<User> users = new ArrayList<User>();
        while (c.moveToNext()) {
            users.add(genUser(c));
        }
        c.close();
        return users;
    }
    public ArrayList<User> queryUsersByClientThreadId(long clientThreadId) {
        return queryUsersByThreadId(-1, clientThreadId);
    }
    /**
     * Users stored without a siteid.
     */
    public ArrayList<User> queryUsersAsNoSiteid() {
        Cursor c = query(Tables.USER, userAllColumns,
                UserColumns.SITEID + " is null or " + UserColumns.SITEID + " = ?", UserColumns.ID, "");
        ArrayList<User> users = new ArrayList<User>();
        while (c.moveToNext()) {
            users.add(genUser(c));
        }
        c.close();
        return users;
    }
    /**
     * Deletes the type 2 users whose userid is not in the list. The list ("'a','b'") is pasted
     * into the SQL as given, so its values must already be quoted.
     */
    public boolean deleteUserTypeTalkByUseridNotIncluded(String quotedUserids) {
        return delete(Tables.USER, UserColumns.TYPE + " = ? and " + UserColumns.USERID + " not in (" + quotedUserids + ")", "2");
    }

    /*
     * members (talk_join_user)
     */

    public long insertTalkJoinUser(String userid, int type, long threadId) {
        return insertTalkJoinUserWithClientThreadId(userid, type, threadId, -1);
    }
    public long insertTalkJoinUserWithClientThreadId(String userid, int type, long threadId, long clientThreadId) {
        ContentValues cv = new ContentValues();
        cv.put(TalkJoinUserColumns.USERID, userid);
        cv.put(TalkJoinUserColumns.TYPE, type);
        cv.put(TalkJoinUserColumns.THREAD_ID, threadId);
        cv.put(TalkJoinUserColumns.CLIENT_THREAD_ID, clientThreadId);
        return insert(Tables.TALK_JOIN_USER, cv);
    }
    public boolean updateTalkJoinUserWithType(int type, String userid, long threadId) {
        ContentValues cv = new ContentValues();
        cv.put(TalkJoinUserColumns.TYPE, type);
        return update(Tables.TALK_JOIN_USER, cv,
                TalkJoinUserColumns.USERID + " = ? and " + TalkJoinUserColumns.THREAD_ID + " = ?", userid, arg(threadId));
    }
    public boolean updateTalkJoinUserThreadIdByClientThreadId(long threadId, long clientThreadId) {
        ContentValues cv = new ContentValues();
        cv.put(TalkJoinUserColumns.THREAD_ID, threadId);
        return update(Tables.TALK_JOIN_USER, cv, TalkJoinUserColumns.CLIENT_THREAD_ID + " = ?", arg(clientThreadId));
    }
    public boolean updateTalkJoinUserClientThreadIdByThreadId(long clientThreadId, long threadId) {
        ContentValues cv = new ContentValues();
        cv.put(TalkJoinUserColumns.CLIENT_THREAD_ID, clientThreadId);
        return update(Tables.TALK_JOIN_USER, cv, TalkJoinUserColumns.THREAD_ID + " = ?", arg(threadId));
    }
    public boolean deleteTalkJoinUserByThreadId(long threadId) {
        return delete(Tables.TALK_JOIN_USER, TalkJoinUserColumns.THREAD_ID + " = ?", arg(threadId));
    }
    public boolean deleteTalkJoinUserByClientThreadId(long clientThreadId) {
        return delete(Tables.TALK_JOIN_USER, TalkJoinUserColumns.CLIENT_THREAD_ID + " = ?", arg(clientThreadId));
    }
    public boolean deleteTalkJoinUserByUserid(long threadId, String userid) {
        return delete(Tables.TALK_JOIN_USER,
                TalkJoinUserColumns.THREAD_ID + " = ? and " + TalkJoinUserColumns.USERID + " = ?", arg(threadId), userid);
    }
    /**
     * Deletes the thread's members whose userid is not in the list. The list ("'a','b'") is
     * pasted into the SQL as given, so its values must already be quoted.
     */
    public boolean deleteTalkJoinUserByUseridNotIncluded(long threadId, String quotedUserids) {
        return delete(Tables.TALK_JOIN_USER, TalkJoinUserColumns.THREAD_ID + " = ? and "
                + TalkJoinUserColumns.USERID + " not in (" + quotedUserids + ")", arg(threadId));
    }
    /**
     * The userids of all the thread's members, each once, joined by '|' ("a|b"), or null when
     * it has none.
     */
    public String queryJoinedUserid(long threadId) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = SQLiteQueryBuilder.buildQueryString(false, Tables.TALK_JOIN_USER, new String[]{TalkJoinUserColumns.USERID},
                TalkJoinUserColumns.THREAD_ID + " = ?", TalkJoinUserColumns.USERID, null,
                "min(" + TalkJoinUserColumns.ID + ")", null);
        Cursor c = db.rawQuery(sql, new String[]{arg(threadId)});
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            if (sb.length() > 0) sb.append("|");
            sb.append(c.getString(0));
        }
        c.close();
        return (sb.length() == 0) ? null : sb.toString();
    }
    /**
     * The names of the thread's members other than sender, joined by ',', or null when there is
     * none. A member with no user row has no name, so the list can be shorter than the members.
     */
    public String queryJoinedName(long threadId, String sender) {
        String names = joinNames(queryUsersByThreadId(threadId, -1), sender);
        return names.isEmpty() ? null : names;
    }
    /**
     * The names of the listed users among the thread's members, joined by ','.
     */
    public String queryJoinedNameByUserids(long threadId, long clientThreadId, ArrayList<String> userids) {
        StringBuilder sb = new StringBuilder();
        for (User u : queryUsersByThreadId(threadId, clientThreadId)) {
            if (!userids.contains(u.userid)) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append(u.name);
        }
        return sb.toString();
    }

    // The names of the users other than exclude, joined by ','; '' when there is none
    private static String joinNames(ArrayList<User> users, String exclude) {
        StringBuilder sb = new StringBuilder();
        for (User u : users) {
            if (u.userid.equals(exclude)) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append(u.name);
        }
        return sb.toString();
    }
}
