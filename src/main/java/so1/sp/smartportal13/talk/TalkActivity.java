/*
 * Hosts the chat list fragment and gives the file path for a user's profile photo. onCreate adds
 * the fragment under THREADS_TAG on a fresh start only. onNewIntent finds the fragment by that tag
 * and passes it the new intent.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import java.io.File;

/**
 * Hosts the chat list (ThreadsFragment); notifications open it with a threadId.
 */
public class TalkActivity extends Activity {

    public static String talkTitle = "";

    static final String THREADS_TAG = "threads";

    /** 프로필 사진 파일: files/profile/<userid>.png */
    public static String getProfilePhotoPath(Context context, String userid) {
        File folder = new File(context.getFilesDir(), "profile");
        // The folder is created if it is missing, and the path is returned whether or not the
        // photo exists.
        folder.mkdirs();
        return new File(folder, userid + ".png").getAbsolutePath();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore the framework puts the fragment back itself, so adding it again would
        // stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ThreadsFragment(), THREADS_TAG).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, later getIntent calls would still return the intent that first started the
        // activity.
        setIntent(intent);
        ThreadsFragment f = (ThreadsFragment) getFragmentManager().findFragmentByTag(THREADS_TAG);
        if (f != null) f.onNewIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // the fragment adds its own items
        super.onCreateOptionsMenu(menu);
        return true;
    }
}
