/*
 * Gathers .jpg and .png files from the public Pictures and DCIM folders, including their
 * subfolders, into a multiple-choice list. The send button returns the checked files with result
 * code 1 under "files". files and the list rows share one index order, which is how onClick maps
 * checked positions back to File objects.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import so1.sp.smartportal13.R;

/**
 * Picks pictures (*.jpg, *.png) of the device's Pictures and DCIM folders; answers 1 with
 * "files".
 */
public class TalkAlbumActivity extends Activity implements View.OnClickListener {

    /**
     * Row i of the list is files.get(i). The list is filled once in onCreate, before the adapter
     * is built.
     */
    ArrayList<File> files = new ArrayList<File>();
    ListView fileList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_pick);

        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        ArrayList<String> names = new ArrayList<String>();
        for (File f : files) names.add(f.getName());

        ((TextView) findViewById(R.id.pick_title)).setText(R.string.album_title);
        fileList = (ListView) findViewById(R.id.pick_list);
        fileList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        fileList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        Button btnOk = (Button) findViewById(R.id.btn_pick_ok);
        btnOk.setText(R.string.send);
        btnOk.setOnClickListener(this);
    }

    /**
     * The extension test ignores case, so "IMG.JPG" is kept. listFiles gives null for a missing or
     * unreadable folder, and that folder is skipped.
     */
    void collect(File folder) {
        File[] list = folder.listFiles();
        if (list == null) return;
        for (File f : list) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) collect(f);
            else if (name.endsWith(".jpg") || name.endsWith(".png")) files.add(f);
        }
    }

    @Override
    public void onClick(View v) {
        ArrayList<File> selected = new ArrayList<File>();
        SparseBooleanArray checked = fileList.getCheckedItemPositions();
        // Positions that were never checked read as false, so only checked rows are kept.
        for (int i = 0; i < files.size(); i++) {
            if (checked.get(i)) selected.add(files.get(i));
        }
        // With nothing checked the screen stays open and sets no result.
        if (selected.isEmpty()) return;
        Intent data = new Intent();
        // An ArrayList of File is Serializable, so the list goes into the intent as a serializable
        // extra.
        data.putExtra("files", selected);
        setResult(1, data);
        finish();
    }
}
