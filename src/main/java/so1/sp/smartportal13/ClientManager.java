/*
 * Turns incoming push payloads into local chat-database changes, server requests, notifications
 * and broadcasts. handle() reads the payload's tag and then either updates the TalkDatabaseHelper
 * store directly or sends a Client request. Replies come back through submitListener, which stores
 * talks and members and then starts the next queued request. The class is a process-wide
 * singleton. init() must run before startSubmit(), and handle() calls init() on its own when no
 * client exists. Talk and join-user requests share reqQue, so only one of them is in flight at a
 * time.
 */
package so1.sp.smartportal13;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import so1.sp.smartportal13.Client.OnSubmitListener;
import so1.sp.smartportal13.Client.Req;
import so1.sp.smartportal13.Client.ReqAuth;
import so1.sp.smartportal13.Client.ReqGetEventImage;
import so1.sp.smartportal13.Client.ReqGetTalk;
import so1.sp.smartportal13.Client.ReqGetThreadJoinUsers;
import so1.sp.smartportal13.Client.Res;
import so1.sp.smartportal13.Client.ResAuth;
import so1.sp.smartportal13.Client.ResGetEventImage;
import so1.sp.smartportal13.Client.ResGetTalk;
import so1.sp.smartportal13.Client.ResGetThreadJoinUsers;
import so1.sp.smartportal13.talk.BaseTalkActivity;
import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.Talk;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;
import so1.sp.smartportal13.talk.ThreadsTalkActivity;

public class ClientManager
{

	/**
	 * Created lazily by getInstance(); every caller shares this object, its queue and its client.
	 */
	private static ClientManager instance;
	
	/**
	 * Stays null until init() runs; startSubmit() uses it without a null check.
	 */
	private Client client;
	/**
	 * Set only by init(); submitListener reads it for database, string and broadcast calls and
	 * does nothing while it is null.
	 */
	private Context mContext;
	/**
	 * Serial queue of ReqGetTalk and ReqGetThreadJoinUsers requests, where index 0 is the request
	 * in flight; event-image and auth requests never enter it.
	 */
	private ArrayList<Req> reqQue;
	
	/**
	 * Bound to the main looper so the Toasts posted from handle() run on the main thread, whatever
	 * thread handle() is called on.
	 */
	private Handler handler;
	
	/* 푸쉬 구분 태그 */
	public static final String PUSH_DIALOG = "00001";
	/**
	 * PUSH_EVENT is the only tag in handle()'s fallback branch that fetches an image before
	 * notifying; PUSH_DIALOG and any unknown tag notify with the text at once.
	 */
	public static final String PUSH_EVENT = "00002";
	public static final String PUSH_REQ_TALK = "00003";
	public static final String PUSH_TALK_READ = "00004";
	public static final String PUSH_TALK_INVITE = "00005";
	public static final String PUSH_TALK_EXIT = "00006";
	public static final String PUSH_TALK_SET_LEADER = "00007";
	public static final String PUSH_TALK_REMOVE_TALK = "00008";
	public static final String PUSH_TALK_NOTICE = "00009";

	private static final String TAG = "ClientManager";
	
	private ClientManager()
	{
		reqQue = new ArrayList<>();
		handler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Synchronized so two threads racing on the first call cannot create two instances with
	 * separate queues.
	 */
	public synchronized static ClientManager getInstance()
	{
		if (instance == null)
			instance = new ClientManager();
		
		return instance;
	}
	
	/**
	 * Each call replaces the client, and the new one reports to the same submitListener field.
	 */
	public void init(Context context)
	{
		mContext = context;	

		client = new Client(context);
		client.setOnSubmitListener(submitListener);
	}
	
	public void startSubmit(Context context, String regId) //auth
	{
		Log.d(TAG, "startSubmit() ReqAuth");
		// A null or empty registration id sends nothing and stores nothing.
		if (regId != null && regId.length() > 0)
		{
			/* 글로벌에 regid를 저장 */
			AbSetting.putString(context, "REG_ID", regId);
			
			String hp = AbSetting.getPhoneNumber(context);
			// Any exception while building or sending the auth request is logged and swallowed, so
			// no ReqAuth goes out and the listener never broadcasts ACTION_AUTH.
			try
			{
				ReqAuth auth = new ReqAuth();
				auth.hp = hp;
				auth.regId = regId;
				client.startSubmit(auth);
			}
			catch (Exception e)
			{
				Log.d(TAG, "permission check failed");
			}
		}
	}
	
	public void handle(Context context, Map<String, String> data)
	{

		Log.d(TAG, "handle()");
		
		if (client == null)
			init(context);
		
		if (client == null || data == null)
		{
			Log.e(TAG, "client or data is null");
			return;
		}
		
		// Every tag needs a sender userid; without one the push is dropped before the tag is even
		// read.
		String sender = data.get("userid");
		if(sender == null || sender.isEmpty()){
			Log.e(TAG,"nothing in push data.");
			return;
		}
		String userid = AbSetting.getString(context, "userid");

		try
		{
			String msg = data.get("message"); //푸시 메시지
			String url = data.get("url");  //푸시에 들어있는 url 정보
			String imgUrl = data.get("image_url"); //푸시에 들어있는 이미지Url
			String title = data.get("title");
			
			if (title == null)
				title = context.getResources().getString(R.string.app_name);

			String tag = data.get("tag"); //Event에서 날라오는 PUSH일때는 00002
			
			if (tag == null || tag.isEmpty()) {
				Log.e(TAG, "Invalid tag");
				return;
			}
			Log.d(TAG, "userid: " + userid + ", sender: " + sender + "tag: " + tag);
			String userName = data.get("username");
			long threadId = -1;
			try
			{
				threadId = Long.parseLong(data.get("thread_id"));
			}
			catch (Exception e)
			{
				Log.e(TAG, "Long.parseLong()", e);
				return;
			}

			long id = -1;
			// A missing or bad id is tolerated here and leaves id at -1, because only some tags
			// need it; those branches parse it again and stop themselves.
			try
			{
				id = Long.parseLong(data.get("id"));
			}
			catch (Exception e)
			{
				Log.e(TAG, "Long.parseLong()", e);
			}
			
			// This check and the thread_id parse above apply to every tag, so an event or dialog
			// push without a positive thread_id is dropped too.
			if (threadId <= 0)
			{
				Log.e(TAG, "threadId    0보다작음     ");
				return;
			}
			
			if (tag.equals(PUSH_REQ_TALK))
			{				
				// Reparsed strictly, so a missing id throws NumberFormatException, the outer catch
				// swallows it and nothing is queued.
				id = Long.valueOf(data.get("id"));
				if (id <= 0)
				{
					return;
				}
				
				Log.d(TAG, "id:" + id);
				
				ReqGetTalk req = new ReqGetTalk();
				req.id = id;
				req.threadId = threadId;
				
				reqQue.add(req);
				// Sent only when the queue was empty before this add; otherwise the listener
				// starts it once the earlier requests finish. Example: two pushes arrive together,
				// the first makes size 1 and is sent, the second makes size 2 and waits.
				if (reqQue.size() == 1)
					client.startSubmit(req);
			}
			else if (tag.equals(PUSH_TALK_READ))
			{
				long lowId = Long.valueOf(data.get("low_id"));
				id = Long.valueOf(data.get("id"));
				if (id <= 0)
				{
					return;
				}
					
				// A real id makes refreshTalk lower the unread counts above lowId up to id and
				// broadcast a read event.
				refreshTalk(context, lowId, id, threadId, sender);
			}
			else if (tag.equals(PUSH_TALK_INVITE))
			{
				ReqGetThreadJoinUsers req = new ReqGetThreadJoinUsers();
				req.sender = userid;
				req.threadId = threadId;
				req.inviter = sender;
				// Snapshot of the members before the invite; the listener treats anyone in the
				// reply who is missing from this list as newly invited.
				req.users = TalkDatabaseHelper.getInstance(context).queryUsersByThreadId(threadId, -1);
				
				reqQue.add(req);
				if (reqQue.size() == 1)
					client.startSubmit(req);
			}
			else if (tag.equals(PUSH_TALK_EXIT))
			{
				final TalkDatabaseHelper dbHelper = TalkDatabaseHelper.getInstance(context);
				
				int ban = Integer.valueOf(data.get("ban"));
				long lowId = Integer.valueOf(data.get("low_id"));
				
				//푸시에러 예외처리
				if (ban < 0 || ban > 1) return;
				
				// The sender is this device's own user, so the whole local thread is removed after
				// a Toast naming the others.
				if (userid.equals(sender))
				{
					final ArrayList<User> busers = dbHelper.queryUsersByThreadId(threadId, -1);
					if (busers.size() == 0) return;
					
					int cnt = 0;
					final StringBuilder bannedUserList = new StringBuilder();
					for (User u : busers)
					{
						if (u.userid.equals(sender)) continue;
						// Names at most the first two other members and counts all of them; a
						// custom nick wins over the name when it is set.
						if (cnt < 2)
						{
							if (bannedUserList.length() > 0) bannedUserList.append(",");
							bannedUserList.append((u.customNick == null || u.customNick.isEmpty()) ? u.name : u.customNick);
						}
						cnt++;
					}
					
					// Above two, the count becomes the number of members not named. Example: five
					// others give two names and users = 3; one or two others keep cnt unchanged.
					if (cnt > 2) cnt = cnt - 2;
					
					final int users = cnt;
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(context, String.format(context.getString(R.string.banned_from_chat), bannedUserList.toString(), users), Toast.LENGTH_LONG).show();
						}
					});
					deleteThread(dbHelper, threadId);
				}
				else
				{
					Utils.Logging("PUSH_TALK_EXIT 2");
					final ArrayList<User> busers = dbHelper.queryUsersByThreadId(threadId, -1);
					// With one or two local members, one leaving leaves no one to talk to, so the
					// thread is deleted instead of being updated.
					if (busers.size() > 0 && busers.size() <= 2)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(context, R.string.no_chat_user, Toast.LENGTH_LONG).show();
							}
						});	
						deleteThread(dbHelper, threadId);
					}
					else
					{
						// The leaver's record is read before its join row is removed so the system
						// message can use its nick or name.
						User suser = dbHelper.queryUserByUserid(sender);
						dbHelper.deleteTalkJoinUserByUserid(threadId, sender);
						String normalUser = String.format(context.getString(R.string.system_username_normal), (suser.customNick == null || suser.customNick.isEmpty()) ? suser.name : suser.customNick);
						String systemMsg = normalUser + context.getString(R.string.system_exit_postfix);
						dbHelper.insertSystemMsg(systemMsg, threadId, -1, System.currentTimeMillis());
						// Talks above lowId were still counted as unread by the leaver, so their
						// counts drop by one.
						dbHelper.decreaseTalkNonReadCntOverLowId(lowId, threadId);
						
						refreshTalk(context, -1, -1, threadId, null);
					}
				}
				
				// Runs for every exit outcome, including deleted threads, so open screens reload
				// their member list.
				refreshTalkJoinUser(context, threadId);
			}
			else if (tag.equals(PUSH_TALK_SET_LEADER))
			{
				Utils.Logging("PUSH_TALK_SET_LEADER start");
				int type = Integer.valueOf(data.get("set"));
				if(type > 1 || type < 0){
					return;
				}
				TalkDatabaseHelper dbHelper = TalkDatabaseHelper.getInstance(context);
				// set = 1 stores join type 2 for the sender and set = 0 stores 0; other values
				// returned above.
				dbHelper.updateTalkJoinUserWithType(type == 1 ? 2 : 0, sender, threadId);
				refreshTalkJoinUser(context, threadId);
				
				Utils.Logging("PUSH_TALK_SET_LEADER finish");
			}
			else if (tag.equals(PUSH_TALK_REMOVE_TALK))
			{
				Utils.Logging("PUSH_TALK_REMOVE_TALK start");
				id = Long.valueOf(data.get("id"));
				if (id <= 0)
					return;
				
				TalkDatabaseHelper dbHelper = TalkDatabaseHelper.getInstance(context);
				dbHelper.deleteTalkByServerIdAndThreadId(id, threadId);
				// Once the removed talk is gone, the newest remaining talk becomes the thread's
				// date and preview; with none left, the empty thread is deleted.
				Talk last = dbHelper.queryTalkWhichLastInserted(threadId);
				if (last != null)
				{
					TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
					thread.date = last.date;
					thread.last = last.body;
					
					dbHelper.updateThread(thread, threadId);
				}
				else
				{
					deleteThread(dbHelper, threadId);
				}
				
				Utils.cancelPushByThreadId(context, threadId);
				refreshTalk(context, -1, -1, threadId, null);
			}
			else if (tag.equals(PUSH_TALK_NOTICE))
			{
				// Notices sent by this device's own user are ignored.
				if (sender.equals(userid))
					return;
				
				Talk talk = new Talk();
				talk.serverId = id;
				talk.strId = sender;
				talk.name = userName;
				talk.nickname = "";
				if (url != null && !url.isEmpty())
				{
					String fullUrl = url;
					if (!(url.startsWith("http://") || url.startsWith("https://"))) {
						String nullOrSlash = "";
						if (url.charAt(0) != '/')
							nullOrSlash = "/";
						fullUrl = "http://" + Constant.phoneNumber + ".portal-host.example" + nullOrSlash  + url;								
					}
					msg = msg.replace(url, fullUrl);
				}
				talk.body = msg;
				talk.date = System.currentTimeMillis();
				talk.nonReadCnt = 1;
				// The image URL picks the talk type: 3 for an image file, 4 for mp4 video,
				// otherwise (none given for a text notice) 1 for text.
				if (imgUrl == null) imgUrl = "";
				if (imgUrl.contains(".jpg") || imgUrl.contains(".png") || imgUrl.contains(".jpeg")) {
                    talk.type = 3;
                    // A failed download leaves path null while the talk is still stored as type 3.
                    talk.path = saveServerImage(context, imgUrl);
                }
				else if(imgUrl.contains(".mp4")){
				    //동영상 다운받기
                    talk.type = 4;
                    talk.path = downloadSaveVideo(context, imgUrl);
                }
				else
					talk.type = 1;
				talk.mode = 1;
				talk.threadId = threadId;
				
				TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
				thread.id = talk.threadId;
				thread.date = talk.date;
				thread.last = talk.body;
				
				final TalkDatabaseHelper dbHelper = TalkDatabaseHelper.getInstance(context);
				
				User u = new User();
				u.name = talk.name;
				u.siteid = sender;
				u.userid = sender;
				// The sender is inserted or refreshed as a type-2 user, and then both the sender
				// and this user are made members with join type 0.
				u.type = 2;
				
				if (dbHelper.queryUserByUserid(u.userid) == null)
					dbHelper.insertUser(u);
				else
					dbHelper.updateUserByUserid(u, u.userid);
				dbHelper.insertTalkJoinUser(sender, 0, threadId);
				dbHelper.insertTalkJoinUser(userid, 0, threadId);
				
				// A new thread takes the client id that insertThread returns; an existing one is
				// updated and its client id is read back, so the talk is always linked to a local
				// thread row.
				if (dbHelper.queryThreadById(talk.threadId) == null)
				{
					talk.clientThreadId = dbHelper.insertThread(thread);
					dbHelper.insertTalk(talk);
				}
				else
				{
					dbHelper.updateThread(thread, talk.threadId);
					talk.clientThreadId = dbHelper.queryThreadById(talk.threadId).clientId;
					dbHelper.insertTalk(talk);
				}

				Thread.sleep(100);

				// Uses the PUSH_REQ_TALK tag, so the notification is built like an ordinary talk
				// push.
				generateNotification(context, PUSH_REQ_TALK, talk.body, null, talk.name, talk.threadId);
				refreshTalk(context, -1, -1, talk.threadId, talk.strId);
			}
			else 
			{
				final String imageUrl = data.get("image_url");
				
				// An event push with an image is sent straight to the client, outside the queue;
				// the listener then shows it as a big-picture notification.
				if (tag != null && tag.equals(PUSH_EVENT)
						&& imageUrl != null && !imageUrl.isEmpty())
				{
					ReqGetEventImage req = new ReqGetEventImage();
					req.tag = tag;
					req.msg = msg;
					req.url = url;
					req.title = title;
					req.imgUrl = imageUrl;
					
					client.startSubmit(req);
				}
				else
				{
					// Non-talk pushes pass threadId -1, which skips the per-thread notify check.
					generateNotification(context, tag, msg, url, title, -1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	private OnSubmitListener submitListener = new OnSubmitListener()
	{	
		@Override
		public void onSubmit(Req req, Res res)
		{			
			// Returns before any dequeue, so while mContext is null a queued request stays at the
			// head and the ones behind it are not started.
			if (mContext == null)
			{
				
				Log.e(TAG, "mContext is null");
				return;
			}
			
			if (res.err != 0)
			{
				Log.e("SmartPortal", "GCMIntentService write error:" + res.err);		
				// A failed talk or join-user request leaves the queue head too, so the next one starts.
				if (reqQue.size() > 0 && reqQue.get(0) == req)
				{
					reqQue.remove(0);
					if (reqQue.size() > 0)
						client.startSubmit(reqQue.get(0));
				}
				return;
			}	
			
			if (req instanceof ReqGetEventImage)
			{
				Utils.Logging("ReqGetEventImage");
				ReqGetEventImage request = (ReqGetEventImage) req;
				ResGetEventImage response = (ResGetEventImage) res;
				generateNotification(mContext, request.tag, request.msg, request.url, request.title, -1, response.bm);
			}
			else if (req instanceof ReqGetTalk)
			{
				Utils.Logging("ReqGetTalk start");
				ReqGetTalk request = (ReqGetTalk) req;
				ResGetTalk response = (ResGetTalk) res;
								
				// Assumes this talk request is the queue head, which the one-at-a-time rule in
				// handle() keeps true.
				if (reqQue.size() > 0)
					reqQue.remove(0);
				
				// A threadId of -1 from the server means no usable talk; the next queued request
				// still starts so the queue does not stall.
				if (response.threadId == -1)
				{
					if (reqQue.size() > 0)
						client.startSubmit(reqQue.get(0));
					
					Log.e("SmartPortal", "get Talk, wrong threadId(-1)");
					return;
				}
				
				Talk talk = new Talk();
				talk.serverId = request.id;
				talk.strId = response.strId;
				talk.name = response.name;
				talk.nickname = response.nickname;
				talk.body = response.body;
				talk.date = System.currentTimeMillis();
				talk.nonReadCnt = response.nonReadCnt;
				talk.type = response.type;
				talk.mode = 1;
				talk.threadId = response.threadId;
				
				String path = "";
				if (talk.type == 3)
				{
					ThreadsTalkActivity.imgThreadFolder = Constant.TALK_IMG_PATH + File.separator + response.threadId;
					// The stored path is the thread's media folder plus the last segment of the
					// server path. Example: "x/y/pic.jpg" adds "/pic.jpg".
					path = ThreadsTalkActivity.getImgThreadFolder(mContext, talk.threadId + "") 
							+ response.path.substring(response.path.lastIndexOf("/"));
					talk.path = path;
				}
				else if (talk.type == 4) {
                    ThreadsTalkActivity.movThreadFolder = Constant.TALK_MOV_PATH + File.separator + response.threadId;
                    path = ThreadsTalkActivity.getMovThreadFolder(mContext, talk.threadId + "")
                            + response.path.substring(response.path.lastIndexOf("/"));
                    talk.path = path;
                }
				
				TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
				thread.id = talk.threadId;
				thread.date = talk.date;
				thread.last = talk.body;
				
				TalkDatabaseHelper dbHelper = TalkDatabaseHelper.getInstance(mContext);
				// A thread unknown on this device needs its member list before it can be shown, so
				// the notification is deferred to the join-users reply.
				if (dbHelper.queryThreadById(talk.threadId) == null)
				{
					Utils.Logging("ReqGetTalk 1");
					talk.clientThreadId = dbHelper.insertThread(thread);
					dbHelper.insertTalk(talk);
									 
					Utils.Logging("ReqGetTalk 2");
					Utils.createFolderInFiles(mContext, Constant.TALK_IMG_PATH + File.separator + thread.id);
                    Utils.createFolderInFiles(mContext, Constant.TALK_MOV_PATH + File.separator + thread.id);
					String itemPathMov = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + Constant.TALK_MOV_PATH  + File.separator  + thread.id;

					Utils.createFolderInExternal(mContext, itemPathMov);
                    // A newly created thread sets the push setting to 1, so notifications are on,
                    // unless a push setting (the user's choice) is stored already.
                    if (!AbSetting.pref(mContext).contains("push")) AbSetting.putInt(mContext, "push", 1);

					if (talk.type == 3)
					{
						Utils.writeByteArryToFile(response.image, path);
					}
					else if (talk.type == 4) {
                        Utils.writeByteArryToFile(response.image, path);
                    }
					
					ReqGetThreadJoinUsers joinReq = new ReqGetThreadJoinUsers();
					joinReq.talk = talk;
					joinReq.sender = AbSetting.getString(mContext, "userid");
					joinReq.threadId = talk.threadId;
					
					// Put at the front and sent at once: the talk request has already left the
					// queue, so this becomes the head in flight and the others keep waiting behind
					// it.
					reqQue.add(0, joinReq);
					
					client.startSubmit(joinReq);
					Utils.Logging("ReqGetTalk 3");
				}
				else
				{	
					Utils.Logging("ReqGetTalk 4");
					if (talk.type == 3)
					{
						Utils.writeByteArryToFile(response.image, path);
					}
					else if (talk.type == 4) {
                        Utils.writeByteArryToFile(response.image, path);
                    }
					
					dbHelper.updateThread(thread, talk.threadId);
					TalkDatabaseHelper.Thread tt = dbHelper.queryThreadById(talk.threadId);
					Utils.Logging("ReqGetTalk 5");
					Talk last = dbHelper.queryLastTalkByThreadIdAndServerId(talk.threadId, talk.serverId);
					// When the helper returns a talk for this thread and server id, the new talk's
					// date goes one millisecond past it so it sorts after that entry.
					if (last != null) talk.date = last.date + 1;
					talk.clientThreadId = tt.clientId;
					dbHelper.insertTalk(talk);
					
					generateNotification(mContext, PUSH_REQ_TALK, talk.body, null, talk.name, talk.threadId);
					refreshTalk(mContext, -1, -1, talk.threadId, talk.strId);
					
					// The known-thread path is finished here, so the next queued request starts.
					if (reqQue.size() > 0)
						client.startSubmit(reqQue.get(0));	
					Utils.Logging("ReqGetTalk 6");
				}
				
				Utils.Logging("ReqGetTalk finish");
			}
			else if (req instanceof ReqGetThreadJoinUsers)
			{
				Utils.Logging("ReqGetThreadJoinUsers start");
				ReqGetThreadJoinUsers request = (ReqGetThreadJoinUsers) req;
				ResGetThreadJoinUsers response = (ResGetThreadJoinUsers) res;
				
				TalkDatabaseHelper dbHelper = TalkDatabaseHelper.getInstance(mContext);

				// The group flag is stored even when the reply lists no users.
				dbHelper.updateThreadGroup(response.isGroup, request.threadId);
				if (response.users != null && response.users.size() > 0)
				{
					Utils.Logging("ReqGetThreadJoinUsers 1");
					StringBuilder sb = new StringBuilder();
					StringBuilder inviterSb = new StringBuilder();
					// Only the join request built for a new thread carries a talk, and only group
					// threads get the invite system message.
					boolean inviteFlag = (request.talk != null) && (response.isGroup == 1);
					// inviter is set only by the PUSH_TALK_INVITE branch, which also fills
					// request.users, so the loop below can read that list safely.
					boolean inviterFlag = (request.inviter != null && !request.inviter.isEmpty());
					String inviteeUserName = null;
					String inviterUserName = null;
					String from = "";
					Utils.Logging("ReqGetThreadJoinUsers 2");
					// All user, membership and system-message writes below commit together.
					dbHelper.beginTransaction();
					for (User u : response.users)
					{
						User su = dbHelper.queryUserByUserid(u.userid);
						if (su == null)
						{
							// A user not yet stored is inserted as type 4 when it is this device's
							// user and as type 2 otherwise.
							if (u.userid.equals(AbSetting.getString(mContext, "userid")))
							{
								u.type = 4;
							}
							else
							{
								u.type = 2;
							}
						
							dbHelper.insertUser(u);
						}

						// Updates the member's join type first and inserts a membership row only
						// when no row was updated.
						boolean b = dbHelper.updateTalkJoinUserWithType(u.chatType, u.userid, request.threadId);
						Log.d("SmartPortal", "GCMIntentService, update TalkJoinUser :" +b);
						if(!b)
						{
							Log.d("SmartPortal", "GCMIntentService, insert TalkJoinUser :"
									+ dbHelper.insertTalkJoinUser(u.userid, u.chatType, request.threadId));
						}
						if (inviteFlag)
						{
							from = "";
							if (sb.length() > 0)
							{
								from = ", ";
							}
						
							// In the new-thread message the member with chatType 1 is named as the
							// inviter; everyone else is listed, separated by ", ".
							if(u.chatType == 1){
								inviteeUserName = u.name;
							}
							else{
								from += String.format(mContext.getString(R.string.system_username_normal),
										(su != null) ? ((su.customNick != null && !su.customNick.trim().isEmpty()) ? su.customNick : su.name)
												: ((u.customNick != null && !u.customNick.trim().isEmpty()) ? u.customNick : u.name));
								sb.append(from);
							}

						}
						
						if (inviterFlag)
						{
							if (u.userid.equals(request.inviter))
							{
								inviterUserName = u.name;
							}
							else
							{
								boolean flag = false;
								for (User t: request.users)
									if (t.userid.equals(u.userid))
									{
										flag = true;
										break;
									}
									// A member missing from the pre-invite snapshot was just
									// invited and is added to the inviter's message.
									if (!flag)
									{
										from = "";
										if (inviterSb.length() > 0)
										{
											from = ", ";
										}
										from += String.format(mContext.getString(R.string.system_username_normal),
												(su != null) ? ((su.customNick != null && !su.customNick.isEmpty()) ? su.customNick : su.name)
														: ((u.customNick != null && !u.customNick.isEmpty()) ? u.customNick : u.name));
										inviterSb.append(from);
									}
							}
						}
					}

					if (inviteFlag)
					{
						sb.insert(0, String.format(mContext.getString(R.string.system_invite_inviter), inviteeUserName) + " ");
						sb.append(mContext.getString(R.string.system_invite_postfix));
						// Dated one millisecond before the first talk, so the invite line sorts
						// just above it in the new thread.
						dbHelper.insertSystemMsg(sb.toString(), request.threadId, request.talk.clientThreadId, request.talk.date - 1);
					}
					
					if (inviterFlag)
					{
						inviterSb.insert(0, String.format(mContext.getString(R.string.system_invite_inviter), inviterUserName) + " ");
						inviterSb.append(mContext.getString(R.string.system_invite_postfix));
						dbHelper.insertSystemMsg(inviterSb.toString(), request.threadId, -1, System.currentTimeMillis());
					}
					
					dbHelper.setTransactionSuccessful();
					dbHelper.endTransaction();
					Utils.Logging("ReqGetThreadJoinUsers 3");
					
					// With a talk, this reply finishes the new-thread path, so the notification
					// deferred there is shown now.
					if (request.talk != null)
					{
						generateNotification(mContext, PUSH_REQ_TALK, request.talk.body, null, request.talk.name, request.threadId);
						refreshTalk(mContext, -1, -1, request.threadId, null);
					}
					else
					{
						refreshTalkJoinUser(mContext, request.threadId);
						if (inviterFlag)
							refreshTalk(mContext, -1, -1, request.threadId, null);
					}
					Utils.Logging("ReqGetThreadJoinUsers 4");
				}
				
				// The join request is the head in flight; it is removed and the next one starts,
				// whether or not users came back.
				if (reqQue.size() > 0)
				{
					reqQue.remove(0);
					if (reqQue.size() > 0)
						client.startSubmit(reqQue.get(0));
				}
				
				Utils.Logging("ReqGetThreadJoinUsers finish");
			}
			else if (req instanceof ReqAuth) {
				Utils.Logging("ReqAuth start");
                final ResAuth rsp = (ResAuth) res;

                Intent intent = new Intent(IntroActivity.ACTION_AUTH);
                intent.putExtra("res", rsp.resEntity);
                // Sent with IntroActivity.PERMISSION_AUTH, so only receivers that hold that
                // permission get the auth result.
                mContext.sendBroadcast(intent, IntroActivity.PERMISSION_AUTH);
            }
        }
    };

	/**
	 * Notification을 생성한다.
	 * 
	 * @param context
	 *            context
	 * @param msg
	 *            msg
	 * @param url
	 *            url
	 */
	private static void generateNotification(Context context, String tag,
			String msg, String url, String title, long threadId)
	{
		Log.d(TAG, "generateNotification 1");
		Utils.Logging("generateNotification");
		// A stored value of 0 stops here; every other value goes on to the full builder, which
		// checks it again.
		int pushAlarm = AbSetting.getInt(context, "push");
		if(pushAlarm == 0)
			return;
		
		generateNotification(context, tag, msg, url, title, threadId, null);
	}
	
	private static void generateNotification(Context context, String tag,
			String msg, String url, String title, final long threadId, Bitmap bp)
	{
		Log.d(TAG, "generateNotification 2");
		// Thread pushes obey the thread's own notify flag, and a value of 0 mutes that thread
		// alone.
		if (threadId != -1)
		{
			TalkDatabaseHelper dbHelper = TalkDatabaseHelper.getInstance(context);
			
			TalkDatabaseHelper.Thread t = dbHelper.queryThreadById(threadId);
			if (t.notify == 0)
				return;
		}		
		int pushAlarm = AbSetting.getInt(context, "push");
		if(pushAlarm < 1)
		{
			Log.d(TAG, "push key < 1");
			return;
		}	
		
		Intent intent = new Intent(context, TalkActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("message", msg);
        intent.putExtra("title", title);
        intent.putExtra("tag", tag);
        intent.putExtra("threadId", threadId);

        // Using the intent's hash code as the request code gives each notification its own
        // PendingIntent, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, intent.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Records the fixed notification id and the thread of the latest notification in the
		// settings.
		AbSetting.putInt(context, "pushID", 13579);
		AbSetting.putLong(context, "pushThreadId", threadId);

		NotificationCompat.Builder mBuilderC = new NotificationCompat.Builder(context)
				.setContentTitle(title).setContentText(msg)
				.setSmallIcon(R.mipmap.ic_stat_notify)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher))
				.setAutoCancel(true).setContentIntent(pendingIntent);

		// From Android O the sound comes from the channel, so a sound is set directly only on
		// older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilderC.setChannelId(MainActivity.PUBLIC_CHANNEL_ID);
		} else {
			mBuilderC.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}

		if (bp != null)
		{
			NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle();
			bps.setBigContentTitle(title).bigPicture(bp).setSummaryText(null);
			mBuilderC.setStyle(bps).setSubText(Utils.getColoredText(context, context.getString(R.string.push_bigstyle_subtext), R.color.talk_ab_background));
		}
		else
		{
			if (msg.length() > 20)
			{
				NotificationCompat.BigTextStyle bps = new NotificationCompat.BigTextStyle();
				bps.bigText(msg).setBigContentTitle(title).setSummaryText(null);
				mBuilderC.setStyle(bps).setSubText(Utils.getColoredText(context, context.getString(R.string.push_bigstyle_subtext), R.color.talk_ab_background));
			}
			else
			{
				Utils.Logging("generateNotification 5");
				NotificationCompat.BigTextStyle bps = new NotificationCompat.BigTextStyle();
				bps.bigText(msg).setBigContentTitle(title).setSummaryText(null);
				mBuilderC.setStyle(bps).setSubText(Utils.getColoredText(context, context.getString(R.string.push_bigstyle_subtext), R.color.talk_ab_background));
			}
		}
		
		// The id is constant, so each new notification replaces the one shown before it.
		nm.notify(13579, mBuilderC.build());
	}
	
	void refreshTalk(Context context, long lowId, long id, long threadId, String sender)
	{
		Intent intent;
		
		Utils.Logging("refreshTalk start");
		
		TalkDatabaseHelper dbHelper = TalkDatabaseHelper.getInstance(context);
		// An id above -1 marks read receipts. The unread counts for this thread are lowered from
		// lowId + 1 up to id, with sender passed to the helper. Example: lowId 10 and id 15 start
		// at 11.
		if (id > -1)
		{
			dbHelper.decreaseTalkNonReadCnt_new(lowId + 1, id, threadId, sender, false);
			intent = new Intent(BaseTalkActivity.ACTION_TALK_READ);
		}
		else
		{
			intent = new Intent(BaseTalkActivity.ACTION_NEW_TALK_SAVED);
		}
		
		intent.putExtra("threadId", threadId);
		context.sendBroadcast(intent);
		// ACTION_NEW_TALK is always sent besides the thread-specific broadcast, and it carries no
		// thread id.
		context.sendBroadcast(new Intent(BaseTalkActivity.ACTION_NEW_TALK));
	}
	
	private void refreshTalkJoinUser(Context context, long threadId)
	{
		Utils.Logging("refreshTalkJoinUser start");
		
		Intent intent = new Intent(BaseTalkActivity.ACTION_CHANGE_TALK_JOIN_USER);
		intent.putExtra("threadId", threadId);
		context.sendBroadcast(intent);	
		
		Utils.Logging("refreshTalkJoinUser finish");
	}
	
	private void deleteThread(TalkDatabaseHelper dbHelper, long threadId)
	{
		// Talks and memberships are removed before the thread row itself.
		dbHelper.deleteTalksByThreadId(threadId);
		dbHelper.deleteTalkJoinUserByThreadId(threadId);
		dbHelper.deleteThreadById(threadId);
	}


	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		// Canonical paths resolve "..", so a name that climbs out of the folder fails. Example:
		// "TalkImg/../x.jpg" becomes ".../files/x.jpg" and is rejected.
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Adding the separator stops a sibling like "TalkImg2" from matching "TalkImg", and the
		// folder itself does not count as inside.
		return filePath.startsWith(folderPath + File.separator);
	}

	public static String saveServerImage(Context context, String serverUrl)
	{
		Bitmap bp = null;

		try
		{
			URL url = new URL(serverUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			System.out.println("saveServerImage ======> ");
			// Any status other than 200 falls through and returns null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				InputStream in = conn.getInputStream();
				// The image is decoded into memory and written again as JPEG at quality 80,
				// whatever format the server sent.
				bp = BitmapFactory.decodeStream(in);
				in.close();
				conn.disconnect();
				System.out.println("saveServerImage bitmap ====> " + bp);
				if (bp == null)
					return null;
				File sendFile;
				try
				{
					File imageFolder = new File(context.getFilesDir().getAbsolutePath() + File.separator
							+ Constant.TALK_IMG_PATH);
					sendFile = new File(context.getFilesDir().getAbsolutePath() + File.separator
							+ Constant.TALK_IMG_PATH + File.separator + serverUrl.replace(Link.talkImagePath, ""));
					System.out.println("saveServerImage  sendFile =====> " + sendFile.getPath());
					// The written path must stay inside the image folder; otherwise nothing is
					// written and null is returned.
					if (!isInsideFolder(imageFolder, sendFile))
					{
						Log.e(TAG, "saveServerImage: invalid file path");
						return null;
					}

					if (!sendFile.exists())
					{
						sendFile.getParentFile().mkdirs();
						sendFile.createNewFile();
					}
					FileOutputStream out = new FileOutputStream(sendFile);
					bp.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.flush();
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return null;
				}
				// The absolute path is returned only after the JPEG has been written and closed.
				return sendFile.getAbsolutePath();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

    public  String  downloadSaveVideo(Context context, String serverUrl) {

        // The video is copied raw in 4 KB chunks, without being decoded.
        byte[] buffer = new byte[4096];

        try
        {
            URL url = new URL(serverUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(60000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                InputStream in = conn.getInputStream();
                try
                {
                    // Saved under the package folder in Android/data on external storage, in
                    // TalkVideo, named by the URL without Link.talkImagePath.
                    File sendFile = new File(Environment.getExternalStorageDirectory() +
                            "/Android/data/" + context.getPackageName() +
                            File.separator
                            + "TalkVideo/" + serverUrl.replace(Link.talkImagePath, ""));
                    System.out.println("downloadSaveVideo  sendFile =====> " + sendFile.getPath());
                    File videoFolder = new File(Environment.getExternalStorageDirectory() +
                            "/Android/data/" + context.getPackageName() +
                            File.separator + "TalkVideo");
                    // The same containment check as for images, against the TalkVideo folder.
                    if (!isInsideFolder(videoFolder, sendFile))
                    {
                        Log.e(TAG, "downloadSaveVideo: invalid file path");
                        in.close();
                        return null;
                    }
                    if (!sendFile.exists())
                    {
                        sendFile.getParentFile().mkdirs();
                        sendFile.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(sendFile);
                    try
                    {
                        int n;
                        // read() returns -1 at the end of the stream, which ends the loop.
                        while ( (n = in.read( buffer ) ) > 0 ) {
                            out.write( buffer, 0, n );
                        }
                        out.flush();
                    }
                    finally
                    {
                        out.close();
                    }

                    System.out.println("downloadSaveVideo  sendFile =====> " + sendFile.getAbsolutePath());
                    return sendFile.getAbsolutePath();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return null;
                }
                finally
                {
                    // The input stream and the connection are closed on every path after the 200
                    // check, including IOException returns.
                    in.close();
                    conn.disconnect();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
