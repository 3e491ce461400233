/*
 * Shows one chat thread and sends text, image, file and video talks from it. Talks are read from
 * the local talk database through a cursor that feeds a list adapter, and each send first inserts
 * a local row with status 2. The matching ReqSendTalk then goes to the server, and onSubmit sets
 * the row to status 1 on success or 3 on error. threadId stays -1 until the server assigns a
 * thread, while clientThreadId is the local thread row id; files sent before that wait in a tmp
 * folder that is later moved into the thread folder. Image and video requests go one at a time
 * through their queues, text requests run up to LIMIT_PARALLEL_TALK at once, and a separate
 * emoticon panel is filled by a background loader.
 */
package so1.sp.smartportal13.talk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client.Req;
import so1.sp.smartportal13.Client.ReqExitGroupTalk;
import so1.sp.smartportal13.Client.ReqGetReceiverID;
import so1.sp.smartportal13.Client.ReqGetThreadJoinUsers;
import so1.sp.smartportal13.Client.ReqGetUserPhoto;
import so1.sp.smartportal13.Client.ReqReadTalk;
import so1.sp.smartportal13.Client.ReqRemoveRecentTalk;
import so1.sp.smartportal13.Client.ReqSendTalk;
import so1.sp.smartportal13.Client.Res;
import so1.sp.smartportal13.Client.ResGetReceiverID;
import so1.sp.smartportal13.Client.ResGetThreadJoinUsers;
import so1.sp.smartportal13.Client.ResGetUserPhoto;
import so1.sp.smartportal13.Client.ResSendTalk;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.Talk;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

/**
 * Handles its own views' clicks and long presses, so every list row, panel button and emoticon
 * cell is routed through onClick or onLongClick by view id.
 */
public class ThreadsTalkActivity extends BaseTalkActivity implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "ThreadsTalkActivity";

    /*
     *  추가 다이어루프
     */
    /** 전송 실패 다이어루프 */
    public static final int DLG_FAILED_SMS = 1;
    /** 톡 엑티비티 선택 메뉴 다이어루프 */
    public static final int DLG_TALK_POPUP = 2;

    /*
     *  상수
     */
    /** 한번에 가져오는 리스트 개수 */
    public static final long INC_LIST_CNT = 50;
    /** 이미지 쓰레드 폴더 (채팅방별) */
    public static String imgThreadFolder = "";
    /** 동영상 쓰레드 폴더 (채팅방별)*/
    public static String movThreadFolder = "";

    /*
     * 메뉴 관련
     */
    // 액티비티 reqcode  <- 지정 해줘야 startActivityForResult() 로  액티비티 실행한것과 result 받는것 혼동되지 않음
    final int REQ_DELETE = 13234;
    /**
     * Result codes from the settings screen: 1 reloads participants, 2 leaves the thread (through
     * the server for groups), 3 deletes it locally; each of 2 and 3 ends by closing this screen.
     */
    final int REQ_SETTING = 13235;
    /**
     * The album screen answers with result code 1 and a serializable "files" list of the chosen
     * images.
     */
    final int REQ_SEL_IMGS = 13236;
    /**
     * Paired with tmpPictureFile, which receives the photo the camera app writes.
     */
    final int REQ_CAMERA = 13237;
    /**
     * Used for the image slider; a result code of 1 from it deletes the whole thread and closes
     * this screen.
     */
    final int REQ_GALLERY = 13238;
    /**
     * The system video picker; its result Uri is turned into a file path by getPathFromUri.
     */
    final int REQ_SEL_VDOS = 13239;
    // 다이어루프
    final int DIALOG_RESEND = 0;
    /**
     * Id for the failed-talk dialog built in onCreateDialog and shown by onFailedTalk.
     */
    final int DIALOG_DELETE = 1;

    /**
     * sender is this device's own userid read from AbSetting; senderName is that user's name from
     * the database and feeds the group invite system message.
     */
    String sender, senderName;
    /**
     * Rebuilt by refreshTalkJoinUserData from every participant except sender: name and nickname
     * are comma-joined, userid is pipe-joined and serves as the request receiver and the unread
     * count.
     */
    String userid, name, nickname;

    /**
     * Title view; tapping it closes the screen.
     */
    TextView strId;
    Button btnDelete, btnSend;
    ImageButton btnSelImg, btnMore, btnEmo;
    EditText inputTalk;
    ListView talkList;
    /**
     * Participants from the intent or the database; after onCreate a single entry is topped up
     * with the sender's own row, which may be null, so loops over it skip nulls.
     */
    ArrayList<User> users;

    /**
     * Owned by the activity: each reload closes the old cursor before opening a new one, the
     * adapter reads it, and onDestroy closes the last one.
     */
    Cursor cursor;
    long lastTalkId = -1;
    /**
     * Local thread row id, -1 until a row exists; setClientThreadIfNeeds creates the row on the
     * first send of a new chat.
     */
    long clientThreadId = -1;
    /**
     * Cached thread row; null until the thread is found or created, so each use checks it first.
     */
    TalkDatabaseHelper.Thread curThread;
    /**
     * The talk most recently built by a send method; successful send responses copy its date and
     * body into the thread summary.
     */
    Talk lastSendTalk;
    /**
     * In the image and video queues the head is the request in flight and is removed when its
     * response arrives; the text queue holds only requests still waiting for a free parallel slot.
     */
    ArrayList<Req> reqVideoQue = new ArrayList<Req>(), reqImageQue = new ArrayList<Req>(), reqTalkQue = new ArrayList<Req>();
    /**
     * Text sends currently in flight; sendTalk raises it, and onSubmit lowers it only when no text
     * request is left waiting.
     */
    int parallelTalkCnt;
    final int LIMIT_PARALLEL_TALK = 10;

    /**
     * Created in onCreate before any cursor exists; updateViewReal hands it each new cursor
     * through changeCursor.
     */
    DeleteThreadTalksActivity.TalkListAdapter talkAdapter = null;
    /**
     * Row limit for every talk query; scrolling to the top raises it by INC_LIST_CNT.
     */
    long listCnt = INC_LIST_CNT;
    /**
     * Set from the intent; when true the input row and settings button are hidden and no read
     * receipt is sent.
     */
    boolean behind = false;
    /**
     * Set by onScroll while one of the first three rows is visible; the next idle scroll state
     * then tries to load older talks.
     */
    boolean doLoadData = false;

    // last scroll
    boolean doLastScroll;
    /**
     * Photo file returned by the camera helper; the REQ_CAMERA result copies it into the thread
     * folder, and a cancelled capture clears it.
     */
    File tmpPictureFile;

    //emo
    LinearLayout layoutEmoAdd;
    /**
     * Preview area for a chosen emoticon; while it is visible the send button sends the emoticon
     * file instead of the typed text.
     */
    RelativeLayout layoutEmoPreview;
    /**
     * Supplies the single grid page of emoticons and owns the emos file list used when an emoticon
     * is sent.
     */
    EmoSliderAdapter emoViewPagerAdapter;
    LinearLayout layoutEmoBtns;
    ViewPager emoViewPager;
    /**
     * Animated preview; every path that hides the preview stops it first.
     */
    GifView emoPreview;
    /**
     * Image preview view for emoticons in png form.
     */
    ImageView emoPngPreview;

    /**
     * View id given in code to the built-in emoticon tab button, so onClick can match it with
     * getId().
     */
    final int EMO_INDEX = 655325;
    /**
     * Tag on the inflated add-emoticon item; procEmoAddItem switches on this tag.
     */
    final int EMO_ADD_INDEX = 652325;
    /**
     * Tag value handled by procEmoAddItem by opening EmoActivity.
     */
    final int EMO_ADD_DEFAULT = 652324;
    /**
     * Tab buttons of the emoticon panel; index 0 is the built-in tab, and toggleSelEmoLayout shows
     * the emoticon grid only when that tab is the selected one.
     */
    ArrayList<ImageButton> emoBtns = new ArrayList<ImageButton>();
    /**
     * Currently selected tab; setLastSelectEmoBtn keeps at most one tab selected.
     */
    View lastSelectEmoBtn = null;

    /**
     * Removes talks, join rows and the thread row by server id, then the thread's image folder
     * under internal files and its movie folder under external storage. The folder helpers also
     * overwrite the static folder fields.
     */
    public static void deleteThread(Context context, TalkDatabaseHelper dbHelper, long threadId) {
        dbHelper.deleteTalksByThreadId(threadId);
        dbHelper.deleteTalkJoinUserByThreadId(threadId);
        dbHelper.deleteThreadById(threadId);
        Utils.deleteRecursive(new File(getImgThreadFolder(context, "" + threadId)));
        Utils.deleteRecursive(new File(getMovThreadFolder(context, "" + threadId)));
    }

    /**
     * Removes a thread that only exists locally: rows are matched by client id, and only the
     * tmp/<clientThreadId> image folder is deleted because no movie folder is created for it.
     */
    public static void deleteThreadByClientThreadId(Context context, TalkDatabaseHelper dbHelper, long clientThreadId) {
        dbHelper.deleteTalksByClientThreadId(clientThreadId);
        dbHelper.deleteTalkJoinUserByClientThreadId(clientThreadId);
        dbHelper.deleteThreadByClientId(clientThreadId);
        Utils.deleteRecursive(new File(getImgThreadFolder(context, "tmp" + File.separator + clientThreadId)));
    }

    /**
     * Also stores the relative path in the static imgThreadFolder. For folderName "42" it returns
     * <filesDir>/<TALK_IMG_PATH>/42.
     */
    public static String getImgThreadFolder(Context context, String folderName) {
        imgThreadFolder = Constant.TALK_IMG_PATH + File.separator + folderName;
        return context.getFilesDir().getAbsolutePath() + File.separator + imgThreadFolder;
    }
    /**
     * Names the file after the time in the pattern yyyyMMdd_HHmmssSSS followed by fileType, which
     * includes the dot. Callers that store several files in one pass add 10 ms per file so the
     * names differ.
     */
    public static String getImageFilePath(Context context, String fileType, long time, String folderName){
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.KOREA);
        String str = format.format(new Date(time));
        return getImgThreadFolder(context, folderName) + File.separator + str + fileType;
    }

    /**
     * Movie folders live under external storage, unlike image folders; the static movThreadFolder
     * keeps the relative part.
     */
    public static String getMovThreadFolder(Context context, String folderName) {
        movThreadFolder = Constant.TALK_MOV_PATH + File.separator + folderName;
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + movThreadFolder;
    }
    
    /*get 결과 처리 부분 */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");

        // Dispatches on the request code; each case checks its own result code.
        switch (requestCode) {
            // 채팅 선택 삭제
            case REQ_DELETE:
                // Removes the adapter's images for the deleted talks; this case has no break, so
                // it continues into the REQ_GALLERY check and a result code 1 from the delete
                // screen also deletes the whole thread.
                talkAdapter.removeImgsByIds();
            case REQ_GALLERY:
                if (resultCode == 1) {
                    deleteThread(this, dbHelper, threadId);
                    finishWithCancelPush();
                }
                break;
            // 설정창 호출
            case REQ_SETTING:
                // Code 1 means the participant list changed; code 2 leaves; code 3 deletes without
                // telling the server.
                if (resultCode == 1) {                               
                    updateTalkJoinUser();
                } else if (resultCode == 2) {
                    deleteThread(this, dbHelper, threadId);
                    // A group exit is reported to the server first; onSubmit closes the screen for
                    // ReqExitGroupTalk on success and on error alike.
                    if (curThread.isGroup == 1) {
                        ReqExitGroupTalk req = new ReqExitGroupTalk();
                        req.sender = req.userid = sender;
                        req.threadId = threadId;
                        startSubmit(req);
                    }
                    else {
                        finishWithCancelPush();
                    }
                } else if (resultCode == 3) {
                    deleteThread(this, dbHelper, threadId);
                    finishWithCancelPush();
                }
                break;
            case REQ_SEL_IMGS:
                if (resultCode == 1) {
                    // Each chosen file is copied into the thread folder under a new timestamp name
                    // before it is sent.
                    ArrayList<File> files = (ArrayList<File>) data.getSerializableExtra("files");
                    // Base for the file names; the +10 below gives each file in the batch its own
                    // millisecond value.
                    long id = System.currentTimeMillis();
                    System.out.println("threadsTalkActivity onActivityResult =====> ");
                    try {
                    for (final File f : files) {
                        String srcFile = f.getName();
                        String folderName = threadId + "";

                        // Without a server thread, files go to tmp/<clientThreadId>; onSubmit
                        // moves that folder into the thread folder once the first send returns a
                        // thread id.
                        if(threadId == -1){
                            folderName = "tmp" + File.separator + clientThreadId;
                        }

                        // The extension runs from the last dot of the original name, so "a.jpg"
                        // keeps ".jpg".
                        final File sendFile = new File(getImageFilePath(ThreadsTalkActivity.this, srcFile.substring(srcFile.lastIndexOf(".")), id, folderName));
                        System.out.println("threadsTalkActivity folder =======> " + folderName);
                        System.out.println("threadsTalkActivity sendFile =======> " + sendFile.getPath());

                        System.out.println("threadsTalkActivity sendFile =======> " + ThreadsTalkActivity.this.getFilesDir().getAbsolutePath()+File.separator+Constant.TALK_IMG_PATH + File.separator);
                        id+=10;

                        // The completion runnable queues the copy through sendTalkWithFile once
                        // copying finishes, so the queue fills only as copies complete.
                        Utils.copyBitmapFileWithCompleteAction(f, sendFile, new Runnable() {
                            @Override
                            public void run() {
                                sendTalkWithFile(sendFile, -1);
                            }
                        });
                        Thread.sleep(100);

                        Log.i("SmartPortal", TAG + ", onActivityResult, REQ_SEL_IMGS" + ",src file:" + srcFile +", f:" + sendFile.getName());
                    }
                    } catch (InterruptedException e) {e.printStackTrace();}
                    toggleSelImgLayout(false);
                    // Only the head of the image queue is started here; onSubmit starts each
                    // following entry when the previous response arrives.
                    if (reqImageQue.size() > 0) startSubmitWithoutProgress(reqImageQue.get(0));
                    // Reloads the list and scrolls to the bottom so the new pending rows show.
                    updateViewReal(true);
                }
                break;
                case REQ_CAMERA:
                    if (resultCode == RESULT_OK) {
                        {
                            long id = System.currentTimeMillis();

                            // Without a file from the camera helper there is nothing to copy, so
                            // the panel stays as it was.
                            if (tmpPictureFile != null) {

                                String fileName = tmpPictureFile.getName();
                                String folderName = threadId + "";

                                if(threadId == -1){
                                    folderName = "tmp" + File.separator + clientThreadId;
                                }
                                // The copy gets a fresh timestamp name and keeps the camera file's
                                // extension.
                                final File f = new File(getImageFilePath(ThreadsTalkActivity.this, fileName.substring(fileName.lastIndexOf(".")), id, folderName));
                                Utils.copyBitmapFileWithCompleteAction(tmpPictureFile, f, new Runnable() {
                                    @Override
                                    public void run() {
                                        sendTalkWithFile(f, -1);
                                    }
                                });
                                toggleSelImgLayout(false);
                                if (reqImageQue.size() > 0) startSubmitWithoutProgress(reqImageQue.get(0));
                                updateViewReal(true);
                            }
                        }
                    } else {
                        // Any result other than RESULT_OK drops the reference so a later result
                        // cannot reuse a stale file.
                        tmpPictureFile = null;
                    }
                    break;
                case REQ_SEL_VDOS:
                    // A cancelled picker delivers null data.
                    if(data == null) {
                        return;
                    }
                    Uri selectedImageUri = data.getData();
                    // The picked content Uri is resolved to a filesystem path through the media
                    // store.
                    String path = getPathFromUri(selectedImageUri);
                    ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    final File movieFile = new File(path);
                    long size = movieFile.length();
                    // Empty files are rejected with a popup, as are files over 100,000,000 bytes;
                    // a 150,000,000-byte file stops at the second check.
                    if(size < 1) {
                        Utils.showPopupMsgWithAction(this, -1, R.string.sel_img_mov, R.string.file_size_zero, android.R.color.black, null).show();
                        return;
                    }

                    if(size>100000000) {
                        Utils.showPopupMsgWithAction(this, -1, R.string.sel_img_mov, R.string.file_size_100, android.R.color.black, null).show();
                        return;
                    }

                    long id = System.currentTimeMillis();
                    try {
                        String srcFile = movieFile.getName();
                        String folderName = threadId + "";

                        if(threadId == -1){
                            folderName = "tmp" + File.separator + clientThreadId;
                        }

                        // This path in the thread folder is what copyMovieFileWithCompleteAction
                        // receives; the completion sends movieFile, the picked file at its own
                        // path.
                        File file = new File(getImageFilePath(ThreadsTalkActivity.this, srcFile.substring(srcFile.lastIndexOf(".")), id, folderName));

                        Utils.copyMovieFileWithCompleteAction(file, new Runnable() {
                            @Override
                            public void run() {
                                sendTalkWithVideoFile(movieFile, -1);
                            }
                        });

                        Thread.sleep(100);
                        toggleSelImgLayout(false);
                        // Starts the head of the video queue; the rest are chained by onSubmit.
                        if (reqVideoQue.size() > 0) startSubmitWithoutProgress(reqVideoQue.get(0));
                        updateViewReal(true);

                    } catch (InterruptedException e) {e.printStackTrace();}

                default:
                    break;
        }
    }

    void clearHistoryImages() {
        // Cutoff is midnight at the start of the day 14 days back: at 15:00 on day D it is day
        // D-14, 00:00.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -14); // 2 주간 파일만 남기고 작업
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long mills = cal.getTimeInMillis();
        // Column 0 of each returned row is a stored image path; only the files are removed here,
        // the talk rows stay.
        Cursor historyCursor = dbHelper.queryImagesAtOlder(mills);
        // moveToFirst is false for an empty result, so nothing is deleted.
        if (historyCursor.moveToFirst() && historyCursor.getCount() > 0) {
            do {
                File f = new File(historyCursor.getString(0));
                f.delete();
            } while (historyCursor.moveToNext());
        }
        historyCursor.close();
    }

    void sendShareTalkIfExist() {
        // Runs only for share intents; a stream extra is handled before a text extra, and only one
        // of them is sent.
        if(!getIntent().hasExtra(Intent.EXTRA_STREAM) && !getIntent().hasExtra(Intent.EXTRA_TEXT)) return;

        if(getIntent().hasExtra(Intent.EXTRA_STREAM)){
            Uri fileUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

            String path = fileUri.getPath();
            String folderName = threadId + "";

            if(threadId == -1){
                folderName = "tmp" + File.separator + clientThreadId;
            }

            // A path with no dot gives an empty extension.
            final File sendFile = new File(getImageFilePath(ThreadsTalkActivity.this, (path.lastIndexOf(".") < 0) ? "" : path.substring(path.lastIndexOf(".")), System.currentTimeMillis(), folderName));
            final File srcFile = new File(fileUri.getPath());
            // Sources inside the app's own data directory are refused unless they sit in the talk
            // image folder.
            if (!isSharableSourceFile(srcFile)) return;

            // The mime type picks the path: png, jpg or jpeg goes through a bitmap copy as an
            // image talk, mp4 is sent as a video from its source path, and anything else is copied
            // byte for byte and sent as a type 3 talk.
            String mimeType = Utils.getMimeType(srcFile.getAbsolutePath());
            if (mimeType.contains("png") || mimeType.contains("jpg") || mimeType.contains("jpeg")) {
                Utils.copyBitmapFileWithCompleteAction(srcFile, sendFile, new Runnable() {
                    @Override
                    public void run() {
                        sendTalkWithFile(sendFile, -1);
                        // A queue size of 1 means this request is alone with nothing in flight to
                        // chain it, so it must be started here.
                        if (reqImageQue.size() == 1) startSubmitWithoutProgress(reqImageQue.get(0));
                    }
                });
            }
            else if (mimeType.contains("mp4") ) {
                Utils.copyMovieFileWithCompleteAction(srcFile, new Runnable() {
                    @Override
                    public void run() {
                        sendTalkWithVideoFile(srcFile, -1);
                        if (reqVideoQue.size() == 1) startSubmitWithoutProgress(reqVideoQue.get(0));
                    }
                });
            }
            else {
                Utils.copyFileWithCompleteAction(srcFile, sendFile, new Runnable() {
                    @Override
                    public void run() {
                        sendTalkWithFile(sendFile, -1);
                        if (reqImageQue.size() == 1) startSubmitWithoutProgress(reqImageQue.get(0));
                    }
                });
            }
            updateViewReal(true);
        }
        else if(getIntent().hasExtra(Intent.EXTRA_TEXT)){
            String str = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            // Shared text becomes an ordinary text talk with a new local row.
            sendTalk(str, -1);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. A path outside dataDir
     * returns true; inside it, only paths under files/<TALK_IMG_PATH> return true; a
     * canonicalisation error returns false.
     */
    private boolean isSharableSourceFile(File f) {
        try {
            String path = f.getCanonicalPath();
            // The trailing separator makes the prefix match whole directory names, so a sibling
            // whose name only starts the same way does not count.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            if (!path.startsWith(dataDir)) return true;
            String imgDir = new File(getFilesDir(), Constant.TALK_IMG_PATH).getCanonicalPath() + File.separator;
            return path.startsWith(imgDir);
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_thread_talk);
        Intent intent = getIntent();
        // -1 means the server has not assigned a thread yet.
        threadId = intent.getLongExtra("threadId", -1);
        clientThreadId = intent.getLongExtra("clientThreadId", -1);
        users = (ArrayList<User>) intent.getSerializableExtra("users");

        Log.d(TAG, "onCreate() " + threadId  + " " + clientThreadId);

        dbHelper = TalkDatabaseHelper.getInstance(this);
        // With a server thread, its image and movie folders are created, the thread row is loaded
        // by server id or else by client id, and missing participants are read from the database.
        if (threadId != -1) {
            imgThreadFolder = Constant.TALK_IMG_PATH + File.separator + threadId;
            Utils.createFolderInFiles(this, imgThreadFolder);
            movThreadFolder = Constant.TALK_MOV_PATH + File.separator + threadId;
            Utils.createFolderInFiles(this, movThreadFolder);
            Utils.createFolderInExternal(this, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constant.TALK_MOV_PATH + File.separator + threadId);
            curThread = dbHelper.queryThreadById(threadId);
            if (curThread != null) {
                clientThreadId = curThread.clientId;
            }
            else{
                if(clientThreadId != -1){
                    curThread = dbHelper.queryThreadByClientId(clientThreadId);
                }
            }
            if (users == null) {
                users = dbHelper.queryUsersByThreadId(threadId, -1);
            }
            // Old image files are pruned only when some thread id is known.
            clearHistoryImages();
        }
        else{
            // With only a local thread, its tmp image folder is made and thread and participants
            // come from the client id.
            if(clientThreadId != -1){
                Utils.createFolderInFiles(this, "tmp" + File.separator + clientThreadId);
                curThread = dbHelper.queryThreadByClientId(clientThreadId);
                if(users == null)   users = dbHelper.queryUsersByClientThreadId(clientThreadId);
                clearHistoryImages();
            }
        }

        // Without participants there is nothing to show, so the screen closes before any view is
        // set up.
        if(users == null || users.size() == 0){
            Log.d(TAG, "no user data");
            finishWithCancelPush();
            return;
        }

        behind = getIntent().getBooleanExtra("behind", false);

        if(clientThreadId == -1){
            // With no local thread either, the folder name carries -1 literally.
            Utils.createFolderInFiles(this, "tmp" + File.separator + clientThreadId);
        }

        // Own userid from settings; senderName stays null when no user row matches it.
        sender = AbSetting.getString(this, "userid");
        if(sender != null){
            User sender_user = dbHelper.queryUserByUserid(sender);
            if(sender_user != null) senderName = sender_user.name;
        }

        // 1대 1 채팅 의 경우 처음 들어왔을때 receiver ID 를 요청한다.
        boolean isTalkShareFinished = true;
        // A new one-to-one chat asks the server for the thread id, using the other participant's
        // siteid; sharing waits for that response.
        if (threadId == -1 && users.size() == 2) {
            ReqGetReceiverID req = new ReqGetReceiverID();
            req.sender = sender;
            // The first participant who is not sender supplies the site id, and only one request
            // is sent.
            for (User user : users) {
                if(!user.userid.equals(sender)){
                    req.siteID = user.siteid;
                    startSubmit(req);
                    break;
                }
            }
            isTalkShareFinished = false;
        }

        if (users.size() == 1) {
            // Adds the sender's own row so the list holds both ends of the chat.
            users.add(dbHelper.queryUserByUserid(sender));
        } else if (users.size() == 2) {
            for(User user : users){
                // A two-person chat including the userid "soco" hides the whole input row.
                if(user.userid.equals("soco")){
                    findViewById(R.id.send_talk).setVisibility(View.GONE);
                    break;
                }
            }
        }
		
        strId = (TextView) findViewById(R.id.str_id);
        btnDelete = (Button) findViewById(R.id.btn_delete);
        btnSelImg = (ImageButton) findViewById(R.id.btn_sel_img);
        btnEmo = (ImageButton) findViewById(R.id.btn_emo);
        inputTalk = (EditText) findViewById(R.id.input_talk);
        btnSend = (Button) findViewById(R.id.btn_send);
        btnMore = (ImageButton) findViewById(R.id.btn_more);

        // Stays disabled until updateViewReal finds rows in a server thread.
        btnMore.setEnabled(false);

        findViewById(R.id.btn_close_preview).setOnClickListener(this);

        emoViewPager = (ViewPager) findViewById(R.id.pager);
        emoViewPagerAdapter= new EmoSliderAdapter();
        emoViewPager.setAdapter(emoViewPagerAdapter);

        if (behind){
            findViewById(R.id.send_talk).setVisibility(View.GONE);
            btnMore.setVisibility(View.GONE);
        }


        //emo
        layoutEmoBtns = (LinearLayout) findViewById(R.id.emo_btn_layout);
        // The built-in tab is built in code, selected from the start and put first in both emoBtns
        // and the button row.
        ImageButton thumbEmoBtn = new ImageButton(this);
        thumbEmoBtn.setImageResource(R.drawable.button_emo);
        thumbEmoBtn.setBackgroundColor(Color.TRANSPARENT);
        thumbEmoBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thumbEmoBtn.setLayoutParams(new LinearLayout.LayoutParams(
                (int)Utils.convertDpToPixel(40, ThreadsTalkActivity.this),
                ViewGroup.LayoutParams.MATCH_PARENT));
        thumbEmoBtn.setId(EMO_INDEX);
        thumbEmoBtn.setOnClickListener(this);
        setLastSelectEmoBtn(thumbEmoBtn);
        emoBtns.add(0, thumbEmoBtn);

        layoutEmoBtns.addView(thumbEmoBtn, 0);

        //emo add layout
        layoutEmoAdd = (LinearLayout)findViewById(R.id.emo_add_layout);

        String Title = getString(R.string.mecon_title);
        String run = "";
        // Whether the package is installed decides if the item reads as run or as a free install.
        boolean isInstalled = Utils.isInstalledPkg(this, "com.apps.mecon");
        if(isInstalled)
            run = getString(R.string.run);
        else
            run = getString(R.string.free)+" "+getString(R.string.install);

        View v = View.inflate(ThreadsTalkActivity.this, R.layout.emo_add_item, null);
        // procEmoAddItem switches on this tag when the item is clicked.
        v.setTag(EMO_ADD_INDEX);
        v.setOnClickListener(this);
        ImageView Img= (ImageView) v.findViewById(R.id.emo_add_img);
        TextView TitleTxt = (TextView) v.findViewById(R.id.emo_add_title);
        TextView PriceTxt = (TextView) v.findViewById(R.id.emo_add_price);

        Img.setImageResource(R.drawable.mecon_ic);
        TitleTxt.setText(Title);
        PriceTxt.setText(run);
        layoutEmoAdd.addView(v);

        emoPreview = (GifView) findViewById(R.id.emo_preview);
        emoPngPreview = (ImageView) findViewById(R.id.emo_png_preview);

        layoutEmoPreview = (RelativeLayout) findViewById(R.id.emo_preview_layout);

        strId.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnSelImg.setOnClickListener(this);
        btnEmo.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        findViewById(R.id.btn_gallery).setOnClickListener(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_mov).setOnClickListener(this);
        findViewById(R.id.btn_add_emo).setOnClickListener(this);

        // The cursor is still null here; onResume supplies one through updateViewReal.
        talkAdapter = new DeleteThreadTalksActivity.TalkListAdapter(this, cursor, this, this, false);
        talkList = (ListView) findViewById(R.id.talk_list);
        // Must come after the adapter exists because it fills talkAdapter.photos.
        refreshTalkJoinUserData(true);

        talkAdapter.setThreadUsers(users);

        talkList.setAdapter(talkAdapter);
        talkList.setDivider(null);
        talkList.setScrollingCacheEnabled(false);
        // Pages older talks in when scrolling stops near the top.
        talkList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 상단 근처에서 스크롤이 멈추면 이전 톡들을 더 불러온다
                if( doLoadData && scrollState == SCROLL_STATE_IDLE ){


                    // With listCnt 50 the query asks for 100; if the old cursor had 50 rows and
                    // the new one 80, the cursor is swapped, listCnt becomes 100 and row 30 is
                    // selected, keeping the earlier top row in place.
                    long limit = listCnt + INC_LIST_CNT;
                    Cursor newCursor = dbHelper.queryTalksByThreadId(threadId, limit);
                    int cnt1 = cursor.getCount();
                    int cnt2 = newCursor.getCount();
                    // Equal counts mean no older rows exist, so the extra cursor is closed and the
                    // limit stays.
                    if( cnt1 != cnt2 ) {
                        cursor.close();
                        cursor = newCursor;
                        listCnt = limit;
                        talkAdapter.changeCursor(cursor);
                        doLoadData = false;
                        talkList.setSelection(cnt2-cnt1);
                    } else {
                        newCursor.close();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Arms loading whenever one of the first three rows is visible and disarms it
                // otherwise.
                if( firstVisibleItem < 3 ){
                    doLoadData = true;
                }
                else{
                    doLoadData = false;
                }
            }
        });

        // Groups show a coloured title with the participant count; otherwise the comma-joined
        // names of the other participants.
        if (isGroup()) {
            strId.setText(Utils.getColoredTitle(ThreadsTalkActivity.this, R.string.group_chatting, R.color.color_1,
                    R.string.talk_sub_title, R.color.talk_cnt_color, users.size()));
        }
        else {
             strId.setText(name);
        }

        inputTalk.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit re-evaluates whether the send button should show.
                showOrHideSendBtn();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        inputTalk.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the input closes the image and emoticon panels and the preview so the
                // keyboard has the space.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.sel_img_layout).setVisibility(View.GONE);
                    findViewById(R.id.sel_emo_layout).setVisibility(View.GONE);
                    layoutEmoPreview.setVisibility(View.GONE);
                    btnSelImg.setSelected(false);
                    btnEmo.setSelected(false);
                    emoPreview.stop();
                    showOrHideSendBtn();
                }
                // Returning false lets the EditText still handle the touch, so focus and keyboard
                // work as usual.
                return false;
            }
        });

        // Skipped when a receiver id request is pending; onSubmit runs it once the thread id
        // arrives.
        if(isTalkShareFinished) sendShareTalkIfExist();

        doLastScroll = true;
    }

    /**
     * Only threadId is taken from the new intent; users, curThread and clientThreadId keep their
     * old values.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        threadId = intent.getLongExtra("threadId", -1);
        updateViewReal(true);
    }

    void finishWithCancelPush() {
        // Clears the thread's notifications before closing.
        Utils.cancelPushByThreadId(this, threadId);
        finish();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // Restores the draft saved in the thread row.
        if (curThread != null)
            inputTalk.setText(curThread.recentTalk);
        // doLastScroll is true only on the first resume after onCreate, so that first reload
        // scrolls to the bottom and later ones do not.
        updateViewWithSendReadTalk();
        doLastScroll = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the trimmed draft by server id when one exists, otherwise by client id; the cached
        // thread is updated only if the database reports a changed row.
        if (curThread != null) {
            String recentTalk = inputTalk.getText().toString().trim();
            if (threadId != -1) {
                // thread id 로 업데이트
                if (dbHelper.updateThreadRecentTalk(recentTalk, threadId))
                    curThread.recentTalk = recentTalk;
            } else {
                // client thread id 로 업데이트
                if (dbHelper.updateThreadRecentTalkByClientId(recentTalk, clientThreadId))
                    curThread.recentTalk = recentTalk;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor the adapter was reading and stops image loads queued in
        // DeleteThreadTalksActivity's shared task map.
        if (cursor != null) {
            cursor.close();
        }
        Utils.clearImageLoaderTask(DeleteThreadTalksActivity.taskMap);
        super.onDestroy();
    }

    void showOrHideSendBtn() {
        // Whitespace-only input hides the button, so "   " cannot be sent.
        if (inputTalk.length() > 0) {
            if (inputTalk.getText().toString().trim().isEmpty())
                btnSend.setVisibility(View.GONE);
            else
                btnSend.setVisibility(View.VISIBLE);
        } else {
            btnSend.setVisibility(View.GONE);
        }
    }

    /**
     * The image and emoticon panels are exclusive: showing one hides the other and unselects its
     * button.
     */
    void toggleSelImgLayout(boolean show) {
        LinearLayout layoutImgs = (LinearLayout) findViewById(R.id.sel_img_layout);
        if (show) {
            findViewById(R.id.sel_emo_layout).setVisibility(View.GONE);
            btnEmo.setSelected(false);
            layoutImgs.setVisibility(View.VISIBLE);
            btnSelImg.setSelected(true);
        } else {
            layoutImgs.setVisibility(View.GONE);
            btnSelImg.setSelected(false);
        }
    }

    void toggleSelEmoLayout(boolean show) {
        LinearLayout layoutEmo = (LinearLayout) findViewById(R.id.sel_emo_layout);
        if (show) {
            findViewById(R.id.sel_img_layout).setVisibility(View.GONE);
            btnSelImg.setSelected(false);
            layoutEmo.setVisibility(View.VISIBLE);
            btnEmo.setSelected(true);
            // The grid shows only when the built-in tab (index 0) was last selected; any other tab
            // shows the add-emoticon area.
            if(emoBtns.indexOf(lastSelectEmoBtn) == 0){
                emoViewPager.setVisibility(View.VISIBLE);
                ((View)layoutEmoAdd.getParent()).setVisibility(View.GONE);
            }
            else {
                emoViewPager.setVisibility(View.GONE);
                ((View)layoutEmoAdd.getParent()).setVisibility(View.VISIBLE);
            }
        } else {
            layoutEmo.setVisibility(View.GONE);
            btnEmo.setSelected(false);
        }
    }

    void procEmoAddItem(View v) {
        // The tag must be an Integer; EMO_ADD_DEFAULT opens EmoActivity, EMO_ADD_INDEX runs or
        // installs the external package.
        switch((Integer) v.getTag()) {
            case EMO_ADD_DEFAULT:{
                Intent i = new Intent(this, EmoActivity.class);
                startActivity(i);
            }
            break;
            case EMO_ADD_INDEX: {
                boolean isInstalled = Utils.isInstalledPkg(this,"com.apps.mecon");
                if(isInstalled)
                    Utils.runAppFromPkg(this, "com.apps.mecon", null);
                else {
                    Intent mecon = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.apps.mecon"));
                    startActivity(mecon);
                }
                // Closes the emoticon panel after leaving for the other app or store page.
                findViewById(R.id.sel_emo_layout).setVisibility(View.GONE);
                btnEmo.setSelected(false);
            }
                break;
            default:
                break;
        }
    }

    void setLastSelectEmoBtn(View v) {
        // Unselects the previous tab so exactly one stays selected.
        if(lastSelectEmoBtn != null) {
            lastSelectEmoBtn.setSelected(false);
        }
        lastSelectEmoBtn = v;
        lastSelectEmoBtn.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        // EMO_INDEX is an id set in code; the other cases are layout ids, including those of list
        // rows and grid cells.
        switch (v.getId()) {
            case EMO_INDEX:{
                setLastSelectEmoBtn(v);
                emoViewPager.setVisibility(View.VISIBLE);
                ((View)layoutEmoAdd.getParent()).setVisibility(View.GONE);
            }
            break;
            case R.id.btn_add_emo:{
                setLastSelectEmoBtn(v);
                emoViewPager.setVisibility(View.GONE);
                ((View)layoutEmoAdd.getParent()).setVisibility(View.VISIBLE);
            }
                break;
            case R.id.btn_camera : {
                // From API 23 openCamera is used, before that callCamera; either returns the file
                // the photo will land in.
                if (Build.VERSION.SDK_INT >= 23)
                    tmpPictureFile = Utils.openCamera(this, REQ_CAMERA);
                else
                    tmpPictureFile = Utils.callCamera(this, REQ_CAMERA);
            }
            break;
            case R.id.emo_add_item:
                procEmoAddItem(v);
                break;
            case R.id.btn_close_preview:
                emoPreview.stop();
                layoutEmoPreview.setVisibility(View.GONE);
                showOrHideSendBtn();
                break;
            case R.id.btn_delete:
                Intent personalTalkIntent = new Intent(this, DeleteThreadTalksActivity.class);
                personalTalkIntent.putExtra("threadId", threadId);
                startActivityForResult(personalTalkIntent, REQ_DELETE);
                break;
            case R.id.btn_emo:
                LinearLayout layoutEmo = (LinearLayout) findViewById(R.id.sel_emo_layout);
                if (layoutEmo.getVisibility() == View.GONE) {
                    Utils.hideKeyboard(inputTalk);
                    toggleSelEmoLayout(true);
                }
                else {
                    toggleSelEmoLayout(false);
                }
                break;
            case R.id.btn_sel_img:
                LinearLayout layoutImg = (LinearLayout) findViewById(R.id.sel_img_layout);
                if (layoutImg.getVisibility() == View.GONE) {
                    Utils.hideKeyboard(inputTalk);
                    toggleSelImgLayout(true);
                }
                else
                    toggleSelImgLayout(false);
                break;
            case R.id.btn_send:
                // A visible preview means an emoticon is chosen: the file at the position stored
                // on btnSend is copied and queued as an image talk.
                if(layoutEmoPreview.getVisibility() == View.VISIBLE) {
                    // Position stored on btnSend by the emoticon cell click.
                    int position = (Integer) v.getTag();

                    String folderName = threadId + "";

                    if(threadId == -1){
                        folderName = "tmp" + File.separator + clientThreadId;
                    }
                    System.out.println("folder =====> " + folderName);

                    // The progress indicator stays up until the copy's completion runnable hides
                    // it.
                    showProgress();
                    final File sendFile = new File(getImageFilePath(ThreadsTalkActivity.this, emoViewPagerAdapter.emos.get(position).getName().substring(emoViewPagerAdapter.emos.get(position).getName().lastIndexOf(".")), System.currentTimeMillis(), folderName));
                    Utils.copyFileWithCompleteAction(emoViewPagerAdapter.emos.get(position), sendFile, new Runnable() {
                        @Override
                        public void run() {
                            sendTalkWithFile(sendFile, -1);
                            // Started only when it is the only queued image, as elsewhere.
                            if (reqImageQue.size() == 1) startSubmitWithoutProgress(reqImageQue.get(0));

                            emoPreview.stop();
                            layoutEmoPreview.setVisibility(View.GONE);
                            showOrHideSendBtn();
                            hideProgress();
                        }
                    });
                }
                else {
                    // The text is trimmed before sending; the send button is only shown for
                    // non-blank input.
                    String msg = inputTalk.getText().toString().trim();
                    sendTalk(msg, -1);
                }
                break;
            case R.id.btn_more: // setting
                Intent ThreadSettingIntent = new Intent(this, ThreadTalkSettingActivity.class);
                ThreadSettingIntent.putExtra("threadId", threadId);
                startActivityForResult(ThreadSettingIntent, REQ_SETTING);
                break;
            case R.id.str_id:
                finishWithCancelPush();
                break;
            case R.id.btn_gallery:
                startActivityForResult(new Intent(this, TalkAlbumActivity.class), REQ_SEL_IMGS);
                break;
            case R.id.btn_mov:
                SelectVideo();

                break;
            // Both unread-count views carry their Talk as tag and open the list of readers.
            case R.id.talk_in_nonread:
            case R.id.talk_out_nonread:
                Talk talk = (Talk) v.getTag();
                onNonReadTalk(talk);
                break;

            // Remembers the cell position on btnSend, shows the button and inserts the cell's
            // string at the cursor.
            case R.id.emo_pager_gallery_item:
                int position = (Integer) v.getTag();
                btnSend.setTag(position);
                btnSend.setVisibility(View.VISIBLE);
                inputTalk.getText().insert(inputTalk.getSelectionStart(), emoViewPagerAdapter.emoticons.get(position));
                break;
            case R.id.failed:
                talk = (Talk) v.getTag();
                onFailedTalk(talk);
                break;
            // Opens the author's profile; chatting from there is hidden in one-to-one threads.
            case R.id.photo:
                Intent i = new Intent(this, DetailUserActivity.class);
                talk = (Talk) v.getTag();
                i.putExtra("user", dbHelper.queryUserByUserid(talk.strId));
                i.putExtra("hideChat", !isGroup());
                startActivity(i);
                break;
            case R.id.talk_inbox_img:
            case R.id.talk_outbox_img:
            case R.id.talk_inbox_img_gif:
            case R.id.talk_outbox_img_gif:
                talk = (Talk) v.getTag();
                Utils.Logging(talk.path);
                // Type 3 is an image or emoticon file, type 4 a video; paths ending in "emo" only
                // refresh the list.
                if (talk.type == 3) {
                    if (talk.path.endsWith("emo")) { // emo 일경우
                        Utils.Logging("emo");
                        updateView();
                    } else { // image 일경우
                        Utils.Logging("image");
                        i = new Intent(this, ImageSliderActivity.class);
                        i.putExtra("threadId", threadId);
                        i.putExtra("clientThreadId", clientThreadId);
                        // The slider gets the bare file name and both thread ids to find the file.
                        i.putExtra("fileName", talk.path.substring(talk.path.lastIndexOf(File.separator) + 1));
                        startActivityForResult(i, REQ_GALLERY);
                    }
                } else if (talk.type == 4) { // 영상 일때
                    Utils.Logging("uri : " + Uri.fromFile(new File(talk.path)));
                    Utils.Logging("path : " + talk.path);

                    System.out.println(" uri ======> "+(new File(talk.path)));
                    System.out.println(" path ======> "+(talk.path));

                    // From API 23 the video goes out as a FileProvider content Uri with authority
                    // <package>.fileprovider and a read grant; older versions pass a file Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Uri uri = FileProvider.getUriForFile(ThreadsTalkActivity.this, Utils.getAppPackageName(this) + ".fileprovider", new File(talk.path));
                        System.out.println(" uri ======> " + uri);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uri, "video/*");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(talk.path)), "video/*");
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    /* 동영상 선택창 오픈 */
    private void SelectVideo() {
        // Picks from the external video collection; the result arrives as REQ_SEL_VDOS.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQ_SEL_VDOS);
    }

    /* gallery 활성화시 해당 영상 uri path 계산 */
    public String getPathFromUri(Uri contentUri) {
        String res = null;
        // Reads the first row's data column; the images DATA constant names the same media column
        // used for videos.
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToNext();
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        res = cursor.getString(column_index);
        cursor.close();
        return res;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes, in order, the emoticon preview, then the image panel, then the emoticon
        // panel, consuming the key; with none open the default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            LinearLayout layoutImg = (LinearLayout) findViewById(R.id.sel_img_layout);
            LinearLayout layoutEmo = (LinearLayout) findViewById(R.id.sel_emo_layout);

            if (layoutEmoPreview.getVisibility() == View.VISIBLE) {
                emoPreview.stop();
                layoutEmoPreview.setVisibility(View.GONE);
                showOrHideSendBtn();
                return true;
            }

            if (layoutImg.getVisibility() == View.VISIBLE) {
                toggleSelImgLayout(false);
                return true;
            } else if (layoutEmo.getVisibility() == View.VISIBLE) {
                toggleSelEmoLayout(false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    void makeReqRemoveRecentTalk(Talk talk) {
        // Asks the server to remove the user's own talk by server id; the local row is removed in
        // onSubmit only after success.
        ReqRemoveRecentTalk req = new ReqRemoveRecentTalk();
        req.sender = sender;
        req.threadId = talk.threadId;
        req.id = talk.serverId;
        startSubmit(req);
    }

    void deleteTalk(final Talk talk) {
        // Runs only after the user confirms in the dialog below.
        Runnable go = new Runnable() {
            @Override
            public void run() {
                // Image and video talks also lose their file before the row is deleted.
                if (talk.type == 3)
                    new File(talk.path).delete();
                else if(talk.type == 4)
                    new File(talk.path).delete();
                dbHelper.deleteTalkById(talk.id);
                // The thread summary is rebuilt from the newest talk still stored; with none left
                // the thread itself is deleted and the screen closes.
                Talk lastTalk = dbHelper.queryTalkWhichLastInserted(threadId);
                if (lastTalk != null) {
                    TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                    thread.date = lastTalk.date;
                    // An empty body gets a media label chosen from the deleted talk's type.
                    if (lastTalk.body.isEmpty()) {
                        if (talk.type == 3)
                            thread.last = getString(R.string.sel_img_gallery);
                        else if(talk.type == 4)
                            thread.last = getString(R.string.sel_img_mov);
                    } else {
                        thread.last = lastTalk.body;
                    }
                    dbHelper.updateThread(thread, threadId);

                    updateViewReal(true);
                } else {
                    deleteThread(ThreadsTalkActivity.this, dbHelper, threadId);
                    finishWithCancelPush();
                }
            }
        };
        Utils.confirm(this, R.string.delete_talk, R.string.del_sel_talk, R.string.delete, go).show();
    }

    @Override
    public boolean onLongClick(View v) {
        // Builds the menu texts first; the runnables below are matched by position, so each one
        // re-checks mode and type to know what its row means.
        final Talk talk = (Talk) v.getTag();
        ArrayList<String> popups = new ArrayList<String>();

        // Own talks (mode 2): text gets copy, cancel, share, delete; other types get cancel,
        // share, delete. Others' text gets copy, share, delete; others' files get share and
        // delete.
        if (talk.mode == 2) {
            if (talk.type == 1) {
                popups.add(getString(R.string.copy_talk));
                popups.add(getString(R.string.cancel_talk));
            } else {
                popups.add(getString(R.string.cancel_talk));
            }
        } else {
            if (talk.type == 1) {
                popups.add(getString(R.string.copy_talk));
            }
        }
        popups.add(getString(R.string.share));
        popups.add(getString(R.string.delete));
        Utils.showPopupListWithAction(this, R.string.select_work, -1, popups, new Runnable[] {
            new Runnable() {
                @Override
                public void run() {
                    // First item: copy for text, cancel for own files, share for others' files.
                    if (talk.mode == 2) {
                        if (talk.type == 1)
                            Utils.copyToClipboardTextWithVib(ThreadsTalkActivity.this, talk.body, 0, 200);
                        else
                            makeReqRemoveRecentTalk(talk);
                    } else {
                        if (talk.type == 1) {
                            Utils.copyToClipboardTextWithVib(ThreadsTalkActivity.this, talk.body, 0, 200);
                        } else {
                            Utils.shareFile(ThreadsTalkActivity.this, talk.path, null);
                        }
                    }
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    // Second item: cancel for own text, share for own files and others' files,
                    // share text for others' text, delete for others' files.
                    if (talk.mode == 2) {
                        if (talk.type == 1)
                            makeReqRemoveRecentTalk(talk);
                        else
                            Utils.shareFile(ThreadsTalkActivity.this, talk.path, null);
                    } else {
                        if (talk.type == 1) {
                            Utils.shareText(ThreadsTalkActivity.this, talk.body);
                        } else {
                            deleteTalk(talk);
                        }
                    }
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    // Third item, which exists only when there are at least three entries.
                    if (talk.mode == 2) {
                        if (talk.type == 1)
                            Utils.shareText(ThreadsTalkActivity.this, talk.body);
                        else
                            deleteTalk(talk);
                    } else {
                        if (talk.type == 1) {
                            deleteTalk(talk);
                        }
                    }
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    // Fourth item, which exists only for own text talks.
                    if (talk.mode == 2) {
                        if (talk.type == 1) {
                            deleteTalk(talk);
                        }
                    }
                }
            }

        } ).show();
        // Consuming the long press keeps the click listener from firing too.
        return true;
    }   

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {   
        // Builds the resend-or-delete list for one failed talk passed in the bundle.
        if (id == DIALOG_DELETE) {
            final Talk talk = bundle.getParcelable("talk");
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            final View view = getLayoutInflater().inflate(R.layout.dialog_list, null);
            dialog.setView(view);
            Utils.removeFrameOfCustomDialog(dialog, view);

            ((TextView) view.findViewById(R.id.title)).setText(R.string.select_work);

            String[] lists = new String[] {
                    getString(R.string.resend_talk),
                    getString(R.string.delete) };
            ListView listView = (ListView) view.findViewById(R.id.list);
            listView.setAdapter(new ArrayAdapter<String>(this, R.layout.dialog_item, R.id.text, lists));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Item 0 resends through the talk's existing row; item 1 deletes it at once,
                    // as deleteTalk does but without confirming.
                    if (position == 0) {
                        resendTalk(talk);
                    } else  if (position == 1) {
                        if (talk.type == 3)
                            new File(talk.path).delete();
                        if (talk.type == 4)
                            new File(talk.path).delete();
                        dbHelper.deleteTalkById(talk.id);
                        // The newest remaining talk also becomes lastSendTalk here.
                        lastSendTalk = dbHelper.queryTalkWhichLastInserted(threadId);
                        if (lastSendTalk != null) {
                            TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                            thread.date = lastSendTalk.date;
                            if (lastSendTalk.body.isEmpty()) {
                                if (talk.type == 3)
                                    thread.last = getString(R.string.sel_img_gallery);
                                else if(talk.type == 4)
                                    thread.last = getString(R.string.sel_img_mov);
                            } else {
                                thread.last = lastSendTalk.body;
                            }
                            dbHelper.updateThread(thread, threadId);
                            
                            updateViewReal(true);
                        } else {
                            deleteThread(ThreadsTalkActivity.this, dbHelper, threadId);
                            finishWithCancelPush();
                            // The activity is finishing, so the dialog is not dismissed.
                            return;
                        }
                    }
                    dialog.dismiss();
                }
            });
            TextView btnCancel = (TextView) view.findViewById(R.id.btn_cancel);
            btnCancel.setText(R.string.cancel);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id, bundle);
    }

    void onNonReadTalk(Talk talk) {
        Intent i = new Intent(this, NonReadUsersActivity.class);
        i.putExtra("userid", talk.strId);
        i.putExtra("threadId", talk.threadId);
        i.putExtra("talkId", talk.serverId);
        startActivity(i);
    }

    void onFailedTalk(Talk talk) {
        // onCreateDialog caches dialogs per id, so removeDialog forces a rebuild with this talk;
        // otherwise the first failed talk's dialog would be reused.
        Bundle bundle = new Bundle();
        bundle.putParcelable("talk", talk);
        removeDialog(DIALOG_DELETE);
        showDialog(DIALOG_DELETE, bundle);
    }
   
    @Override
    public void onSubmit(Req ireq, Res ires) {
        Log.d(TAG, "onSubmit() " + ires.getClass().getSimpleName());
        super.onSubmit(ireq, ires);

        // On error a send sets the row to status 3 and still advances its queue, so one failure
        // does not stall the sends behind it.
        if (ires.err != 0) {
            if (ireq instanceof ReqSendTalk) {
                ReqSendTalk req = (ReqSendTalk) ireq;
                ResSendTalk res = (ResSendTalk) ires;

                Talk talk = new Talk();
                talk.status = 3;
                dbHelper.updateTalk(talk, res.clientId);

                // Text: a waiting request takes over the freed slot and gets the current threadId,
                // which may have been assigned meanwhile; with none waiting the count drops. Ten
                // in flight and two waiting stays at ten until the waiting ones start.
                if(req.type == 1) {
                    if (reqTalkQue.size() > 0) {
                        ReqSendTalk nextReq = (ReqSendTalk) reqTalkQue.get(0);
                        nextReq.threadId = threadId;
                        startSubmitParallelWithoutProgress(nextReq);
                        reqTalkQue.remove(0);
                    } else {
                        parallelTalkCnt--;
                    }
                }else if (req.type == 3) {
                    // Image: removes the finished head and starts the next, again with the current
                    // threadId.
                    reqImageQue.remove(0);
                    if (reqImageQue.size() > 0) {
                        ReqSendTalk nextReq = (ReqSendTalk) reqImageQue.get(0);
                        nextReq.threadId = threadId;
                        startSubmitWithoutProgress(nextReq);
                    }
                }else if (req.type == 4){
                    reqVideoQue.remove(0);
                    if(reqVideoQue.size() > 0){
                        ReqSendTalk nextReq = (ReqSendTalk) reqVideoQue.get(0);
                        nextReq.threadId = threadId;
                        startSubmitWithoutProgress(nextReq);
                    }
                }
            } else if (ireq instanceof ReqExitGroupTalk) {
                // Leaving a group closes the screen even when the server reports an error.
                finishWithCancelPush();
            }
            return;
        }

        if (ireq instanceof ReqGetReceiverID) {
            ResGetReceiverID res = (ResGetReceiverID) ires;
            // Adopts the server thread id for the new one-to-one chat, creates its folders and
            // then sends any pending share.
            threadId = res.threadId;
            curThread = dbHelper.queryThreadById(threadId);
            imgThreadFolder = Constant.TALK_IMG_PATH + File.separator + threadId;
            Utils.createFolderInFiles(this, imgThreadFolder);
            movThreadFolder = Constant.TALK_MOV_PATH + File.separator + threadId;
            Utils.createFolderInFiles(this, movThreadFolder);
            Utils.createFolderInExternal(this, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constant.TALK_MOV_PATH + File.separator + threadId);
            if (curThread != null) {
                clientThreadId = curThread.clientId;
                updateViewReal(true);
            }
            sendShareTalkIfExist();
        } else if (ireq instanceof ReqSendTalk) {
            ReqSendTalk req = (ReqSendTalk) ireq;
            ResSendTalk res = (ResSendTalk) ires;

            Talk talk = new Talk();
            // A request made with threadId -1 was the first send of a new chat: the response
            // thread id is adopted and written into the thread, join and talk rows that carry the
            // client id.
            if (req.threadId == -1) {
                TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                thread.date = lastSendTalk.date;
                thread.id = res.threadId;
                lastSendTalk.threadId = res.threadId;
                threadId = res.threadId;
                thread.clientId = clientThreadId;
                if (lastSendTalk.body.isEmpty()) {
                    if (talk.type == 3)
                        thread.last = getString(R.string.sel_img_gallery);
                    else if(talk.type == 4)
                        thread.last = getString(R.string.sel_img_mov);
                } else {
                    thread.last = lastSendTalk.body;
                }
                curThread = thread;
                // More than two participants mark the new thread as a group.
                if (users.size() > 2) curThread.isGroup = 1; 
                imgThreadFolder = Constant.TALK_IMG_PATH + File.separator + threadId;
                Utils.createFolderInFiles(this, imgThreadFolder);
                movThreadFolder = Constant.TALK_MOV_PATH + File.separator + threadId;
                Utils.createFolderInFiles(this, movThreadFolder);
                Utils.createFolderInExternal(this, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constant.TALK_MOV_PATH + File.separator + threadId);
                final String tmpPicsFolder = "tmp" + File.separator + clientThreadId;
                File tmpPicsDir = new File(tmpPicsFolder);
                // Files stored before the id existed move from the tmp folder into the thread
                // image folder.
                Utils.moveRecursive(tmpPicsDir, imgThreadFolder);
                Utils.deleteRecursive(tmpPicsDir);
                talk.threadId = threadId;
                dbHelper.updateTalkJoinUserThreadIdByClientThreadId(threadId, clientThreadId);
                dbHelper.updateTalkThreadIdByClientThreadId(threadId, clientThreadId);
                dbHelper.updateThread(thread, threadId);
            } else {
                TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                thread.date = lastSendTalk.date;
                if (lastSendTalk.body.isEmpty()) {
                    if (talk.type == 3)
                        thread.last = getString(R.string.sel_img_gallery);
                    else if(talk.type == 4)
                        thread.last = getString(R.string.sel_img_mov);
                } else {
                    thread.last = lastSendTalk.body;
                }
                // When no thread row was updated and none exists under this id, local state is
                // created for it and the participant list is requested from the server.
                if (!dbHelper.updateThread(thread, threadId))
                    if (dbHelper.queryThreadById(threadId) == null) {
                        thread.id = threadId;
                        curThread = thread;
                        imgThreadFolder = Constant.TALK_IMG_PATH + File.separator + threadId;
                        Utils.createFolderInFiles(this, imgThreadFolder);
                        movThreadFolder = Constant.TALK_MOV_PATH + File.separator + threadId;
                        Utils.createFolderInFiles(this, movThreadFolder);
                        Utils.createFolderInExternal(this, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constant.TALK_MOV_PATH + File.separator + threadId);

                        ReqGetThreadJoinUsers reqGetThreadJoinUsers = new ReqGetThreadJoinUsers();
                        reqGetThreadJoinUsers.sender = req.sender;
                        reqGetThreadJoinUsers.threadId = threadId;
                        // Its response is handled in the ReqGetThreadJoinUsers branch below.
                        startSubmit(reqGetThreadJoinUsers);
                    }
            }

            talk.serverId = res.id;
            talk.status = 1;
            // Success sets status 1 and the server id on the row found by the client id echoed in
            // the response.
            dbHelper.updateTalk(talk, res.clientId);

            if(req.type == 1) {
                if (reqTalkQue.size() > 0) {
                    ReqSendTalk nextReq = (ReqSendTalk) reqTalkQue.get(0);
                    nextReq.threadId = threadId;
                    startSubmitParallelWithoutProgress(nextReq);
                    reqTalkQue.remove(0);
                } else {
                    parallelTalkCnt--;
                }
            }
            else if (req.type == 3) {
                reqImageQue.remove(0);
                if (reqImageQue.size() > 0) {
                    ReqSendTalk nextReq = (ReqSendTalk) reqImageQue.get(0);
                    nextReq.threadId = threadId;
                    startSubmitWithoutProgress(nextReq);
                }
            }else if(req.type == 4){
                reqVideoQue.remove(0);
                if(reqVideoQue.size() > 0){
                    ReqSendTalk nextReq = (ReqSendTalk) reqVideoQue.get(0);
                    nextReq.threadId = threadId;
                    startSubmitWithoutProgress(nextReq);
                }
            }

            // 자동 초대한 사람에 한해 자동 초대된 사람들 시스템 메시지 설정
            if(req.init == 1 && res.users != null && !res.users.isEmpty()) {
                // Joins the names of users listed in the response into the system message text.
                final String nonInstalledUser = dbHelper
                        .queryJoinedNameByUserids(threadId, clientThreadId, res.users);   // 미설치 사용자 이름
                final String sysMsg = getString(R.string.system_no_install_sotong);
                final String nonInstalledMsg = String.format(sysMsg, nonInstalledUser);

                // The message is stored against both ids so it shows in either kind of thread
                // query.
                dbHelper.insertSystemMsg(nonInstalledMsg, threadId, clientThreadId);
            }

            updateViewReal(true);
        }
        else if (ireq instanceof ReqGetUserPhoto) {
            ReqGetUserPhoto req = (ReqGetUserPhoto) ireq;
            ResGetUserPhoto res = (ResGetUserPhoto) ires;

            boolean done = false;
            // The photo is cached and its path stored only when the bitmap was written at quality
            // 100.
            if (res.bm != null) {
                String profilePhotoPath = TalkActivity.getProfilePhotoPath(this, req.userid);
                done = Utils.writeBmToFile(res.bm, profilePhotoPath, 100);
            }
            if(done) {
                talkAdapter.photos.put(req.userid, res.bm);
                dbHelper.updateUserProfilePhotoByUserid(res.profilePhoto, req.userid);
                refreshList();
            }
        } else if (ireq instanceof ReqGetThreadJoinUsers) {
            ResGetThreadJoinUsers res = (ResGetThreadJoinUsers) ires;

            // group 여부 update
            if (curThread != null) {
                // The server's group flag is written to the database and the cached thread.
                dbHelper.updateThreadGroup(res.isGroup, threadId);
                curThread.isGroup = res.isGroup;
            }

            // All user and join-row changes below commit together.
            dbHelper.beginTransaction();

            // 새로 참여한 talkjoinuser & user 정보 update
            for (User user : res.users) {
                User dbUser = dbHelper.queryUserByUserid(user.userid);
                // Unknown users are inserted with type 4 for sender and 2 for anyone else.
                if (dbUser == null) {
                    if(user.userid.equals(sender)){
                        user.type = 4;
                    }
                    else{
                        user.type = 2;
                    }
                    dbHelper.insertUser(user);
                }
                boolean updated = dbHelper.updateTalkJoinUserWithType(user.chatType, user.userid, threadId);
                // The join row is updated with the chat type, or inserted with both thread ids
                // when no row was updated.
                if(!updated) dbHelper.insertTalkJoinUserWithClientThreadId(user.userid, user.chatType, threadId, clientThreadId);
            }

            dbHelper.setTransactionSuccessful();
            dbHelper.endTransaction();
        }
        else if (ireq instanceof ReqExitGroupTalk) {
            finishWithCancelPush();
        }
        else if (ireq instanceof ReqRemoveRecentTalk) {
            ReqRemoveRecentTalk req = (ReqRemoveRecentTalk) ireq;
            // The server confirmed removal, so the local row goes and the summary is rebuilt from
            // the newest remaining talk, or the thread is deleted when none is left.
            dbHelper.deleteTalkByServerIdAndThreadId(req.id, req.threadId);
            Talk lastTalk = dbHelper.queryTalkWhichLastInserted(threadId);
            if (lastTalk != null) {
                TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                thread.date = lastTalk.date;
                thread.last = lastTalk.body;
                dbHelper.updateThread(thread, threadId);
            }
            else {
                deleteThread(ThreadsTalkActivity.this, dbHelper, threadId);
                finishWithCancelPush();
            }
            updateViewReal(true);
        }
    }

    boolean isGroup() {
        // Since && binds tighter than ||, more than two participants makes it a group even when
        // curThread is null: three users give true.
        return (curThread != null && (curThread.isGroup != null && curThread.isGroup == 1) || users.size() > 2);
    }

    void setClientThreadIfNeeds(ReqSendTalk req) {
        // Runs only for the first send of a brand-new chat: marks the request as init, attaches a
        // pending community room id once and clears it, and creates the local thread row and join
        // rows.
        if (clientThreadId == -1) {
            req.init = 1;
            String commRoom = AbSetting.getString(this, "commRoomId");
            if (!commRoom.isEmpty()) {
                req.commRoomId = commRoom;
                AbSetting.putString(this, "commRoomId","");
            }
            int isGroup = 0;
            if (users.size() > 2) isGroup = 1;
            final TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
            thread.isGroup = isGroup;
            thread.last ="";
            // Reads lastSendTalk.date, so callers must fill lastSendTalk before calling.
            thread.date = lastSendTalk.date;
            thread.id = threadId;
            clientThreadId = dbHelper.insertThread(thread);

            curThread = dbHelper.queryThreadByClientId(clientThreadId);
            final String tmpPicsFolder = "tmp" + File.separator + clientThreadId;
            Utils.createFolderInFiles(this, tmpPicsFolder);
            // Join rows: sender with type 1, each non-null participant with type 0.
            dbHelper.insertTalkJoinUserWithClientThreadId(sender, 1, threadId, clientThreadId);
            for (User user : users) {
                if (user != null)
                    dbHelper.insertTalkJoinUserWithClientThreadId(user.userid, 0, threadId, clientThreadId);
            }
        }
        // Every send records the client thread id on the pending talk, even when the thread
        // already existed.
        lastSendTalk.clientThreadId = clientThreadId;
    }

    void insertSystemMsgIfNeeds() {
        // Only new group chats get an invite message.
        if (threadId == -1) {
            if (users.size() > 2) {
                // With name "A,B" the message is the inviter text, a space, the two formatted
                // names joined by ", " and the postfix.
                String[] userNames = name.split(",");
                StringBuilder formatCommaUser = new StringBuilder();
                for(String userName : userNames){
                    if(formatCommaUser.length() > 0){
                        formatCommaUser.append(", ");
                    }
                    formatCommaUser.append(String.format(getString(R.string.system_username_normal), userName));
                }
                formatCommaUser.insert(0, String.format(getString(R.string.system_invite_inviter), senderName)+" ");
                formatCommaUser.append(getString(R.string.system_invite_postfix));

                // Dated one millisecond before the first talk so it sorts above it.
                dbHelper.insertSystemMsg(formatCommaUser.toString(), threadId, clientThreadId, lastSendTalk.date-1);
            }
        }
    }

    void sendTalkWithFile(File file, long id) {
        // Builds an image or file talk; id -1 inserts a new local row, any other id reuses that
        // row for a resend.
        lastSendTalk = new Talk();
        ReqSendTalk req = new ReqSendTalk();
        req.sender = sender;
        req.receiver = userid;
        req.f = file;
        req.id = id;
        req.threadId = threadId;
        req.type = 3;

        lastSendTalk.body = getString(R.string.sel_img_gallery);
        lastSendTalk.path = file.getAbsolutePath();
        lastSendTalk.date = System.currentTimeMillis();
        // One unread count per receiver: "a|b|c" gives 3.
        lastSendTalk.nonReadCnt = userid.split("\\|").length;
        lastSendTalk.status = 2;
        lastSendTalk.serverId = -1L;

        // Must run before the row is inserted so clientThreadId is already set on it.
        setClientThreadIfNeeds(req);
        if (req.init == 1) insertSystemMsgIfNeeds();

        if (id == -1) {
            lastSendTalk.strId = sender;
            lastSendTalk.type = req.type = 3;
            lastSendTalk.mode = 2;
            lastSendTalk.threadId = threadId;
            req.clientId = lastSendTalk.id = dbHelper.insertTalk(lastSendTalk);
        } else {
            req.clientId = lastSendTalk.id = id;
        }
        // Only a row id above 0 is queued; callers start the queue head themselves.
        if (lastSendTalk.id > 0) 	
            reqImageQue.add(req);
    }

    void sendTalkWithVideoFile(File file, long id){
        // Same flow as sendTalkWithFile with type 4 and the video queue.
        lastSendTalk = new Talk();
        ReqSendTalk req = new ReqSendTalk();
        req.sender = sender;
        req.receiver = userid;
        req.f = file;
        req.id = id;
        req.threadId = threadId;
        req.type = 4;

        lastSendTalk.body = getString(R.string.sel_img_mov);
        lastSendTalk.path = file.getAbsolutePath();
        lastSendTalk.date = System.currentTimeMillis();
        lastSendTalk.nonReadCnt = userid.split("\\|").length;
        lastSendTalk.status = 2;
        lastSendTalk.serverId = -1L;

        setClientThreadIfNeeds(req);
        if (req.init == 1) insertSystemMsgIfNeeds();

        if(id == -1){
            lastSendTalk.strId = sender;
            lastSendTalk.type = req.type = 4;
            lastSendTalk.mode = 2;
            lastSendTalk.threadId = threadId;
            req.clientId = lastSendTalk.id = dbHelper.insertTalk(lastSendTalk);

        }
        else{
            req.clientId = lastSendTalk.id = id;
        }

        if(lastSendTalk.id > 0)
            reqVideoQue.add(req);
    }


    void sendTalk(String body, long id) {
        // Builds a text talk, clears the draft in the input and thread row, and sends now or waits
        // for a free slot.
        lastSendTalk = new Talk();
        ReqSendTalk req = new ReqSendTalk();
        req.sender = sender;
        req.receiver = userid;
        req.body = body;
        req.id = id;
        req.threadId = threadId;
        req.type = 1;

        lastSendTalk.nonReadCnt = userid.split("\\|").length;
        lastSendTalk.body = body;
        lastSendTalk.date = System.currentTimeMillis();
        // The row stays pending until onSubmit marks it sent or failed.
        lastSendTalk.status = 2;  // 서버로 부터 온 답장에서 성공으로 변경한다
        lastSendTalk.serverId = -1L;

        setClientThreadIfNeeds(req);
        if (req.init == 1) insertSystemMsgIfNeeds();

        if (id == -1) {
            lastSendTalk.strId = sender;
            lastSendTalk.type = req.type = 1;
            lastSendTalk.mode = 2;
            lastSendTalk.threadId = threadId;
            req.clientId = lastSendTalk.id = dbHelper.insertTalk(lastSendTalk);
        } else {
            req.clientId = lastSendTalk.id = id;
        }

        if (lastSendTalk.id > 0) {
            inputTalk.setText("");
            if (curThread != null) curThread.recentTalk = "";
            dbHelper.updateThreadRecentTalk("", threadId);

            // With ten sends in flight the eleventh waits in reqTalkQue until a response frees a
            // slot.
            if(parallelTalkCnt >= LIMIT_PARALLEL_TALK){
                reqTalkQue.add(req);
            }
            else{
                parallelTalkCnt++;
                startSubmitParallelWithoutProgress(req);
            }

            updateViewReal(true);
        }
    }

    void resendTalk(Talk talk) {
        // Passes the existing row id so no duplicate row is made; media sends start only if alone
        // in their queue, text starts inside sendTalk.
        if (talk.type == 3) {
            sendTalkWithFile(new File(talk.path), talk.id);
            if (reqImageQue.size() ==1) startSubmitWithoutProgress(reqImageQue.get(0));
        } else if (talk.type == 4){
            sendTalkWithVideoFile(new File(talk.path), talk.id);
            if(reqVideoQue.size() ==1) startSubmitWithoutProgress(reqVideoQue.get(0));
        }
        else {
            sendTalk(talk.body, talk.id);
        }
    }
   
    void readTalk(long lowId, long highId) {
        Log.d(TAG, "readTalk()");

        // Reports talks with server ids from lowId to highId as read in this thread.
        ReqReadTalk req = new ReqReadTalk();
        req.sender = sender;
        req.lowId = lowId;
        req.highId = highId;
        req.threadId = threadId;
        startSubmitParallelWithoutProgress(req);
    }

    void refreshList() {
        // Scrolls to the newest row.
        talkList.setSelection(talkList.getCount()-1);
    }

    void updateViewReal(boolean last) {
        Log.d(TAG, "updateViewReal(" + last + ") " + threadId  + " " + clientThreadId);

        // Reloads with the current limit, by server id when known, else by client id, else with
        // queryTalksByLast.
        long limit = listCnt;
        if (cursor != null) {
            cursor.close();
        }

        if (threadId == -1) {
            if (clientThreadId == -1) {
                cursor = dbHelper.queryTalksByLast();
            } else {
                cursor = dbHelper.queryTalksByClientThreadId(clientThreadId,limit);
            }
        } else {
            cursor = dbHelper.queryTalksByThreadId(threadId,limit);
        }

        talkAdapter.changeCursor(cursor);

        // An empty thread disables both buttons and skips the scroll; rows enable them only once a
        // server id exists.
        if (cursor.getCount() == 0) {
            btnDelete.setEnabled(false);
            btnMore.setEnabled(false);
            return;
        } else {
            if (threadId != -1) {
                btnMore.setEnabled(true);
                btnDelete.setEnabled(true);
            }
        }

        if (last) refreshList();
    }

    @Override
    void updateView() {
        updateViewReal(true);
    }

    @Override
    void updateViewWithSendReadTalk() {
        Log.d(TAG, "updateViewWithSendReadTalk()");
        // Reloads first so the cursor read below is current.
        updateViewReal(doLastScroll);
        if (behind) {
            Log.d(TAG, "behind is true");
            return; // behind 상태일 경우에는 read 안 보낸다
        }
        if (cursor == null) {
            Log.d(TAG, "cursor is null");
            return;
        }
        if (threadId == -5) {
            Log.d(TAG, "thread id -> admin");
            return; // 관리자 사이트의 경우 read talk 보내지 않음
        }
        // Walks from the newest row back. The first received (mode 1) row whose id is above the
        // stored lastTalkId_<threadId> triggers the read receipt. For example, stored 120 and
        // newest 135: unread counts for 121..135 drop, 135 is stored, and ReqReadTalk goes out
        // with low 120 and high 135. A stored value of -1 makes the range start at 0.
        if (cursor.moveToLast())  {
            long lastReadTalkId = AbSetting.getLong(this, String.format("lastTalkId_%d", threadId), -1);
            do {
                int mode = cursor.getInt(TalkDatabaseHelper.TalkColumns.IDX_MODE);
                // The newest sent (mode 2) row seeds lastSendTalk when nothing was sent in this
                // session.
                if (lastSendTalk == null &&  mode == 2) {
                    lastSendTalk = TalkDatabaseHelper.genTalk(cursor);
                }
                long id = cursor.getLong(TalkDatabaseHelper.TalkColumns.IDX_SERVER_ID);
                if (mode == 1) {
                    if (id > lastReadTalkId) {
                        dbHelper.decreaseTalkNonReadCnt(lastReadTalkId + 1, id, threadId, sender, true);
                        AbSetting.putLong(this, String.format("lastTalkId_%d", threadId), id);
                        readTalk(lastReadTalkId, id);
                        talkHandler.sendMessage(talkHandler.obtainMessage(1000 * 3));
                        return;
                    }
                    // Once lastSendTalk is known, rows older than the first received row that is
                    // not newer need no check.
                    if (lastSendTalk != null)   // 내가 마지막으로 보낸 톡 id 기준으로 그 이전 톡들 읽음 처리
                        break;
                } 
            } while (cursor.moveToPrevious());
        }
        // Reached when no receipt was due; keeps the list scrolled to the bottom.
        refreshList();
    }

    void refreshTalkJoinUserData(boolean updateUser) {
        Log.d(TAG, "refreshTalkJoinUserData(" + updateUser  + ")");

        // The summary strings start empty and are rebuilt from the current users.
        name = null;
        nickname = null;
        userid = null;

        for (User user : users) {
            if (user == null) continue;

            // On a full refresh, users missing from the database are inserted with type 2 and
            // known users take their stored type.
            if (updateUser) {
                User dbUser = dbHelper.queryUserByUserid(user.userid);
                if (dbUser == null) {
                    user.type = 2;
                    dbHelper.insertUser(user);
                } else {
                    user.type = dbUser.type;
                }
            }
            if (!user.userid.equals(sender)) {
                // For users sender, A(a) and B(b) this gives name "A,B" and userid "a|b".
                name = (name == null) ? user.name : name + "," + user.name;
                nickname = (nickname == null) ? user.nickname : nickname + "," + user.nickname;
                userid = (userid == null) ? user.userid : userid + "|" + user.userid;
                // 사진 업데이트
                if (!user.userid.equals("soco")) {
                    ReqGetUserPhoto req = new ReqGetUserPhoto();
                    req.userid = user.userid;
                    // Sends the known photo path, or an empty path when no cached file exists; a
                    // cached file is shown at once while the request runs.
                    req.path = (user.profilePhoto == null) ? "" : user.profilePhoto;
                    String profilePhotoPath = TalkActivity.getProfilePhotoPath(this, user.userid);
                    if (Utils.existFile(profilePhotoPath)) {
                        talkAdapter.photos.put(user.userid, Utils.readBmFromFile(profilePhotoPath));
                    } else {
                        req.path = "";
                    }

                    startSubmitParallelWithoutProgress(req);
                }
            }
        }

        // Also fetches photos for talk authors who are no longer participants and have no cached
        // photo yet.
        for (String strId : dbHelper.queryUseridFromTalk(threadId, clientThreadId)) {
            if (!strId.equals(sender) && !talkAdapter.photos.containsKey(strId)) {
                if(strId.equals("soco")) continue;

                ReqGetUserPhoto req = new ReqGetUserPhoto();
                req.userid = strId;

                String profilePhotoPath = TalkActivity.getProfilePhotoPath(this, strId);
                if (Utils.existFile(profilePhotoPath)) {
                    talkAdapter.photos.put(strId, Utils.readBmFromFile(profilePhotoPath));
                } else {
                    req.path = "";
                }
                startSubmitParallelWithoutProgress(req);
            }
        }
    }

    @Override
    void updateTalkJoinUser() {
        Log.d(TAG, "updateTalkJoinUser()");
        // Reloads participants by server id; an empty list closes the screen.
        users = dbHelper.queryUsersByThreadId(threadId, -1);
        if (users.size() == 0) {
            finishWithCancelPush();
        }
        refreshTalkJoinUserData(false);
        // Only the group title is refreshed here.
        if (isGroup()) {
            strId.setText(Utils.getColoredTitle(ThreadsTalkActivity.this, R.string.group_chatting, R.color.color_1,
                    R.string.talk_sub_title, R.color.talk_cnt_color, users.size()));
        }
    }

    /**
     * Page listener with empty callbacks.
     */
    class EmoSliderChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }
    }

    /**
     * Shows at most one grid page of emoticon strings; the separate emos file list feeds the
     * emoticon send path.
     */
    class EmoSliderAdapter extends PagerAdapter {
        /**
         * Page offset for grid indexes; with a single page the offset is 0.
         */
        private int COLS = 8;
        private ArrayList<String> emoticons = new ArrayList<String>();
        LayoutInflater layoutInflater;
        ArrayList<File> emoThumbs = new ArrayList<File>();
        public ArrayList<File> emos = new ArrayList<File>();
        ArrayList<Integer> lastPos = new ArrayList<Integer>();

        public EmoSliderAdapter() {
            layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Loading starts as soon as the adapter exists, so the pager is empty at first.
            new EmoLoaderTask().execute();
        }

        @Override
        public int getCount() {
            // Zero pages until the loader delivers strings, then exactly one.
            return emoticons.size() == 0 ? 0 : 1;
        }

        @Override
        public boolean isViewFromObject(View v, Object object) {
            return v == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            View itemView = layoutInflater.inflate(R.layout.emo_pager_item, container, false);
            GridView g = (GridView) itemView.findViewById(R.id.grid_emo);
            EmoGridAdapter ga = new EmoGridAdapter();
            ga.setPosition(position);
            g.setAdapter(ga);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

        @Override
        public int getItemPosition (Object object){
            // POSITION_NONE makes the pager rebuild its page on notifyDataSetChanged, so the grid
            // appears after loading.
            return POSITION_NONE;
        }

        /**
         * Loads the strings and emoticon files off the UI thread.
         */
        class EmoLoaderTask extends AsyncTask<Void, Void, Void> {
            // Filled in the background; handed to emoticons on the UI thread, where the pager reads it.
            ArrayList<String> loaded = new ArrayList<String>();

            @Override
            protected Void doInBackground(Void... params) {
                // Eighty consecutive code points from base, each turned into a String with
                // Character.toChars, which gives a surrogate pair above 0xFFFF.
                for (int i = 0; i < 80; i++) {
                    final int base = 0x1F600;
                    loaded.add(new String(Character.toChars(base + i)));
                }

                File emoFolder = new File(getCacheDir().getAbsolutePath());
                // In the cache folder, names containing "thumb" are thumbnails and names ending in
                // png or emo are emoticon files.
                for(File f: emoFolder.listFiles()){
                    if(f.getName().contains("thumb"))
                        emoThumbs.add(f);
                    else if(f.getName().endsWith("png"))
                        emos.add(f);
                    else if(f.getName().endsWith("emo"))
                        emos.add(f);
                }
                // The second folder is read only if it exists, and there a thumbnail must end in
                // "thumb".
                if(Utils.existFile(Constant.MECON_PATH)) {
                    emoFolder = new File(Constant.MECON_PATH);
                    File[] files = emoFolder.listFiles();
                    for (File f : files) {
                        if (f.getName().endsWith("thumb"))
                            emoThumbs.add(f);
                        else if (f.getName().endsWith("png"))
                            emos.add(f);
                        else if (f.getName().endsWith("emo"))
                            emos.add(f);
                    }
                }
                // Sorting by name keeps index positions stable across loads.
                Collections.sort(emoThumbs, new com.indra17.lib.Utils.NameAsc());
                Collections.sort(emos, new com.indra17.lib.Utils.NameAsc());

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // emoticons changes only here on the UI thread, then the pager is told to rebuild.
                emoticons.addAll(loaded);
                emoViewPagerAdapter.notifyDataSetChanged();
            }
        }

        /**
         * One grid cell per emoticon string; cells map to flattened indexes through the page
         * offset.
         */
        class EmoGridAdapter extends BaseAdapter {
            int pos = 0;

            void setPosition(int pos) {
                this.pos = pos;
            }

            @Override
            public int getCount() {
                // Counts every string, not one page's worth.
                return emoticons.size();
            }

            @Override
            public Object getItem(int position) {
                // Index is position plus pos*COLS: on page 0, position 5 is entry 5.
                return emoticons.get(position+pos*COLS);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null)
                    v = View.inflate(ThreadsTalkActivity.this, R.layout.emo_pager_gallery_item, null);
                // The flattened index is the tag onClick reads for an emo_pager_gallery_item
                // click.
                v.setTag(pos*COLS + position);
                v.setOnClickListener(ThreadsTalkActivity.this);
                TextView item = (TextView) v.findViewById(R.id.photo);
                item.setText((String) getItem(position));
                return v;
            }
        }
    }
}
