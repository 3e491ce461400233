/*
 * Lists the signed-in user's chat threads from the local talk database in a searchable list. A tap
 * opens the thread's talk screen, and a long press offers notification, read-behind and exit
 * actions. Creating the view schedules a one-time migration of local data through the
 * weak-reference handler. That migration sends parallel join-user requests and a serial chain of
 * user-info requests, and threadCnt counts the outstanding ones so the progress indicator hides
 * and the list reloads when it reaches zero. Every server reply arrives in onSubmit, which
 * dispatches by request type and writes the result back to the database before refreshing the
 * list.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.indra17.lib.ImageLoaderTask;
import com.indra17.lib.WeakRefHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.Link;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.SearchHelper;
import so1.sp.smartportal13.Utils;

public class ThreadsFragment extends BaseTalkFragment implements View.OnClickListener, View.OnLongClickListener, WeakRefHandler.IOnHandlerMessage {
    private static String TAG = "ThreadsFragment";
    /**
     * AbSetting key holding the marker of the last migration run; upgrade compares it against
     * fixed thresholds and then overwrites it with the value of Constant.vc.
     */
    public final static String RECENT_THREAD_UPGRADE = "recentThreadUpgrade";

    /**
     * The adapter reads only listThreads. After updateView, listThreads and allThreads refer to
     * one list; filter then points listThreads at a new filtered list or back at allThreads.
     */
    ThreadListAdapter threadAdapter;
    ListView threadList;
    ArrayList<TalkDatabaseHelper.Thread> listThreads;
    ArrayList<TalkDatabaseHelper.Thread> allThreads;
    TalkDatabaseHelper dbHelper;
    /**
     * Image loader tasks keyed by file path; they are cleared in onDestroy so none outlives the
     * fragment.
     */
    HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
    WeakRefHandler handler = new WeakRefHandler(this);
    final static int UPGRADE=13579, GET_AD=13580;
    String sender;
    /**
     * threadCnt counts migration requests still awaiting a reply. lastUpgrade keeps the marker
     * read at the start of upgrade, and onSubmit uses it again once the user-info chain ends.
     */
    int threadCnt, lastUpgrade=0;
    ImageView btnGotoAd;
    SearchHelper searchHelper;
    private final static int REQ_INVITE_USER = 1;
    /**
     * Users without a site id, fetched one at a time by index (ReqGetUserInfo.idx); stays null
     * until the second migration step runs.
     */
    ArrayList<TalkDatabaseHelper.User> users = null;

    @Override
    public void handleMessage(Message msg) {
        // UPGRADE runs the migration; GET_AD requests an advertisement for the sender, whose reply
        // shows or hides btnGotoAd in onSubmit.
        switch (msg.what) {
            case UPGRADE:
                upgrade();
                break;
            case GET_AD: {
                Client.ReqGetAd req = new Client.ReqGetAd();
                req.userid = sender;
                startSubmitParallelWithoutProgress(req);
            }
            break;
        }
    }

    void startTalkActivityIfNeeded(Intent intent) {
        // -2 marks an intent with no threadId extra. Every extra is forwarded to the talk screen,
        // then threadId is removed so a later call with the same intent does not open the screen
        // again.
        long threadId = intent.getLongExtra("threadId", -2);
        Log.d(TAG, "startTalkActivityIfNeeded() threadId:" + threadId);
        if (threadId != -2) {
            Intent i = new Intent(getActivity(), ThreadsTalkActivity.class);
            i.putExtras(intent);
            startActivity(i);
            intent.removeExtra("threadId");
        }
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        startTalkActivityIfNeeded(intent);
    }

    /**
     * Picks migration steps from the stored marker. For example, a marker of 0 runs the first two
     * steps, and only a marker of exactly 50943 satisfies the third step's range. The new marker
     * is written at the end, right after the requests are sent rather than when their replies
     * arrive.
     */
    public void upgrade() {
        lastUpgrade = AbSetting.getInt(getActivity(), RECENT_THREAD_UPGRADE);
        threadCnt = 0;
        // make join change
        if (lastUpgrade < 50930) {
            // Step one sets mode 2 on all talks for the sender, then sends one parallel join-user
            // request per thread; threadCnt starts at the thread count and each reply decrements
            // it.
            ArrayList<Long> ids = dbHelper.queryThreadIds();
            TalkDatabaseHelper.Talk update = new TalkDatabaseHelper.Talk();
            update.strId = sender;
            dbHelper.updateAllTalkWithMode(update, 2);
            threadCnt = ids.size();
            // Progress is shown only when at least one reply is awaited.
            if (ids.size() > 0) showProgress();
            for (Long i : ids) {
                Client.ReqGetThreadJoinUsers req = new Client.ReqGetThreadJoinUsers();
                req.sender = sender;
                req.threadId = i;
                startSubmitParallelWithoutProgress(req);
            }
        }
        if (lastUpgrade < 50934) {
            // Step two gives the sender's own user row type 4, the same type onSubmit assigns to
            // the sender when inserting a user.
            TalkDatabaseHelper.User update = new TalkDatabaseHelper.User();
            update.type = 4;
            dbHelper.updateUserByUserid(update, sender);
            dbHelper.updateAllTalkWithPathIsNull();
            users = dbHelper.queryUsersAsNoSiteid();

            // Shows progress only if step one did not already show it.
            if((threadCnt == 0) && users.size() > 0) {
                showProgress();
            }
            // Each user-info reply decrements threadCnt once, so the count grows by the number of
            // users.
            threadCnt += users.size();
            if (users.size() > 0) {
                // Only the first user's request is sent here; onSubmit sends the next one after
                // each reply, so the requests run one after another.
                Client.ReqGetUserInfo req = new Client.ReqGetUserInfo();
                req.idx = 0;
                req.sender = sender;
                req.userid = users.get(0).userid;
                startSubmitWithoutProgress(req);
            }
        }
        if ((lastUpgrade > 50942) && (lastUpgrade < 50944)) {
            listThreads = dbHelper.queryThreads(sender);
            // remove double exists
            LongSparseArray<Long> threadIds = new LongSparseArray<Long>();
            for (TalkDatabaseHelper.Thread t : listThreads) {
                if (threadIds.indexOfKey(t.id) < 0) {
                    threadIds.append(t.id, t.clientId);
                }
                // Deletes every other row with the same server id but a different clientId.
                // Example: rows (id 7, client 1) and (id 7, client 2) give the map entry 7→1, and
                // the row with client 2 is deleted.
                for (TalkDatabaseHelper.Thread k : listThreads) {
                    if ((k.id.longValue() == t.id.longValue())
                            && (k.clientId != threadIds.get(t.id))) {
                        dbHelper.deleteThreadByClientId(k.clientId);
                    }
                }
            }
            // move old talk to new thread
            listThreads.clear();
            for (int i = 0; i < threadIds.size(); i++) {
                long k = threadIds.keyAt(i);
                long v = threadIds.valueAt(i);
                Log.d("SmartPortla", "ThreadsFragment, upgrade(), k:" + k + ", v:" + v);
                // Repoints talks and join-user rows of server thread k to the kept client thread
                // v.
                dbHelper.updateTalkClientThreadIdByThreadId(v, k);
                dbHelper.updateTalkJoinUserClientThreadIdByThreadId(v, k);
            }
            updateView();
        }
        AbSetting.putInt(getActivity(), RECENT_THREAD_UPGRADE, Constant.vc);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Opens a thread requested by the launching intent before the list is built.
        startTalkActivityIfNeeded(getActivity().getIntent());
        View V = inflater.inflate(R.layout.fragment_threads, container, false);
        dbHelper = TalkDatabaseHelper.getInstance(getActivity());
        sender = AbSetting.getString(getActivity(), "userid");
        listThreads = dbHelper.queryThreads(sender);
        // Deletes threads whose names field splits into more than one part on '|'. The list is
        // then emptied, because updateView in onResume reloads it.
        for (TalkDatabaseHelper.Thread t : listThreads) {
            String[] userids = t.names.split("\\|");
            if (userids.length > 1) {
                dbHelper.deleteThreadById(t.id);
            }
        }
        listThreads.clear();
        btnGotoAd = (ImageView) V.findViewById(R.id.btn_goto_ad);
        btnGotoAd.setOnClickListener(this);
        threadAdapter = new ThreadListAdapter();
        threadList = (ListView) V.findViewById(R.id.thread_list);
        threadList.setAdapter(threadAdapter);
        threadList.setSelector(android.R.color.transparent);
        EditText edtSearch = (EditText) V.findViewById(R.id.input_search);
        edtSearch.setHint(R.string.search_threads);
        searchHelper = new SearchHelper(edtSearch, (ImageButton) V.findViewById(R.id.search_clear_btn));
        // Each change to the search text re-filters the adapter's rows.
        searchHelper.setOnAfterTextChangedListener(new SearchHelper.OnAfterTextChangedListener() {
            @Override
            public void onAfterTextChanged(Editable s) {
                threadAdapter.filter(s.toString());
            }
        });
        // The migration runs 500 ms after the view is created, through handleMessage.
        handler.sendEmptyMessageDelayed(UPGRADE, 500);

        return V;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added earlier so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.option_menu_talk_thread, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.make_chat) {
            Intent i = new Intent(getActivity(), ChatSelectUserActivity.class);
            // -1 as threadId asks the selection screen for a new chat; onActivityResult sends the
            // same -1 as the invite's thread id.
            i.putExtra("threadId", -1L);
            startActivityForResult(i, REQ_INVITE_USER);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tab title is set only when TalkActivity.talkTitle is empty.
        if(TalkActivity.talkTitle.isEmpty()) Utils.setActionBarTitle(getActivity(), R.string.ab_tab_thread_title, -1, 0);
        updateView();
        // The ad is requested again on every resume, after a 500 ms delay.
        handler.sendEmptyMessageDelayed(GET_AD, 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending handler messages are removed so neither upgrade nor the ad request runs after
        // destruction; image tasks and parallel submits are stopped too.
        handler.removeMessages(GET_AD);
        handler.removeMessages(UPGRADE);
        Utils.clearImageLoaderTask(taskMap);
        stopSubmitParallel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        // Make sure the request was successful
        if (requestCode == REQ_INVITE_USER && resultCode == Activity.RESULT_OK) {
            // Selected user ids are joined with commas, e.g. users a and b give "a,b".
            ArrayList<TalkDatabaseHelper.User> users = (ArrayList<TalkDatabaseHelper.User>) data.getSerializableExtra("users");
            Client.ReqInviteToGroupTalk req = new Client.ReqInviteToGroupTalk();
            req.sender = sender;
            req.threadId = -1L;
            StringBuilder sb = new StringBuilder();
            for (TalkDatabaseHelper.User u : users) {
                if (sb.length() > 0) sb.append(",");
                sb.append(u.userid);
            }
            req.userids = sb.toString();

            startSubmit(req);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.list_item: // open talk activity
                // The row's tag is the Thread set in getView. Its unread count is reset to 0 in
                // the database before the talk screen opens.
                TalkDatabaseHelper.Thread t1 = (TalkDatabaseHelper.Thread) v.getTag();
                TalkDatabaseHelper.Talk talk = new TalkDatabaseHelper.Talk();
                talk.nonReadCnt = 0;
                dbHelper.updateInboxTalkWithThreadId(talk, t1.clientId, 1);
                Intent i = new Intent(getActivity(), ThreadsTalkActivity.class);
                i.putExtra("clientThreadId", t1.clientId);
                i.putExtra("threadId", t1.id);
                startActivity(i);
                break;
        }
    }

    void exitChat(TalkDatabaseHelper.Thread t) {
        // After confirmation, a thread with id -1 or one that is not a group is deleted locally
        // and the list reloads. A group thread instead asks the server, and the local deletion
        // happens in onSubmit's ReqExitGroupTalk branch.
        Utils.confirm(getActivity(), R.string.confirm_chat_exit_title, R.string.confirm_chat_exit_msg, R.string.chat_exit, new Runnable() {
            @Override
            public void run() {
                if ((t.id == -1) || (t.isGroup == 0)) {
                    // delete thread
                    ThreadsTalkActivity.deleteThreadByClientThreadId(getActivity(), dbHelper, t.clientId);
                    updateView();
                } else {
                    Client.ReqExitGroupTalk req = new Client.ReqExitGroupTalk();
                    req.sender = sender;
                    req.userid = sender;
                    req.threadId = t.id;
                    startSubmit(req);
                }

            }
        }).show();
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.list_item:
                final TalkDatabaseHelper.Thread t = (TalkDatabaseHelper.Thread) v.getTag();
                ArrayList<String> items = new ArrayList<String>();
                // The first item offers the opposite of the current notify state. The read-behind
                // item appears only with unread messages, so the list has two or three entries.
                items.add(String.format(getString(R.string.chat_notify_set), getString(t.notify == 1 ? R.string.off_text : R.string.on_text)));
                if (t.nonReadCnt > 0) items.add(getString(R.string.chat_behind_view));
                items.add(getString(R.string.chat_exit));

                // Runnables match items by position. When the read-behind item is absent, the
                // second entry is exit, so the second runnable checks nonReadCnt and otherwise
                // calls exitChat. The third runnable is reachable only when three items are shown.
                Utils.showPopupListWithAction(getActivity(), R.string.select_work, -1, items, new Runnable[]{new Runnable() {
                    @Override
                    public void run() {
                        Client.ReqSetNotify req = new Client.ReqSetNotify();
                        req.sender = sender;
                        req.threadId = t.id;
                        // Flips the setting: notify 1 sends 0, any other value sends 1.
                        req.set = (t.notify == 1) ? 0 : 1;
                        startSubmitWithoutProgress(req);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (t.nonReadCnt > 0 ) {
                            Intent i = new Intent(getActivity(), ThreadsTalkActivity.class);
                            i.putExtra("clientThreadId", t.clientId);
                            i.putExtra("threadId", t.id);
                            i.putExtra("behind", true);
                            startActivity(i);

                        } else exitChat(t);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        exitChat(t);
                    }
                }}).show();
                // Returning true consumes the long press, so the row's click does not also fire.
                return true;
        }
        return false;
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        Log.d(TAG, "onSubmit() " + res.getClass().getSimpleName());
        // Apart from a failed user-info request, which falls through so the chain can continue,
        // every failed request returns after logging.
        if (res.err != 0) {
            Log.e(TAG, "submit error:" + res.err);
            // A failed upgrade request still counts down; a failed user-info request goes on to the
            // next one below.
            if ((req instanceof Client.ReqGetThreadJoinUsers) && (--threadCnt == 0)) {
                hideProgress();
                updateView();
            }
            if (!(req instanceof Client.ReqGetUserInfo)) return;
        }

        if (req instanceof Client.ReqGetThreadJoinUsers) {
            Client.ReqGetThreadJoinUsers request = (Client.ReqGetThreadJoinUsers) req;
            Client.ResGetThreadJoinUsers response = (Client.ResGetThreadJoinUsers) res;
            Log.d(TAG, "\tprocessing ReqGetThreadJoinUsers, threadId:" + request.threadId);

            // A non-empty member list updates the thread inside a transaction. An empty or null
            // list deletes the thread locally, and the static image and video folder paths are set
            // to this thread's folders before deleteThread is called.
            if ((response.users != null) && (response.users.size() > 0)) {
                dbHelper.beginTransaction();
                // update isGroup in thread
                dbHelper.updateThreadGroup(response.isGroup, request.threadId);

                // insert non exist users
                StringBuilder userids = new StringBuilder();
                for (TalkDatabaseHelper.User u : response.users) {
                    TalkDatabaseHelper.User exist = dbHelper.queryUserByUserid(u.userid);
                    if (exist == null) {
                        // A user not yet stored is inserted as type 4 if it is the sender,
                        // otherwise as type 2.
                        if (u.userid.equals(sender)) {
                            u.type = 4;
                        } else {
                            u.type = 2;
                        }
                        dbHelper.insertUser(u);
                        Log.e(TAG, "\t  insertUser, userid:" + u.userid);
                    }
                    // join threadId|userid
                    boolean tj = dbHelper.updateTalkJoinUserWithType(u.chatType, u.userid, request.threadId);
                    Log.d(TAG, "ThreadFragment, update TalkJoinUser :" + tj);
                    if (!tj) {
                        Log.d(TAG, "ThreadFragment, insert TalkJoinUser :"
                                + dbHelper.insertTalkJoinUser(u.userid, u.chatType, request.threadId));
                    }
                    if (userids.length() > 0) userids.append(",");
                    // quoted list of user ids, single quotes escaped
                    userids.append("'" + u.userid.replace("'", "''") + "'");
                }
                dbHelper.setTransactionSuccessful();
                dbHelper.endTransaction();
                // After commit, join rows of this thread whose user is not in the reply are
                // removed; the list is never empty here.
                dbHelper.deleteTalkJoinUserByUseridNotIncluded(request.threadId, userids.toString());
                if(AbSetting.getInt(getActivity(), RECENT_THREAD_UPGRADE) < 50933) {
                    dbHelper.deleteUserTypeTalkByUseridNotIncluded(userids.toString());
                }
            } else {
                ThreadsTalkActivity.imgThreadFolder = Constant.TALK_IMG_PATH + File.separator + request.threadId;
                ThreadsTalkActivity.movThreadFolder = Constant.TALK_MOV_PATH + File.separator + request.threadId;
                ThreadsTalkActivity.deleteThread(getActivity(), dbHelper, request.threadId);
            }
            // Each join-user reply counts down once; the last one hides progress and reloads the
            // list.
            threadCnt--;
            if (threadCnt == 0) {
                hideProgress();
                updateView();
            }
        } else if (req instanceof Client.ReqGetUserPhoto) {
            Client.ReqGetUserPhoto request = (Client.ReqGetUserPhoto) req;
            Client.ResGetUserPhoto response = (Client.ResGetUserPhoto) res;

            // Rows are recycled, so the bitmap is applied only if the ImageView is still tagged
            // with the requested user id.
            if((request.obj == null) || !(request.obj instanceof ImageView)) return;
            ImageView photo = (ImageView) request.obj;
            String tag = (String) photo.getTag();
            if((tag == null) || !tag.equals(request.userid)) return;  // skip download

            String imgPath = TalkActivity.getProfilePhotoPath(getActivity(), request.userid);
            // The bitmap is shown and its path saved only after it is written to the local profile
            // file at quality 100.
            if ((response.bm != null)
                    && Utils.writeBmToFile(response.bm, imgPath, 100)) {
                photo.setImageBitmap(response.bm);
                // save path
                dbHelper.updateUserProfilePhotoByUserid(response.profilePhoto, request.userid);
            }

        } else if (req instanceof Client.ReqGetAd) {
            // A bitmap shows the ad button and stores its target URL in Link.SOVC_AD_URL; no
            // bitmap hides the button.
            Client.ResGetAd response = (Client.ResGetAd) res;
            if(response.bm != null) {
                btnGotoAd.setVisibility(View.VISIBLE);
                btnGotoAd.setImageBitmap(response.bm);
                Link.SOVC_AD_URL = response.url;
            } else {
                btnGotoAd.setVisibility(View.GONE);
            }
        } else if (req instanceof Client.ReqGetUserInfo) {
            Client.ReqGetUserInfo request = (Client.ReqGetUserInfo) req;
            Client.ResGetUserInfo response = (Client.ResGetUserInfo) res;
            // User fields are updated only on success, but a failure still advances the chain
            // below.
            if (response.err == 0) {
                TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
                user.siteid = response.user.siteid;
                user.phone = response.user.phone;
                user.profilePhoto = response.user.profilePhoto;
                dbHelper.updateUserByUserid(user, request.userid);
            }
            // next
            threadCnt--;
            // Requests the next user by index. With 3 users the chain runs idx 0, 1, 2; then 3 is
            // not below 3, so it moves on.
            if(request.idx + 1 < users.size()) {
                Client.ReqGetUserInfo reqNext = new Client.ReqGetUserInfo();
                reqNext.idx = request.idx + 1;
                reqNext.sender = sender;
                reqNext.userid = users.get(reqNext.idx).userid;
                startSubmitWithoutProgress(reqNext);
            } else {  // go next
                // With a stored marker above 50930, each thread's join data is checked. Fewer than
                // two '|'-separated ids always triggers a join-user request. Two or more ids
                // trigger one when the comma-separated names are missing, empty or differ in
                // count, e.g. "a|b|c" against "A,B" is 3 versus 2.
                if (lastUpgrade > 50930) {  // add join user
                    ArrayList<Long> ids = dbHelper.queryThreadIds();
                    if ((threadCnt == 0) && ids.size() > 0) {
                        showProgress();
                    }
                    for (Long i : ids) {
                        String jsJoinedUserids = dbHelper.queryJoinedUserid(i);// id | id ...
                        if ((jsJoinedUserids != null) && (jsJoinedUserids.split("\\|").length >= 2)) {
                            String csJoinedNames = dbHelper.queryJoinedName(i, sender); // joined name,..
                            if((csJoinedNames == null)
                                    || csJoinedNames.isEmpty()
                                    || (csJoinedNames.split(",").length != jsJoinedUserids.split("\\|").length) // loose list
                                    ) {
                                Client.ReqGetThreadJoinUsers paReq = new Client.ReqGetThreadJoinUsers();
                                paReq.sender = sender;
                                paReq.threadId = i;
                                startSubmitParallelWithoutProgress(paReq);
                                // Each new join-user request adds one to threadCnt, which its
                                // reply removes.
                                threadCnt ++;
                            }
                        } else {
                            Client.ReqGetThreadJoinUsers paReq = new Client.ReqGetThreadJoinUsers();
                            paReq.sender = sender;
                            paReq.threadId = i;
                            startSubmitParallelWithoutProgress(paReq);
                            threadCnt ++;
                        }
                    }
                } else {
                    // No join-user pass follows, so the migration ends here.
                    hideProgress();
                    updateView();
                }
            }
        } else if (req instanceof Client.ReqSetNotify) {
            Client.ReqSetNotify request = (Client.ReqSetNotify) req;
            // Stores the value that was sent and updates the matching visible row in place instead
            // of reloading.
            TalkDatabaseHelper.Thread t = new TalkDatabaseHelper.Thread();
            t.notify = request.set;
            dbHelper.updateThread(t, request.threadId);
            for (TalkDatabaseHelper.Thread th : listThreads) {
                if(th.id.longValue() == request.threadId) {
                    th.notify = request.set;
                    threadAdapter.notifyDataSetChanged();
                    break;
                }
            }
        } else if (req instanceof Client.ReqExitGroupTalk) {
            Client.ReqExitGroupTalk request = (Client.ReqExitGroupTalk) req;
            // The group thread is removed locally only after the server accepts the exit.
            ThreadsTalkActivity.deleteThread(getActivity(), dbHelper, request.threadId);
            updateView();
        }
    }

    @Override
    void updateView() {
        if(allThreads != null && allThreads.size() > 0) allThreads.clear();
        if(listThreads != null && listThreads.size() > 0) listThreads.clear();
        allThreads = listThreads = dbHelper.queryThreads(sender);
        threadAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one row per entry of listThreads; getItemId returns 0 for every row.
     */
    class ThreadListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (listThreads == null) ? 0 : listThreads.size();
        }

        @Override
        public TalkDatabaseHelper.Thread getItem(int position) {
            return listThreads.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Click and long-click listeners are the fragment itself, so they are attached only
            // when a row is inflated; the tag is reset on every bind.
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.thread_list_item, parent, false);
                v.setOnClickListener(ThreadsFragment.this);
                v.setOnLongClickListener(ThreadsFragment.this);
            }
            final TalkDatabaseHelper.Thread t = getItem(position);
            v.setTag(t);

            final ImageView photo = (ImageView) v.findViewById(R.id.photo);
            TextView txt = (TextView) v.findViewById(R.id.name);
            TextView msgTxt = (TextView) v.findViewById(R.id.msg);
            TextView unread = (TextView) v.findViewById(R.id.unread);
            TextView date = (TextView) v.findViewById(R.id.date);
            TextView joinCntTxt = (TextView) v.findViewById(R.id.join_cnt);

            // profile
            boolean isSet = false;
            // Walks users other than the sender until one has a cached photo file. Each user tags
            // the ImageView with its id for the check in onSubmit. Without a cached file, the
            // "soco" user gets the launcher icon and others get a placeholder picked by id modulo
            // the array length; for example, id 7 with five images gives index 2. A photo request
            // is then sent.
            for(int i=0; i< t.users.size() && !isSet; i++) {
                TalkDatabaseHelper.User u = t.users.get(i);
                if(u.userid.equals(sender)) continue;
                photo.setTag(u.userid);
                Client.ReqGetUserPhoto req = new Client.ReqGetUserPhoto();
                req.userid = u.userid;
                req.obj = photo;
                req.path = (u.profilePhoto == null) ? "" : u.profilePhoto;
                String profilePhoto = TalkActivity.getProfilePhotoPath(getActivity(), u.userid);
                if ((!req.path.isEmpty()) && Utils.existFile(profilePhoto) && !isSet) {
                    Utils.addImageLoaderTaskAndExec(taskMap, profilePhoto, new ImageLoaderTask(profilePhoto, photo));
                    isSet = true;
                }else if(u.userid.equals("soco")) {
                    photo.setImageResource(R.mipmap.ic_launcher);
                }else {
                    req.path = "";
                    photo.setImageResource(Constant.noProfileImgs[(int)(u.id % Constant.noProfileImgs.length)]);
                }
                if(!isSet) startSubmitParallelWithoutProgress(req);
            }
            joinCntTxt.setVisibility(View.GONE);
            // The member count is shown only for group threads (isGroup 1).
            if (t.isGroup == 1) {
                joinCntTxt.setVisibility(View.VISIBLE);
                joinCntTxt.setText(""+t.users.size());
            }
            txt.setText(t.names);
            msgTxt.setText(t.last);

            // The stored date is milliseconds, passed to Utils.formatDayOrTime.
            date.setText(Utils.formatDayOrTime(getActivity(), new Date(t.date)));
            if (t.nonReadCnt > 0) {
                unread.setVisibility(View.VISIBLE);
                unread.setText(t.nonReadCnt + "");
            } else {
                unread.setVisibility(View.GONE);
            }
            return v;
        }

        void filter(String text){
            // An empty query restores every thread. Otherwise a thread is kept if any user's
            // display name (customNick when non-empty, else name) contains the text,
            // case-sensitively: "Kim" matches "Kim Lee" but not "kim".
            if (text == null || text.isEmpty()) {
                listThreads = allThreads;
            } else {
                ArrayList<TalkDatabaseHelper.Thread> filtered = new ArrayList<TalkDatabaseHelper.Thread>();
                for (TalkDatabaseHelper.Thread t : allThreads) {
                    for (TalkDatabaseHelper.User u : t.users) {
                        String name = (u.customNick != null) && !u.customNick.isEmpty() ? u.customNick : u.name;
                        if (name.indexOf(text) >= 0) {
                            filtered.add(t);
                            break;
                        }
                    }
                }
                listThreads = filtered;
            }
            notifyDataSetChanged();
        }
    }
}
