/*
 * Shows the user from the "user" extra, with the custom nickname when set. The photo is the stored
 * profile file or a placeholder chosen by user id. Unless "hideChat" is true, the button opens
 * ThreadsTalkActivity for a new one-to-one chat with that user.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

/**
 * A user's name and photo ("user"); unless "hideChat", a button that starts a one-to-one chat.
 */
public class DetailUserActivity extends Activity implements View.OnClickListener {

    User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = (User) getIntent().getSerializableExtra("user");
        // With no user extra there is nothing to show, so the screen closes before any layout is
        // set.
        if (user == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_detail_user);

        ((TextView) findViewById(R.id.detail_name)).setText(
                (user.customNick != null && !user.customNick.isEmpty()) ? user.customNick : user.name);
        ImageView photo = (ImageView) findViewById(R.id.detail_photo);
        String path = TalkActivity.getProfilePhotoPath(this, user.userid);
        // The file is read only if it exists. A missing or unreadable file falls back to the
        // placeholder.
        Bitmap bm = Utils.existFile(path) ? Utils.readBmFromFile(path) : null;
        if (bm != null)
            photo.setImageBitmap(bm);
        else
            photo.setImageResource(Constant.noProfileImgs[(int) (user.id % Constant.noProfileImgs.length)]);

        View btnChat = findViewById(R.id.btn_detail_chat);
        if (getIntent().getBooleanExtra("hideChat", false)) {
            btnChat.setVisibility(View.GONE);
        } else {
            btnChat.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // 1:1 채팅: 상대와 나 (ThreadsTalkActivity 가 두 사람일 때 receiver ID 를 요청한다)
        ArrayList<User> users = new ArrayList<User>();
        users.add(user);
        User me = TalkDatabaseHelper.getInstance(this).queryUserByUserid(AbSetting.getString(this, "userid"));
        // The signed-in user is added only when stored and different from the shown user. A chat
        // with oneself therefore carries just one user.
        if (me != null && !me.userid.equals(user.userid)) users.add(me);
        Intent i = new Intent(this, ThreadsTalkActivity.class);
        i.putExtra("users", users);
        // -1 marks that there is no existing thread. It is passed as a long so the receiving
        // getLongExtra reads it instead of returning its default.
        i.putExtra("threadId", -1L);
        startActivity(i);
    }
}
