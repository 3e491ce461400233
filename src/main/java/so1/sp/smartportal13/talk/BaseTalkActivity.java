/*
 * Gives chat room screens a receiver that listens for three talk broadcasts only between onResume
 * and onPause. Each broadcast calls one of three empty hooks, which subclasses override to redraw.
 * A broadcast counts only when its "threadId" extra equals the room's threadId field, which
 * subclasses set. The handler sends the chat-list broadcast when it gets message 3000.
 */
package so1.sp.smartportal13.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import so1.sp.smartportal13.BaseActivity;

/**
 * Base of a chat room: while resumed, ClientManager's broadcasts for this thread redraw it.
 */
public class BaseTalkActivity extends BaseActivity {

    public final static String ACTION_NEW_TALK_SAVED = "so1.sp.smartportal13.action.NEW_TALK_SAVED";
    public final static String ACTION_TALK_READ = "so1.sp.smartportal13.action.TALK_READ";
    public final static String ACTION_CHANGE_TALK_JOIN_USER = "so1.sp.smartportal13.action.CHANGE_TALK_JOIN_USER";
    public final static String ACTION_NEW_TALK = "so1.sp.smartportal13.action.ACTION_NEW_TALK";

    /**
     * This stays -1 until a subclass sets it. The receiver reads a missing "threadId" extra as -2,
     * so such a broadcast never matches a room whose id is unset.
     */
    long threadId = -1;
    TalkDatabaseHelper dbHelper;

    // 3000: tell the open chat list that unread counts changed
    Handler talkHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3000) sendBroadcast(new Intent(ACTION_NEW_TALK));
        }
    };

    /**
     * Set on register and cleared on unregister. This keeps onPause from unregistering a receiver
     * that is not registered, which would throw.
     */
    boolean isTalkReceiverRegisted = false;
    BroadcastReceiver talkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast for any other thread is ignored, so several rooms can share these
            // actions.
            if (intent.getLongExtra("threadId", -2) != threadId) return;
            String action = intent.getAction();
            if (ACTION_NEW_TALK_SAVED.equals(action)) {
                updateViewWithSendReadTalk();
            } else if (ACTION_TALK_READ.equals(action)) {
                updateView();
            } else if (ACTION_CHANGE_TALK_JOIN_USER.equals(action)) {
                updateTalkJoinUser();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEW_TALK_SAVED);
        filter.addAction(ACTION_TALK_READ);
        filter.addAction(ACTION_CHANGE_TALK_JOIN_USER);
        registerReceiver(talkReceiver, filter);
        isTalkReceiverRegisted = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isTalkReceiverRegisted) {
            unregisterReceiver(talkReceiver);
            isTalkReceiverRegisted = false;
        }
    }

    /**
     * The three hooks do nothing here. A subclass overrides the ones it needs, and each runs on
     * its matching action.
     */
    void updateView() {
    }

    void updateViewWithSendReadTalk() {
    }

    void updateTalkJoinUser() {
    }
}
