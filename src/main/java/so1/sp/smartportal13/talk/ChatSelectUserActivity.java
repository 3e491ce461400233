/*
 * Builds a multiple-choice list of users gathered from the signed-in user's stored threads. It
 * leaves out that user and, when "threadId" is given, the thread's current members. users and the
 * shown names are filled in the same order, so list position i is users.get(i). Pressing OK
 * returns the checked users as a list.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

/**
 * Picks users among those stored (members of the stored threads, not the signed-in user nor the
 * members of "threadId"); answers RESULT_OK with "users".
 */
public class ChatSelectUserActivity extends Activity implements View.OnClickListener {

    ArrayList<User> users = new ArrayList<User>();
    ListView userList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_pick);

        long threadId = getIntent().getLongExtra("threadId", -1);
        TalkDatabaseHelper dbHelper = TalkDatabaseHelper.getInstance(this);
        String sender = AbSetting.getString(this, "userid");

        // skip also serves as the seen set: add returns false for a user already excluded or
        // already listed. This way each userid appears once, even when it is in many threads.
        HashSet<String> skip = new HashSet<String>();
        skip.add(sender);
        if (threadId != -1) {
            for (User u : dbHelper.queryUsersByThreadId(threadId, -1)) skip.add(u.userid);
        }
        ArrayList<String> names = new ArrayList<String>();
        for (TalkDatabaseHelper.Thread t : dbHelper.queryThreads(sender)) {
            if (t.users == null) continue;
            for (User u : t.users) {
                if (u == null || !skip.add(u.userid)) continue;
                users.add(u);
                // A custom nickname is shown when set and not empty; otherwise the user's name is
                // shown.
                names.add((u.customNick != null && !u.customNick.isEmpty()) ? u.customNick : u.name);
            }
        }

        ((TextView) findViewById(R.id.pick_title)).setText(R.string.select_users_title);
        userList = (ListView) findViewById(R.id.pick_list);
        userList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        userList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        Button btnOk = (Button) findViewById(R.id.btn_pick_ok);
        btnOk.setText(R.string.pick_ok);
        btnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ArrayList<User> selected = new ArrayList<User>();
        SparseBooleanArray checked = userList.getCheckedItemPositions();
        // Only positions below users.size() are read, and a position never checked reads as false.
        for (int i = 0; i < users.size(); i++) {
            if (checked.get(i)) selected.add(users.get(i));
        }
        // With nothing checked, the screen stays open and no result is set.
        if (selected.isEmpty()) return;
        Intent data = new Intent();
        data.putExtra("users", selected);
        setResult(RESULT_OK, data);
        finish();
    }
}
