package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

/**
 * The members of the thread ("threadId") who may not have read the talk ("talkId") of its writer
 * ("userid"): everyone but the writer and the signed-in user.
 */
public class NonReadUsersActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_pick);

        String writer = getIntent().getStringExtra("userid");
        long threadId = getIntent().getLongExtra("threadId", -1);
        String sender = AbSetting.getString(this, "userid");

        ArrayList<String> names = new ArrayList<String>();
        for (User u : TalkDatabaseHelper.getInstance(this).queryUsersByThreadId(threadId, -1)) {
            if (u.userid.equals(writer) || u.userid.equals(sender)) continue;
            names.add((u.customNick != null && !u.customNick.isEmpty()) ? u.customNick : u.name);
        }

        ((TextView) findViewById(R.id.pick_title)).setText(R.string.non_read_users_title);
        ((ListView) findViewById(R.id.pick_list)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        findViewById(R.id.btn_pick_ok).setVisibility(View.GONE);
    }
}
