package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.os.Bundle;

import so1.sp.smartportal13.R;

/**
 * The emoticon screen of the emoticon panel's add item.
 */
public class EmoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emo);
    }
}
