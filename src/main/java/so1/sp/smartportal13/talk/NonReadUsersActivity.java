/*
 * Asks the server for the members of a thread who have not read one talk, and lists their display
 * names. onCreate reuses the pick layout, hides its OK button and binds the list to names. It then
 * sends the request, built from the stored userid and the intent's threadId and talkId (-1 when an
 * extra is absent). onSubmit fills names once a reply comes back without an error.
 */
package so1.sp.smartportal13.talk;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.BaseActivity;
import so1.sp.smartportal13.Client.ReqGetNonReadUsers;
import so1.sp.smartportal13.Client.Req;
import so1.sp.smartportal13.Client.Res;
import so1.sp.smartportal13.Client.ResGetNonReadUsers;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

/**
 * The members of the thread ("threadId") who have not read the talk ("talkId", its server id), as
 * the portal has them; only the portal knows who has read a talk.
 */
public class NonReadUsersActivity extends BaseActivity {

    /**
     * onSubmit appends to this same list, which the adapter shows, so it must stay the instance
     * passed to the adapter.
     */
    ArrayList<String> names = new ArrayList<String>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_pick);

        ((TextView) findViewById(R.id.pick_title)).setText(R.string.non_read_users_title);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        ((ListView) findViewById(R.id.pick_list)).setAdapter(adapter);
        findViewById(R.id.btn_pick_ok).setVisibility(View.GONE);

        ReqGetNonReadUsers req = new ReqGetNonReadUsers();
        req.sender = AbSetting.getString(this, "userid");
        req.threadId = getIntent().getLongExtra("threadId", -1);
        req.talkId = getIntent().getLongExtra("talkId", -1);
        startSubmit(req);
    }

    @Override
    public void onSubmit(Req ireq, Res ires) {
        super.onSubmit(ireq, ires);
        // On a nonzero err nothing is added, and the list stays empty.
        if (ires.err != 0) return;
        TalkDatabaseHelper dbHelper = TalkDatabaseHelper.getInstance(this);
        for (User u : ((ResGetNonReadUsers) ires).users) {
            // the nickname set on this device comes first
            User local = dbHelper.queryUserByUserid(u.userid);
            if (local != null) u = local;
            // A null or empty customNick falls back to name, so a user with customNick '' shows
            // under name.
            names.add((u.customNick != null && !u.customNick.isEmpty()) ? u.customNick : u.name);
        }
        // names changed behind the adapter, so without this call the list would not redraw.
        adapter.notifyDataSetChanged();
    }
}
