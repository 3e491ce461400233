/*
 * Shows one stored picture, read from the thread's image folder by file name.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

/**
 * Shows the picture "fileName" of the thread's image folder ("threadId", or tmp/"clientThreadId"
 * while the thread has no server id).
 */
public class ImageSliderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slider);

        long threadId = getIntent().getLongExtra("threadId", -1);
        long clientThreadId = getIntent().getLongExtra("clientThreadId", -1);
        // For example, threadId 42 gives folder "42", while threadId -1 with clientThreadId 7
        // gives "tmp/7".
        String folderName = (threadId == -1) ? "tmp" + File.separator + clientThreadId : threadId + "";
        String path = ThreadsTalkActivity.getImgThreadFolder(this, folderName)
                + File.separator + getIntent().getStringExtra("fileName");

        Bitmap bm = Utils.readBmFromFile(path);
        // If the file cannot be read, the image view keeps its layout default.
        if (bm != null) ((ImageView) findViewById(R.id.slider_image)).setImageBitmap(bm);
    }
}
