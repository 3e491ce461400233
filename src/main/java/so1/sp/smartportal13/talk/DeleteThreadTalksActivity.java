/*
 * Lists every talk of a thread with a check box and deletes the checked ones from the database,
 * along with the files of image and video talks. Afterwards the thread summary is rebuilt from the
 * last talk left; if none remains, the whole thread is deleted. The nested adapter is shared with
 * other talk lists. It maps each cursor row to one of three layouts and binds names, photos,
 * bodies and unread counts. In delete mode it keeps checked talks in a map keyed by talk id
 * instead of wiring click handlers.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.indra17.lib.ImageLoaderTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.Talk;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

/**
 * Picks talks of a thread ("threadId") to delete, with their files. Answers 1 when no talk is
 * left (the thread is gone), else RESULT_OK.
 */
public class DeleteThreadTalksActivity extends Activity implements View.OnClickListener {

    /** image loads of the talk lists */
    public static HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();

    long threadId;
    TalkDatabaseHelper dbHelper;
    TalkListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_pick);

        threadId = getIntent().getLongExtra("threadId", -1);
        dbHelper = TalkDatabaseHelper.getInstance(this);

        ((TextView) findViewById(R.id.pick_title)).setText(R.string.delete_talks_title);
        // Integer.MAX_VALUE as the limit loads the whole thread. The adapter gets no click
        // handlers and runs in delete mode.
        adapter = new TalkListAdapter(this, dbHelper.queryTalksByThreadId(threadId, Integer.MAX_VALUE), null, null, true);
        adapter.setThreadUsers(dbHelper.queryUsersByThreadId(threadId, -1));
        ((ListView) findViewById(R.id.pick_list)).setAdapter(adapter);
        Button btnDelete = (Button) findViewById(R.id.btn_pick_ok);
        btnDelete.setText(R.string.delete);
        btnDelete.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the adapter's current cursor, so it is not left open after the
        // screen goes.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Pressing delete with nothing checked does nothing and keeps the screen open.
        if (adapter.checked.isEmpty()) return;
        for (Talk talk : adapter.checked.values()) {
            // Type 3 and 4 talks are the ones whose bodies are files on a path, so only their
            // files are removed.
            if ((talk.type == 3 || talk.type == 4) && talk.path != null)
                new File(talk.path).delete();
            dbHelper.deleteTalkById(talk.id);
        }
        // 남은 마지막 톡으로 채팅방 요약을 바꾼다
        Talk last = dbHelper.queryTalkWhichLastInserted(threadId);
        // When no talk is left the thread is empty. Result 1 tells the caller the thread is gone
        // rather than changed.
        if (last == null) {
            ThreadsTalkActivity.deleteThread(this, dbHelper, threadId);
            setResult(1);
        } else {
            TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
            thread.date = last.date;
            // A last talk with no body gets a label as the summary: the gallery label for type 3,
            // the video label for type 4. For example, a captionless picture becomes the gallery
            // label. Any other type leaves last unset.
            if (last.body == null || last.body.isEmpty()) {
                if (last.type == 3)
                    thread.last = getString(R.string.sel_img_gallery);
                else if (last.type == 4)
                    thread.last = getString(R.string.sel_img_mov);
            } else {
                thread.last = last.body;
            }
            dbHelper.updateThread(thread, threadId);
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Rows of a talk cursor: received (photo, name), sent (sending / failed), system messages;
     * text, image, emoticon and video bodies with their unread counts. In delete mode each row
     * has a check box instead of the click handlers.
     */
    public static class TalkListAdapter extends CursorAdapter {
        /**
         * These are the view types. They must run from 0 to getViewTypeCount() - 1 for ListView to
         * recycle rows by type.
         */
        static final int ROW_IN = 0, ROW_OUT = 1, ROW_SYSTEM = 2;

        /** userid -> profile photo */
        public HashMap<String, Bitmap> photos = new HashMap<String, Bitmap>();
        /** checked talks by row id (delete mode) */
        HashMap<Long, Talk> checked = new HashMap<Long, Talk>();
        /**
         * Video thumbnails by file path. A null value records a path whose thumbnail could not be
         * made.
         */
        HashMap<String, Bitmap> thumbs = new HashMap<String, Bitmap>();
        ArrayList<User> threadUsers = new ArrayList<User>();
        View.OnClickListener onClick;
        View.OnLongClickListener onLongClick;
        boolean deleteMode;

        /**
         * The talk is read from the box's tag, which bindView sets. So a recycled box updates the
         * map for the row it now shows.
         */
        CompoundButton.OnCheckedChangeListener onCheck = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                Talk talk = (Talk) b.getTag();
                if (isChecked) checked.put(talk.id, talk);
                else checked.remove(talk.id);
            }
        };

        public TalkListAdapter(Context context, Cursor c, View.OnClickListener onClick,
                               View.OnLongClickListener onLongClick, boolean deleteMode) {
            super(context, c, 0);
            this.onClick = onClick;
            this.onLongClick = onLongClick;
            this.deleteMode = deleteMode;
        }

        public void setThreadUsers(ArrayList<User> users) {
            // A null list becomes an empty one, so findUser can loop without a check. The redraw
            // picks up the new names.
            threadUsers = (users == null) ? new ArrayList<User>() : users;
            notifyDataSetChanged();
        }

        /** 시스템 메시지: 받은/보낸 톡도, 글/사진/동영상도 아닌 행 */
        static boolean isSystemMsg(Talk talk) {
            // For example, mode 1 with type 1 is a normal row, while mode 1 with type 2 or mode 0
            // with type 1 is a system row.
            return (talk.mode != 1 && talk.mode != 2)
                    || (talk.type != 1 && talk.type != 3 && talk.type != 4);
        }

        static int rowOf(Talk talk) {
            if (isSystemMsg(talk)) return ROW_SYSTEM;
            // Among non-system rows, mode 2 is sent and every other mode is received.
            return talk.mode == 2 ? ROW_OUT : ROW_IN;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of row constants above.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            Cursor c = (Cursor) getItem(position);
            // getItem moves the adapter's cursor to the position and returns it, so genTalk reads
            // that row.
            return rowOf(TalkDatabaseHelper.genTalk(c));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // This uses the same rowOf as getItemViewType, so a recycled view always has the ids
            // bindView looks up for its row.
            int row = rowOf(TalkDatabaseHelper.genTalk(cursor));
            int layout = (row == ROW_SYSTEM) ? R.layout.talk_list_item_system
                    : (row == ROW_OUT) ? R.layout.talk_list_item_out : R.layout.talk_list_item_in;
            return LayoutInflater.from(context).inflate(layout, parent, false);
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            Talk talk = TalkDatabaseHelper.genTalk(cursor);

            CheckBox check = (CheckBox) v.findViewById(R.id.check);
            check.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
            if (deleteMode) {
                // The listener is detached while the box state is restored from checked, so the
                // restore does not write back into the map.
                check.setOnCheckedChangeListener(null);
                check.setTag(talk);
                check.setChecked(checked.containsKey(talk.id));
                check.setOnCheckedChangeListener(onCheck);
            }

            int row = rowOf(talk);
            if (row == ROW_SYSTEM) {
                ((TextView) v.findViewById(R.id.system_msg)).setText(talk.body);
                return;
            }
            ((TextView) v.findViewById(R.id.date)).setText(Utils.formatDayOrTime(context, new Date(talk.date)));

            if (row == ROW_IN) {
                User user = findUser(talk.strId);
                ImageView photo = (ImageView) v.findViewById(R.id.photo);
                photo.setTag(talk);
                // Order of choice: a cached photo first, then the app icon for the sender "soco".
                // Otherwise a placeholder is picked by user id; with five placeholders, user id 12
                // gives index 2. Unknown users take the first placeholder.
                Bitmap bm = photos.get(talk.strId);
                if (bm != null)
                    photo.setImageBitmap(bm);
                else if ("soco".equals(talk.strId))
                    photo.setImageResource(R.mipmap.ic_launcher);
                else
                    photo.setImageResource(Constant.noProfileImgs[(user == null) ? 0 : (int) (user.id % Constant.noProfileImgs.length)]);
                setListeners(photo, true, false);

                // The talk's stored name is used when the sender is not among threadUsers.
                String name = talk.name;
                if (user != null)
                    name = (user.customNick != null && !user.customNick.isEmpty()) ? user.customNick : user.name;
                ((TextView) v.findViewById(R.id.name)).setText(name);

                bindBody(v, talk, R.id.talk_inbox_text, R.id.talk_inbox_img, R.id.talk_inbox_img_gif);
                bindNonRead(v, talk, R.id.talk_in_nonread);
            } else {
                // A null status counts as 1, which shows neither the talk_status view (status 2)
                // nor the failed mark (status 3).
                int status = (talk.status == null) ? 1 : talk.status;
                v.findViewById(R.id.talk_status).setVisibility(status == 2 ? View.VISIBLE : View.GONE);
                View failed = v.findViewById(R.id.failed);
                failed.setVisibility(status == 3 ? View.VISIBLE : View.GONE);
                // The tag carries the talk, so the click handler knows which talk failed.
                failed.setTag(talk);
                setListeners(failed, true, false);

                bindBody(v, talk, R.id.talk_outbox_text, R.id.talk_outbox_img, R.id.talk_outbox_img_gif);
                bindNonRead(v, talk, R.id.talk_out_nonread);
            }
        }

        User findUser(String userid) {
            for (User u : threadUsers)
                if (u != null && u.userid != null && u.userid.equals(userid)) return u;
            return null;
        }

        void setListeners(View v, boolean click, boolean longClick) {
            if (deleteMode) return;
            if (click) v.setOnClickListener(onClick);
            if (longClick) v.setOnLongClickListener(onLongClick);
        }

        void bindBody(View v, Talk talk, int textId, int imgId, int gifId) {
            TextView text = (TextView) v.findViewById(textId);
            ImageView img = (ImageView) v.findViewById(imgId);
            ImageView gif = (ImageView) v.findViewById(gifId);
            // All three views are hidden first, because a recycled row may still show a different
            // body type.
            text.setVisibility(View.GONE);
            img.setVisibility(View.GONE);
            gif.setVisibility(View.GONE);

            View shown;
            if (talk.type == 3) {
                // 이모티콘(emo) 파일은 gif 뷰로
                ImageView iv = (talk.path != null && talk.path.endsWith("emo")) ? gif : img;
                // The placeholder is set first so a recycled view does not show the previous
                // picture. The load starts only when the file exists.
                iv.setImageResource(android.R.drawable.ic_menu_gallery);
                if (talk.path != null && Utils.existFile(talk.path))
                    Utils.addImageLoaderTaskAndExec(taskMap, talk.path, new ImageLoaderTask(talk.path, iv));
                shown = iv;
            } else if (talk.type == 4) {
                Bitmap thumb = videoThumb(talk.path);
                if (thumb != null) img.setImageBitmap(thumb);
                else img.setImageResource(android.R.drawable.ic_media_play);
                shown = img;
            } else {
                text.setText(talk.body);
                shown = text;
            }
            shown.setVisibility(View.VISIBLE);
            shown.setTag(talk);
            // Image and video bodies get the click handler, but text does not. Every shown body
            // gets the long-click handler. In delete mode setListeners does neither.
            setListeners(shown, shown != text, true);
        }

        Bitmap videoThumb(String path) {
            if (path == null) return null;
            // containsKey is used instead of a null check, so a path that gave no thumbnail is
            // tried only once. A thrown exception is logged and cached as null, and the play icon
            // is used.
            if (!thumbs.containsKey(path)) {
                Bitmap thumb = null;
                try {
                    thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                } catch (RuntimeException e) {
                    Utils.Logging("video thumbnail: " + e);
                }
                thumbs.put(path, thumb);
            }
            return thumbs.get(path);
        }

        void bindNonRead(View v, Talk talk, int id) {
            TextView nonRead = (TextView) v.findViewById(id);
            // A null count is treated as 0. The badge shows only for a positive count.
            int cnt = (talk.nonReadCnt == null) ? 0 : talk.nonReadCnt;
            if (cnt > 0) {
                nonRead.setVisibility(View.VISIBLE);
                nonRead.setText(cnt + "");
                nonRead.setTag(talk);
                setListeners(nonRead, true, false);
            } else {
                nonRead.setVisibility(View.GONE);
            }
        }

        /**
         * Deletes the files of the listed image and video talks that are no longer stored (e.g.
         * removed on the delete screen), and forgets their thumbnails.
         */
        public void removeImgsByIds() {
            Cursor c = getCursor();
            // Nothing is done when there is no cursor, or it is closed or empty.
            if (c == null || c.isClosed() || !c.moveToFirst()) return;
            HashSet<Long> stored = null;
            do {
                Talk talk = TalkDatabaseHelper.genTalk(c);
                if (talk.path == null || (talk.type != 3 && talk.type != 4)) continue;
                // Stored ids are fetched once, when first needed, from the first image or video
                // row's thread. That set is used for every later row.
                if (stored == null) stored = storedIds(talk);
                // For example, if the cursor still holds talk 7 but its database row was deleted,
                // 7 is not in the set. Its file is removed and its thumbnail dropped.
                if (!stored.contains(talk.id)) {
                    new File(talk.path).delete();
                    thumbs.remove(talk.path);
                }
            } while (c.moveToNext());
        }

        HashSet<Long> storedIds(Talk talk) {
            TalkDatabaseHelper dbHelper = TalkDatabaseHelper.getInstance(mContext);
            // The server thread id is used when set and not -1; otherwise the client-side thread
            // id is used.
            Cursor c = (talk.threadId != null && talk.threadId != -1)
                    ? dbHelper.queryTalksByThreadId(talk.threadId, Integer.MAX_VALUE)
                    : dbHelper.queryTalksByClientThreadId(talk.clientThreadId, Integer.MAX_VALUE);
            HashSet<Long> ids = new HashSet<Long>();
            while (c.moveToNext()) ids.add(c.getLong(0));
            c.close();
            return ids;
        }
    }
}
