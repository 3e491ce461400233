/*
 * Holds the string constants used to build server URLs: schemes, the host suffix, and request
 * paths that are added after a host. IntroActivity, for example, joins scheme + siteId + com + a
 * path, giving a per-site subdomain. Fields without final, such as SOVC_AD_URL and login_url, can
 * be changed at runtime.
 */
package so1.sp.smartportal13;

public class Link {

    /**
     * Starts with a dot so it can follow a site id as a subdomain: "abc" becomes
     * "abc.portal.example".
     */
    public static final String com = ".portal.example";
    public static final String domain = "portal.example";
    public static final String scheme = "http://";
    public static final String scheme_s = "https://";

    /**
     * A relative path; it needs a scheme and a host before it to form a full URL.
     */
    public static final String SOVC_LOGIN = "/bbs/login.php";					// 로그인 페이지
    public static final String SOVC_SIGNUP = "/page/signup.php";				// 가입 페이지
    public static final String SOVC_NFC = "/member/mobile_homeorder_";			// NFC 페이지
    public static final String SOVC_AUTH = "/member/getrecommend.php";
    public static final String SOVC_SMS_MNG = "/member/message.php";			// SMS 전화번호 관리
    public static final String SOVC_HAND_TO_JOIN = "/member/handtojoin.php";	// 유선가입 요청
    public static final String SOVC_TALK = "/talk/req_talk.php";				// Smart Chat
    public static String SOVC_AD_URL = "/ad_list.html";
    public static final String SOVC_GET_APP_COUNT = "/mobile/getapp_count.php";		// 신규 App 카운트
    public static final String SOVC_SET_APP_COUNT = "/mobile/sendapp_count.php";	// 신규 App 카운트
    public static final String SOVC_WIDGET = "/widget/req_widget.php";				// sovc Widget
    public static final String SOVC_START_TALK = "talk/start_talk.php";

    public static final String SOVC_SET_PUSH_STATE = "/member/set_state.php";    // 푸시 전송 유무 변경

    public static final String SOVC_GIFT_INFO = "/package/gift";

    public static final String SOVC_GET_GIFT_INFO = "/package/gift/adm_gift_get.php";
    public static final String SOVC_SET_GIFT_INFO = "/package/gift/adm_gift_set.php";

    public static final String SOVC_EMO = "/emo/req_emo.php";

    public static final String SOVC_GET_MESSAGE_INFO = "/member/getmessageinfo.php";

    public static final String SOVC_SET_MESSAGE_INFO = "/member/setmessageinfo.php";

    public static final String SOVC_REQ = "/mobile/req.php";

    /**
     * Ends in "id=", so the caller appends the id value directly.
     */
    public static String login_url = "https://join.talkhub.example/snsjoin/?id=";

    public static String talkImagePath = "https://talkhub.example/talk/threads/";

    public static String fileUpload = "/mypage/files_upload_new.php";

    public static String business_url = "/mypage/bcard.php";
}
