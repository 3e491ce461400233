/*
 * Static helpers grouped by use: file and folder work, writing bitmaps and bytes, coloured text
 * and dates, and dialogs that are built but left for the caller to show. Others start other apps
 * and the camera, copy to the clipboard, share, cancel the talk notification and manage
 * image-loader tasks. The methods keep no state of their own; the image-loader helpers work on a
 * map the caller owns.
 */
package so1.sp.smartportal13;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.indra17.lib.ImageLoaderTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import so1.sp.smartportal13.talk.ThreadsTalkActivity;

public class Utils {
    static final String TAG = "SmartPortal";

    public static void Logging(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    /* 파일 */

    // rel is relative to the files directory.
    public static void createFolderInFiles(Context context, String rel) {
        // mkdirs creates missing parents too; its result is ignored, so an existing folder is not
        // an error.
        new File(context.getFilesDir(), rel).mkdirs();
    }

    public static void createFolderInExternal(Context context, String abs) {
        new File(abs).mkdirs();
    }

    public static boolean existFile(String path) {
        return new File(path).exists();
    }

    public static void deleteRecursive(File f) {
        // listFiles is null for a plain file, so a file is deleted directly and a folder only
        // after its contents, since a non-empty folder can't be deleted.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteRecursive(c);
        }
        f.delete();
    }

    // Moves what src holds into the folder dst, keeping the names.
    public static void moveRecursive(File src, String dst) {
        File[] children = src.listFiles();
        // Nothing happens when src is not a readable folder.
        if (children == null) return;
        new File(dst).mkdirs();
        for (File c : children) {
            // Subfolders are recreated under dst and filled in turn; the emptied source folders
            // stay where they are.
            if (c.isDirectory()) moveRecursive(c, dst + File.separator + c.getName());
            else c.renameTo(new File(dst, c.getName()));
        }
    }

    public static Bitmap readBmFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    // PNG for a .png path, JPEG otherwise. Returns whether the file was written.
    public static boolean writeBmToFile(Bitmap bm, String path, int quality) {
        File f = new File(path);
        // Creates the parent folders first; the path must have a parent, or getParentFile returns
        // null.
        f.getParentFile().mkdirs();
        // Case-insensitive: "a.PNG" is written as PNG, "a.webp" as JPEG.
        Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(f)) {
            // quality matters for JPEG only; PNG is lossless and ignores it.
            return bm.compress(format, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "writeBmToFile " + e);
            return false;
        }
    }

    public static void writeByteArryToFile(byte[] data, String path) {
        File f = new File(path);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        } catch (IOException e) {
            // Errors are logged and swallowed.
            Log.e(TAG, "writeByteArryToFile " + e);
        }
    }

    static void copy(File src, File dst) {
        dst.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            // Errors are logged, not thrown, so copyWithCompleteAction goes on to run its action.
            Log.e(TAG, "copy " + src + " -> " + dst + " " + e);
        }
    }

    // Copies, then runs done (also when the copy failed) before returning: the chat room looks at
    // the send queue done fills right after the call.
    static void copyWithCompleteAction(final File src, final File dst, final Runnable done) {
        copy(src, dst);
        done.run();
    }

    public static void copyBitmapFileWithCompleteAction(File src, File dst, Runnable done) {
        copyWithCompleteAction(src, dst, done);
    }

    public static void copyFileWithCompleteAction(File src, File dst, Runnable done) {
        copyWithCompleteAction(src, dst, done);
    }

    // Copies the movie into the movie folder of the open chat on external storage.
    public static void copyMovieFileWithCompleteAction(File f, Runnable done) {
        // Read at call time, so the destination follows whichever chat folder that static field
        // names at that moment.
        File dir = new File(Environment.getExternalStorageDirectory(), ThreadsTalkActivity.movThreadFolder);
        copyWithCompleteAction(f, new File(dir, f.getName()), done);
    }

    // From the file extension; never null.
    public static String getMimeType(String path) {
        // Text after the last dot, lower-cased: "clip.MP4" gives "mp4" and so video/mp4. With no
        // dot, lastIndexOf is -1, so the whole path is looked up.
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // Unknown extensions fall back to application/octet-stream, which keeps the result
        // non-null.
        return (type == null) ? "application/octet-stream" : type;
    }

    /* 화면 */

    public static CharSequence getColoredText(Context context, String text, int colorRes) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    // title, a space, then the sub text formatted with count, each in its own colour.
    public static CharSequence getColoredTitle(Context context, int titleRes, int titleColorRes, int subRes, int subColorRes, int count) {
        String title = context.getString(titleRes);
        // subRes is a format string taking count, e.g. "(%d)".
        String sub = String.format(context.getString(subRes), count);
        SpannableString s = new SpannableString(title + " " + sub);
        s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, titleColorRes)), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // With title "Chat" and sub "(3)" the text is "Chat (3)": the title colour covers 0–4 and
        // the sub colour 5–8, leaving the space at 4 uncoloured.
        s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, subColorRes)), title.length() + 1, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public static void setActionBarTitle(Activity activity, int titleRes, int iconRes, int unused) {
        ActionBar ab = activity.getActionBar();
        if (ab == null) return;
        ab.setTitle(titleRes);
        // -1 means keep the current icon; the last parameter is not read.
        if (iconRes != -1) ab.setIcon(iconRes);
    }

    // The time for today, else the date.
    public static String formatDayOrTime(Context context, Date date) {
        Calendar now = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // Both year and day of year must match, so the same date last year shows as a date.
        if (now.get(Calendar.YEAR) == day.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR))
            return new SimpleDateFormat("a h:mm", Locale.getDefault()).format(date);
        // Other days use the device's short date format.
        return android.text.format.DateFormat.getDateFormat(context).format(date);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // At density 2.0, 10 dp gives 20 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /* 다이얼로그 (호출한 쪽에서 show) */

    public static Dialog confirm(Context context, int titleRes, int msgRes, int okRes, final Runnable action) {
        // Cancel only closes the dialog; action runs only on the positive button.
        return new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(okRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    // Item i runs actions[i], then the popup closes.
    public static Dialog showPopupListWithAction(Context context, int titleRes, int iconRes, ArrayList<String> items, final Runnable[] actions) {
        // Built before the list listener so that listener can dismiss it. actions needs an entry
        // for every item, or a click past its end throws.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_list, null);
        // The custom view replaces the standard body before the dialog is shown.
        removeFrameOfCustomDialog(dialog, view);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(titleRes);
        // -1 means no icon; otherwise the icon sits left of the title.
        if (iconRes != -1) title.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_item, R.id.text, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                actions[position].run();
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    // action may be null; it runs on the button.
    public static Dialog showPopupMsgWithAction(Context context, int iconRes, int titleRes, int msgRes, int colorRes, final Runnable action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(getColoredText(context, context.getString(msgRes), colorRes))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (action != null) action.run();
                    }
                });
        // -1 leaves the dialog without an icon.
        if (iconRes != -1) builder.setIcon(iconRes);
        return builder.create();
    }

    // Sets the custom view without the dialog's padding around it.
    public static void removeFrameOfCustomDialog(Dialog dialog, View view) {
        ((AlertDialog) dialog).setView(view, 0, 0, 0, 0);
    }

    /* 다른 앱 */

    public static boolean isInstalledPkg(Context context, String pkg) {
        try {
            // Throws NameNotFoundException when the package is absent, which gives the false case.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void runAppFromPkg(Context context, String pkg, Bundle extras) {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // null when the package is missing or has no launcher activity; then nothing starts.
        if (i == null) return;
        if (extras != null) i.putExtras(extras);
        // Needed when context is not an Activity, since starting an activity from such a context
        // requires a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void viewMarket(Context context, String pkg) {
        // Opens the store page for pkg through the market: scheme.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
    }

    // The picture goes in the app's external files dir (Pictures), or the files dir without one.
    static File newPictureFile(Activity activity) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = activity.getFilesDir();
        dir.mkdirs();
        // A timestamp in the name keeps each shot in its own file.
        return new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
    }

    static void startCamera(Activity activity, int reqCode, Uri uri) {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grant flags let the camera app write through a content uri it doesn't own.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(i, reqCode);
    }

    // API 23+: the camera gets a FileProvider uri.
    public static File openCamera(Activity activity, int reqCode) {
        File f = newPictureFile(activity);
        // getUriForFile needs a provider declared with the authority <package>.fileprovider whose
        // paths cover the picture folder, or it throws.
        startCamera(activity, reqCode, FileProvider.getUriForFile(activity, getAppPackageName(activity) + ".fileprovider", f));
        return f;
    }

    public static File callCamera(Activity activity, int reqCode) {
        File f = newPictureFile(activity);
        startCamera(activity, reqCode, Uri.fromFile(f));
        return f;
    }

    // Vibrates after delay ms for duration ms.
    public static void copyToClipboardTextWithVib(Context context, String text, int delay, int duration) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the clipboard's current content; "talk" is the clip's label.
        cm.setPrimaryClip(ClipData.newPlainText("talk", text));
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern {delay, duration}: off for delay ms, then on for duration ms; -1 plays it once.
        if (vib != null) vib.vibrate(new long[]{delay, duration}, -1);
    }

    public static void shareText(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick the receiving app each time.
        context.startActivity(Intent.createChooser(send, context.getString(R.string.share)));
    }

    // mimeType null: taken from the path.
    public static void shareFile(Context context, String path, String mimeType) {
        // The path must lie in a folder the FileProvider is set up to serve, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(context, getAppPackageName(context) + ".fileprovider", new File(path));
        Intent send = new Intent(Intent.ACTION_SEND);
        // An explicit type wins; otherwise getMimeType decides, e.g. "a.jpg" is shared as
        // image/jpeg.
        send.setType(mimeType == null ? getMimeType(path) : mimeType);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content uri.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(send, context.getString(R.string.share)));
    }

    /* 푸시 */

    // All talk notifications share id 13579; it is cancelled only while it shows this thread.
    public static void cancelPushByThreadId(Context context, long threadId) {
        // pushThreadId holds the thread the notification shows; with none stored, the default -1
        // matches only threadId -1.
        if (AbSetting.getLong(context, "pushThreadId", -1) != threadId) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(13579);
    }

    /* 이미지 로딩 */

    public static void addImageLoaderTaskAndExec(HashMap<String, ImageLoaderTask> map, String key, ImageLoaderTask task) {
        // Stored before execute so clearImageLoaderTask can cancel it; a repeated key replaces the
        // old task in the map without cancelling it.
        map.put(key, task);
        task.execute();
    }

    public static void clearImageLoaderTask(HashMap<String, ImageLoaderTask> map) {
        // cancel(true) may interrupt a running load; the map is then emptied for reuse.
        for (ImageLoaderTask task : map.values()) task.cancel(true);
        map.clear();
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }
}
