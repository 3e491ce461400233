// Small stand-in written for this project for the maker's com.indra17.lib library, which is served nowhere.
package com.indra17.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads an image file into an ImageView off the main thread.
 */
public class ImageLoaderTask extends AsyncTask<Void, Void, Bitmap> {
    String path;
    ImageView imageView;

    public ImageLoaderTask(String path, ImageView imageView) {
        this.path = path;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return BitmapFactory.decodeFile(path);
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
        if (bm != null) imageView.setImageBitmap(bm);
    }
}
