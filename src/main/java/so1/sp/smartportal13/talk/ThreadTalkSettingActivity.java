/*
 * Shows the chat-room settings screen, and when the exit button is tapped it finishes with result
 * code 2, which whoever started it for a result receives.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import so1.sp.smartportal13.R;

/**
 * Settings of a chat room ("threadId"): exiting the chat answers 2.
 */
public class ThreadTalkSettingActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread_talk_setting);
        // Only the exit button gets this listener, and onClick ignores any other view id.
        findViewById(R.id.btn_exit_chat).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_exit_chat) {
            setResult(2);
            finish();
        }
    }
}
