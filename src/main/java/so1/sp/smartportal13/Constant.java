package so1.sp.smartportal13;

import android.os.Environment;

import java.io.File;

public class Constant {
    // Talk folders, relative to the files directory (and, for movies, to external storage too).
    public static String TALK_IMG_PATH = "talk_img";
    public static String TALK_MOV_PATH = "talk_mov";
    // Files of the emoticon app (com.apps.mecon) on external storage.
    public static String MECON_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mecon";

    public static String phoneNumber = "";
    public static int vc;
    public static String versionName = "";
    public static boolean doPushNotify;

    // Profile placeholders, picked by user id.
    public static int[] noProfileImgs = {
            R.drawable.no_profile_1, R.drawable.no_profile_2, R.drawable.no_profile_3
    };
}
