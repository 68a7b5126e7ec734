/*
 * Runs a live-streaming room screen. It reads the room, user and role from the launching intent's
 * extras, joins an RTC channel through the AgoraManager singleton, and talks to a chat server
 * through a started and bound websocket service. Broadcasters pass the microphone and camera
 * permission prompts before their local video is added to the grid and the channel is joined,
 * while audience members join straight from initUI. Server messages arrive as broadcasts handled
 * by ChatMessageReceiver, which logs in after the handshake, updates the online count and appends
 * chat lines to the list. A global layout listener tracks the soft keyboard to lift the message
 * editor, and a stack of action sheets lets a dismissed sheet reveal the one under it.
 */
package com.dorrilio.cordova.agora;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.dorrilio.cordova.agora.components.LiveBottomButtonLayout;
import com.dorrilio.cordova.agora.components.LiveMessageEditLayout;
import com.dorrilio.cordova.agora.rtc.EventHandler;
import com.dorrilio.cordova.agora.utils.AbstractActionSheet;
import com.dorrilio.cordova.agora.utils.GiftActionSheet;
import com.dorrilio.cordova.agora.utils.HRHLiveConstants;
import com.dorrilio.cordova.agora.utils.HRHLiveMessage;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RTC engine events, bottom-bar and gift-sheet callbacks, clicks and editor actions all arrive on
 * this one activity, so each interface method below is the hook for one of those sources.
 */
public class LiveActivity extends Activity
        implements EventHandler, LiveBottomButtonLayout.LiveBottomButtonListener, GiftActionSheet.GiftActionSheetListener, View.OnClickListener, TextView.OnEditorActionListener, AbstractActionSheet.AbsActionSheetListener {
    private static final String TAG = LiveActivity.class.getSimpleName();

    /**
     * Request codes for the two permission prompts; onRequestPermissionsResult switches on them to
     * tell the microphone answer from the camera answer.
     */
    private static final int PERMISSION_REQ_ID_RECORD_AUDIO = 22;
    private static final int PERMISSION_REQ_ID_CAMERA = 23;
    private boolean agoraInstanceIsInit = false;                         //agora 是否初始化

    private VideoGridContainer mVideoGridContainer;                      //所有视频的容器
    private ImageView mMuteVideoBtn;                          //静音视频按钮
    private ImageView mMuteAudioBtn;                          //静音音频按钮

    /*页面传来的值*/
    private String channelName = null;
    private String channelId = null;
    /**
     * This user's id, sent in login and quit messages and used to join the RTC channel; it stays 0
     * until read from the extras.
     */
    private int uid = 0;
    private String token = null;
    /**
     * Set from the user_list entry whose role is "1" on the audience side; a quit from this id
     * shows the leave tip instead of lowering the count.
     */
    private int broadcasterID = 0;                                            //主播的uid
    private String nickname = null;
    private String headerPicURL = null;
    /**
     * True only when the roleType extra is 1; it decides between startBroadcast after the
     * permission prompts and joining as audience.
     */
    private boolean isBroadcaster = false;                           //是否主播

    /**
     * Cleared after the first handshake, so the broadcaster's opened-room line is added once even
     * if the socket handshakes again.
     */
    private boolean enterRoomTipFlag = true;                                  //开启直播间提示 只提示一次

    /**
     * Every chat and system line shown so far, in arrival order; the list view adapter is rebuilt
     * over it on each new message.
     */
    private final List<HRHLiveMessage> liveMessageList = new ArrayList<HRHLiveMessage>();

    /**
     * Replaced by the length of each login user_list and lowered by one for each non-broadcaster
     * quit.
     */
    protected int onlineNum = 0;       //在线人数
    protected TextView onlineNumView;  //在线人数
    protected TextView roomView;       //房间名

    protected LinearLayout broadcaster_leave_tip_view;                        //主播暂时离开视图

    protected ImageView avtarView;                                            //用户头像

    private ListView chatMsgListView; //聊天列表

    //和隐藏键盘高度有关
    private Rect mDecorViewRect;
    /**
     * Keyboard height recorded when it was last taken as shown, or 0 while it is taken as hidden.
     */
    private int mInputMethodHeight;
    protected InputMethodManager inputMethodManager;

    protected LiveMessageEditLayout messageEditLayout;                  //消息编辑器
    protected Button messageEditSendBtn;                                //发送消息按钮
    protected EditText messageEditText;                                 //消息输入框
    protected LiveBottomButtonLayout bottomButtons;             //直播工具按钮

    //通用资源获取
    protected GetR mR;
    private Context mContext;

    //Action sheet
    private Dialog mSheetDialog;
    /**
     * Sheets in the order they were opened; the top one is in the current dialog, and dismissing
     * it reopens the one below.
     */
    private Stack<AbstractActionSheet> mActionSheetStack = new Stack<>();

    /**
     * Dialog style resource looked up by name in onCreate, so showActionSheetDialog must not run
     * before that lookup.
     */
    private int ACTION_SHEET_DIALOG_STYLE_RES;

    /**
     * Compared with a shrink of the visible frame measured in raw pixels, not dp, so the threshold
     * is the same pixel count on every screen density.
     */
    private static final int IDEAL_MIN_KEYBOARD_HEIGHT = 200;   //键盘高度必须大于200

    /* websocket */
    private ChatMessageReceiver chatMessageReceiver;
    /**
     * Filled in only when serviceConnection connects; until then client is null and both send
     * helpers show the disconnected toast.
     */
    private JWebSocketClientService jWebSClientService;
    private JWebSocketClient client;
    private JWebSocketClientService.JWebSocketClientBinder binder;

    /**
     * Integer uids of users seen entering; systemMessage adds each uid once and reduceLogoutNum
     * removes it again.
     */
    private List participantList = new ArrayList();

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the Done key sends; returning true consumes it. The listener is attached in
        // onInputMethodToggle when the keyboard shows.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendMessageAction();
            return true;
        }
        return false;
    }

    @Override
    public void onLiveBottomLayoutShowMessageEditor() {
        // The editor is made visible and focused before the soft input is requested, since
        // showSoftInput acts on the focused view; the resulting layout pass then moves the editor
        // above the keyboard.
        if (messageEditLayout != null) {
            System.out.println("onLiveBottomLayoutShowMessageEditor");
            messageEditLayout.setVisibility(View.VISIBLE);
            messageEditText.requestFocus();
            System.out.println(messageEditText);
            inputMethodManager.showSoftInput(messageEditText, 0);
        }
    }

    @Override
    public void onLiveBottomLayoutButtonClick() {
        // Each press pushes a new gift sheet and shows it in a fresh dialog, so any sheet already
        // on the stack stays under it.
        AbstractActionSheet sheet = new GiftActionSheet(this);
        sheet.setActionSheetListener(this);
        mActionSheetStack.push(sheet);
        showActionSheetDialog(sheet);
    }

    @Override
    public void onLiveBottomLayoutMuteVideoClick(View view) {
        onMuteVideoClicked(view);
    }

    @Override
    public void onLiveBottomLayoutMuteAudioClick(View view) {
        onMuteAudioClicked(view);
    }

    @Override
    public void onLiveBottomLayoutSwitchCameraClick() {
        AgoraManager.getInstance().switchCamera();
    }

    @Override
    public void onActionSheetGiftCancel() {
        dismissActionSheetDialog();
    }

    @Override
    public void onActionSheetGiftSend(String s, int position, int gift_price) {
        // Closes the sheet, then sends the chosen gift's position as the message text with msgtype
        // 2; the name and price are not sent.
        dismissActionSheetDialog();
        //发送给服务器
        sendWebSocketMessage(String.valueOf(position), 2);

    }

    /**
     * Only closes the current dialog; popping the sheet from the stack is left to the dismiss
     * listener set in showActionSheetDialog.
     */
    protected void dismissActionSheetDialog() {
        System.out.println("mSheetDialog.isShowing()");
        System.out.println(mSheetDialog.isShowing());
        if (mSheetDialog != null && mSheetDialog.isShowing()) {
            mSheetDialog.dismiss();
        }
    }

    protected void showActionSheetDialog(final AbstractActionSheet sheet) {
        // A new dialog is built on each call to wrap the sheet view; it closes on touches outside
        // the sheet and draws under the status bar.
        mSheetDialog = new Dialog(this, ACTION_SHEET_DIALOG_STYLE_RES);
        mSheetDialog.setCanceledOnTouchOutside(true);
        mSheetDialog.setContentView(sheet);
        hideStatusBar(mSheetDialog.getWindow(), false);
        // Pops only when the dismissed sheet is still the top one, so a dialog whose sheet was
        // already popped changes nothing; afterwards the new top sheet, if any, is reopened in
        // another dialog.
        mSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mActionSheetStack.isEmpty()) {
                    return;
                }
                if (sheet != mActionSheetStack.peek()) {
                    return;
                }
                mActionSheetStack.pop();
                if (mActionSheetStack.isEmpty()) {
                    return;
                }
                // 重新显示上一个 sheet 之前先把它从旧容器中移除
                ((ViewGroup) mActionSheetStack.peek().getParent()).removeAllViews();
                showActionSheetDialog(mActionSheetStack.peek());
            }
        });
        mSheetDialog.show();
    }

    protected void hideStatusBar(Window window, boolean darkText) {
        // Makes the status bar transparent and lays the window out behind it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (darkText) {
                // Replaces LAYOUT_STABLE instead of adding to it, so with dark text only the
                // light-status-bar and fullscreen-layout flags are set.
                flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }
        window.getDecorView().setSystemUiVisibility(flag | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * 系统提示
     *
     * @param msg
     */
    private void systemMessage(String msg, int _uid) {
        // Records the uid once, then shows an entered-the-room line with msg as the name, skipping
        // the broadcaster's own login. Example: as broadcaster with uid 7, a login for 7 adds 7
        // but shows nothing, while one for 9 adds 9 and shows the line.
        System.out.println(msg);
        if (!participantList.contains(_uid)) {
            participantList.add(_uid);
        }
        if (uid == _uid && isBroadcaster) {
            return;
        }
        showMessage(msg, "进入了直播间", 0);
    }

    /**
     * 减少参与者列表
     */
    private void reduceLogoutNum(int _uid) {
        // A quit from the broadcaster's id shows the leave tip and hides the bottom bar without
        // touching the count; any other uid lowers the count by one and drops every matching
        // participant entry.
        if (_uid == broadcasterID) {
            broadcaster_leave_tip_view.setVisibility(View.VISIBLE);
            bottomButtons.setVisibility(View.INVISIBLE);
        } else {
            onlineNum--;
            onlineNumView.setText(String.format("%s 观看", onlineNum));
            Iterator participantIte = participantList.iterator();
            while (participantIte.hasNext()) {
                Integer participantGuest = (Integer) participantIte.next();
                // participantGuest is unboxed here, so the uids are compared by value.
                if (_uid == participantGuest) { //在当前的用户,已经存在用户,
                    participantIte.remove();
                }
            }
        }

    }

    /**
     * 在线用户列表
     */
    private void userList(JSONArray msg) {
        // The count is reset to the list length, so each login reply overrides earlier decrements.
        // Audience members then take the first entry with role "1" as the broadcaster: its uid,
        // avatar and room name fill the header and the loop stops there.
        onlineNum = msg.length();
        onlineNumView.setText(String.format("%s 观看", onlineNum));
        if (!isBroadcaster) {
            for (int i = 0; i < msg.length(); i++) {
                try {
                    JSONObject userObj = msg.getJSONObject(i);
                    if (userObj.getString("role").equals("1") || userObj.getString("role").equals(1)) {
                        broadcasterID = userObj.getInt("uid");
                        // The avatar is fetched on a background thread and set on avtarView in
                        // onPostExecute.
                        new DownloadUrlBitmap().execute(userObj.getString("headerimg"));
                        roomView.setText(userObj.getString("roomname"));
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /* 开启服务*/
    private void startJWebSClientService() {
        // Started as well as bound, so the service runs on its own and not only while bound;
        // stopAllService both unbinds and stops it.
        Intent intent = new Intent(getApplicationContext(), JWebSocketClientService.class);
        startService(intent);
    }

    /**
     * 绑定服务
     */
    private void bindService() {
        Intent bindIntent = new Intent(mContext, JWebSocketClientService.class);
        // BIND_AUTO_CREATE creates the service if needed; client stays null until
        // onServiceConnected runs later.
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.e("MainActivity", "服务与活动成功绑定");
            // The client reference is copied once here; each isOpen check before a send reads this
            // copy.
            binder = (JWebSocketClientService.JWebSocketClientBinder) iBinder;
            jWebSClientService = binder.getService();
            client = jWebSClientService.client;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Nothing is cleared here, so binder, service and client keep their last values after
            // a disconnect.
            Log.e("MainActivity", "服务与活动成功断开");
        }
    };

    /**
     * 注册消息更新广播
     */
    private void doRegisterReceiver() {
        chatMessageReceiver = new ChatMessageReceiver();
        // Listens for the service's callback action; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        IntentFilter filter = new IntentFilter("com.dorrilio.servicecallback.content");
        ContextCompat.registerReceiver(this, chatMessageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mR is built first because every resource lookup below goes through it. Handler, service,
        // binding and receiver are set up before the extras are read, so an early finish still has
        // them in place for stopAllService in onDestroy.
        mContext = getApplicationContext();
        mR = new GetR(mContext);
        ACTION_SHEET_DIALOG_STYLE_RES = mR.getId("style", "live_room_dialog");
        AgoraManager.getInstance().registerEventHandler(this);
        startJWebSClientService();
        bindService();
        doRegisterReceiver();
        setContentView(mR.getId("layout", "activity_live_room"));
        Bundle bundle = getIntent().getExtras();
        // A null bundle or any exception while reading ends the screen before engine and UI setup;
        // decoding a null nickname throws, for example, so a missing nickname also finishes.
        if (bundle != null) {
            try {
                this.channelName = bundle.getString("channelName");
                this.channelId = bundle.getString("channelId");
                this.uid = bundle.getInt("uid");
                this.token = bundle.getString("token");
                this.nickname = URLDecoder.decode(bundle.getString("nickname"), "UTF-8");
                this.headerPicURL = bundle.getString("headPic");
                // roleType 1 means broadcaster; any other value, or an absent key read as 0, means
                // audience.
                this.isBroadcaster = bundle.getInt("roleType") == 1;
            } catch (Exception e) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The engine gets the token and the live video profile before initUI, which may join the
        // channel at once.
        AgoraManager.getInstance().
                init_v2(mContext, token).
                setupLiveVideoProfile();

        initUI();

        // Detect keyboard layout size changing
        // This runs on every layout pass of the window, and detectKeyboardLayout filters out the
        // passes where nothing changed.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            detectKeyboardLayout();
        });

        // Set only after initUI; onLiveBottomLayoutShowMessageEditor and sendMessageAction use it,
        // so they rely on onCreate having finished.
        this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void initUI() {
        getIntent().getIntExtra("key_client_role", Constants.CLIENT_ROLE_AUDIENCE);
        mVideoGridContainer = findViewById(mR.getId("id", "live_video_grid_layout"));
        chatMsgListView = findViewById(mR.getId("id", "message_list"));
        onlineNumView = findViewById(mR.getId("id", "live_room_people_num"));
        avtarView = findViewById(mR.getId("id", "live_name_avtar_icon"));
        roomView = findViewById(mR.getId("id", "live_room_name"));
        broadcaster_leave_tip_view = findViewById(mR.getId("id", "broadcaster_leave_tip"));
        bottomButtons = findViewById(mR.getId("id", "hrh_live_bottom_layout"));
        bottomButtons.init();
        bottomButtons.setLiveBottomButtonListener(this);
        // setRole gets 2 for a broadcaster and 1 for audience.
        bottomButtons.setRole(isBroadcaster ? 2 : 1);
        RelativeLayout.LayoutParams chatMsgListViewParam = (RelativeLayout.LayoutParams) chatMsgListView.getLayoutParams();
        // Sets the chat list's top margin from the window height; see listViewTopMarginPixels for
        // the arithmetic.
        chatMsgListViewParam.setMargins(0, listViewTopMarginPixels(chatMsgListViewParam.height), 0, 0);
        Log.e("listViewMaginPixe", String.valueOf(listViewTopMarginPixels(chatMsgListViewParam.height)));
        //message edit
        messageEditLayout = findViewById(mR.getId("id", "message_edit_layout"));
        // The editor's child views are found through the module's generated R ids, while the other
        // views go through lookups by name in mR.
        messageEditText = messageEditLayout.findViewById(R.id.livePage_msgEditText_editText);
        messageEditSendBtn = messageEditLayout.findViewById(R.id.livePage_msgEditText_sendButton);
        messageEditSendBtn.setOnClickListener(this);
        // Broadcasters must pass the permission prompts before startBroadcast joins; audience
        // members join as audience right away without any prompt.
        if (isBroadcaster) {
            checkSelfPermission();
            initUserIcon();
        } else {
            AgoraManager.getInstance().setClientRole(Constants.CLIENT_ROLE_AUDIENCE);
            AgoraManager.getInstance().joinAudioChannel(channelId, uid);
        }
    }


    /**
     * 获取list view 的边距
     */
    protected int listViewTopMarginPixels(int listViewHeight) {
        //当前屏幕的密度
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // dm only feeds a log line; the margin comes from displayMetrics.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Result is window height minus 74 dp and 260 dp in pixels, minus the status bar. Example
        // at density 3, 2340 px height and a 72 px status bar: 2340 − (222 + 780) − 72 = 1266 px.
        int listViewMagin = (int) (74 * displayMetrics.density);
        int listViewL2Deep = (int) (260 * displayMetrics.density);
        int screenHeight = dm.heightPixels;
        Log.e(" listView.getHeight();", listViewL2Deep + " " + listViewMagin + " " + screenHeight);
        Log.e("listView density", String.valueOf(displayMetrics.density));
        Log.e("listView metric", String.valueOf(displayMetrics.heightPixels));
        Log.e("getNavigationBarHeight", String.valueOf(getNavigationBarHeight()));
        return displayMetrics.heightPixels - (listViewMagin + listViewL2Deep) - getStatusBarHeight();
    }

    /**
     * 获取虚拟按键的高度
     */
    public int getNavigationBarHeight() {
        // Reads the platform navigation_bar_height dimension; here its value is only logged by
        // listViewTopMarginPixels.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int height = getResources().getDimensionPixelSize(resourceId);
        Log.v("dbw", "Navi height:" + height);
        return height;
    }

    /**
     * 获取状态栏高度
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // An unknown resource name gives id 0, and the height then stays 0 instead of being read.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 初始化主播信息
     */
    private void initUserIcon() {
        // Broadcasters show their own channel name and avatar; audience members get these from the
        // broadcaster's user_list entry instead.
        roomView.setText(channelName);
        new DownloadUrlBitmap().execute(headerPicURL);
    }


    private void startBroadcast() {
        // The local view is kept in the grid under uid 0, the key stopBroadcast later uses to
        // clear it from the engine and the grid.
        AgoraManager.getInstance().setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
        prepareRtcVideo(0, true);
        SurfaceView surfaceV = AgoraManager.getInstance().getLocalSurfaceView();
        mVideoGridContainer.addUserVideoSurface(0, surfaceV, true);
        AgoraManager.getInstance().joinAudioChannel(channelId, uid);
    }

    private void stopBroadcast() {
        // Undoes startBroadcast: back to the audience role with the uid 0 local view cleared.
        AgoraManager.getInstance().setClientRole(Constants.CLIENT_ROLE_AUDIENCE);
        removeRtcVideo(0, true);
        mVideoGridContainer.removeUserVideo(0, true);
        mMuteAudioBtn.setActivated(false);
    }


    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    @Override
    public void onUserOffline(final int uid, int reason) {
        // The grid is a view, so the change is posted to the UI thread instead of running on the
        // thread that delivered the callback.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                removeRemoteUser(uid);
            }
        });
    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats remoteAudioStats) {

    }

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats localVideoStats) {

    }

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats remoteVideoStats) {

    }

    @Override
    public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        // A remote tile is added only once that user's first video frame is decoded, so users who
        // send no video get no tile.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderRemoteUser(uid);
            }
        });
    }

    private void renderRemoteUser(int uid) {
        // The engine binds the remote stream to a view first; that view is then fetched and added
        // to the grid under the same uid.
        prepareRtcVideo(uid, false);
        SurfaceView surface = AgoraManager.getInstance().getSurfaceView(uid);
        mVideoGridContainer.addUserVideoSurface(uid, surface, false);
    }

    private void removeRemoteUser(int uid) {
        // The engine binding is cleared before the tile is removed; both calls use the same uid.
        removeRtcVideo(uid, false);
        mVideoGridContainer.removeUserVideo(uid, false);
    }

    @Override
    public void onClientRoleChanged(int oldRole, int newRole) {

    }

    @Override
    public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] audioVolumeInfos, int totalVolume) {

    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {

    }

    @Override
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
        System.out.println("onRemoteVideoStateChanged" + reason);
    }

    @Override
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {

    }

    @Override
    public void onLastmileQuality(int quality) {

    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult lastmileProbeResult) {

    }

    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats rtcStats) {

    }

    @Override
    public void onAudioRouteChanged(int routing) {

    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats rtcStats) {

    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
    }

    @Override
    public void onBackPressed() {
        //forbid
    }

    @Override
    public void finish() {
        //发送退出消息给服务器
        sendEndWebSocketMessage();
        super.finish();
    }

    public void onLeaveClicked(View view) {
        // The channel is left before finishing; the engine itself is destroyed later in onDestroy.
        AgoraManager.getInstance().leaveChannel();
        finish();
    }

    @Override
    protected void onDestroy() {
        stopAllService();
        super.onDestroy();
    }

    protected void stopAllService() {
        // Undoes what onCreate set up before reading the extras: receiver, event handler, engine,
        // binding and the started service.
        unregisterReceiver(chatMessageReceiver);
        AgoraManager.getInstance().removeEventHandler(this);
        AgoraManager.getInstance().destroyRtcEngine();
        unbindService(serviceConnection);
        stopService(new Intent(mContext, JWebSocketClientService.class));
    }

    public void onSwitchCameraClicked(View view) {
        AgoraManager.getInstance().switchCamera();
    }

    public void onBeautyClicked(View view) {
        // The activated state is the toggle: it is flipped first and then passed on, so the first
        // press turns the effect on.
        view.setActivated(!view.isActivated());
        AgoraManager.getInstance().setBeautyEffectOptions(view.isActivated(), HRHLiveConstants.DEFAULT_BEAUTY_OPTIONS);
    }

    public void onMoreClicked(View view) {

    }

    public void onMuteAudioClicked(View view) {
        // The view itself holds the mute state: it is flipped, its icon swapped to match, and
        // local audio muted while activated. The bottom-bar callback passes its own view, so each
        // button keeps its own state.
        view.setActivated(!view.isActivated());
        ((ImageView) view).setImageResource(mR.getId("drawable", view.isActivated() ? "btn_mute_selected" : "btn_mute"));
        AgoraManager.getInstance().onLocalAudioMute(view.isActivated());
    }

    public void onMuteVideoClicked(View view) {
        // Same pattern as onMuteAudioClicked, applied to local video.
        view.setActivated(!view.isActivated());
        AgoraManager.getInstance().onLocalVideoMute(view.isActivated());
        ((ImageView) view).setImageResource(mR.getId("drawable", view.isActivated() ? "btn_voice_yellow_selected" : "btn_voice"));
    }

    /**
     * 下载图片
     */
    public Bitmap simpleNetworkImage(String url) {
        // Runs on the AsyncTask's background thread. A null or malformed URL throws
        // MalformedURLException, an IOException, so it also takes the fallback; data that cannot
        // be decoded yields a null bitmap, returned as is.
        Bitmap bitmap = null;
        try (InputStream in = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // Any network or URL failure falls back to the bundled "header" drawable, so the
            // avatar is never left empty for an IOException. Both streams are closed once read.
            try (InputStream in = getResources().openRawResource(mR.getId("drawable", "header"))) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException closeFailed) {
                // The bundled image was read; only closing it failed.
            }
        }
        return bitmap;
    }

    /**
     * 异步加载图片
     */
    private class DownloadUrlBitmap extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            // Only the first URL passed to execute is loaded.
            return simpleNetworkImage(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread after the download; the bitmap is cropped to a circle before
            // it is shown.
            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), result);
            roundedBitmapDrawable.setCircular(true);
            avtarView.setImageDrawable(roundedBitmapDrawable);
        }
    }

    protected void prepareRtcVideo(int uid, boolean local) {

        // Local video also starts the camera preview; remote video is bound to the given uid.
        if (local) {
            AgoraManager.getInstance().setupLocalVideo(mContext).startPreview();
        } else {
            AgoraManager.getInstance().setupRemoteVideo(mContext, uid);
        }
    }

    protected void removeRtcVideo(int uid, boolean local) {
        if (local) {
            AgoraManager.getInstance().clearLocalVideo();
        } else {
            AgoraManager.getInstance().clearRemoteVideo(uid);
        }
    }


    /**
     * 消息处理
     *
     * @param nickName
     * @param content
     * @param type
     */
    private void showMessage(String nickName, String content, int type) {
        //初始化
        HRHLiveMessage msg = new HRHLiveMessage();
        // Builds a read, non-audience message with room id 1 and the current time in milliseconds
        // as text. Type 0 is passed for system lines here, while chat lines carry the msgtype
        // their sender used: 1 for text, 2 for a gift position.
        msg.setRoomId(1);
        msg.setNickName(nickName);
        msg.setMessageType(type);
        msg.setContent(content);
        msg.setIsAudienceSend(0);
        msg.setIsRead(1);
        msg.setTime(System.currentTimeMillis() + "");
        liveMessageList.add(msg);
        initChatMsgListView();
    }

    /**
     * 发送公共消息
     *
     * @param content
     * @param msgType
     */
    private void sendWebSocketMessage(String content, int msgType) {
        // Sent only while the client is bound and open; otherwise nothing is sent and the
        // disconnected toast is shown. The JSON carries type "user", the room id, the text and
        // msgtype.
        if (client != null && client.isOpen()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("type", "user");
                obj.put("roomid", channelId);
                obj.put("msg", content);
                obj.put("msgtype", msgType);
                jWebSClientService.sendMsg(obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showLongToast("连接已断开，请稍等或重启App哟");

        }
    }

    /**
     * 发送退出消息
     */
    private void sendEndWebSocketMessage() {
        // Tells the server this uid left the room, with the same open check and toast as
        // sendWebSocketMessage.
        if (client != null && client.isOpen()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("type", "quit");
                obj.put("uid", uid);
                obj.put("roomid", channelId);
                jWebSClientService.sendMsg(obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showLongToast("连接已断开，请稍等或重启App哟");

        }
    }

    /**
     * 滚动到当前列表最后一项
     */
    private void initChatMsgListView() {
        // A new adapter is built over the whole list on each message, and selecting position size
        // moves the view to the last line.
        Adapter_HRHLiveMessage adapter = new Adapter_HRHLiveMessage(mContext, liveMessageList);
        chatMsgListView.setAdapter(adapter);
        chatMsgListView.setSelection(liveMessageList.size());
    }

    @Override
    public void onClick(View view) {
        System.out.println("按钮点击了" + view.getId());
        //发送按钮
        if (view.getId() == R.id.livePage_msgEditText_sendButton) {
            sendMessageAction();
        }
    }

    /**
     * 检测键盘展开关闭
     */
    private void detectKeyboardLayout() {
        // The first frame seen becomes the baseline, and diff is how far the visible area has
        // shrunk since then. Example: baseline 2200 px, now 1400 px gives diff 800, which is above
        // 200 while hidden, so the keyboard counts as shown at 800; back at 2200, diff 0 differs
        // from 800 and the hide branch runs.
        Rect r = new Rect();
        // r will be populated with the coordinates of your view that area still visible
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        if (mDecorViewRect == null) {
            mDecorViewRect = r;
        }

        int diff = mDecorViewRect.height() - r.height();

        // An unchanged height, the usual case on a layout pass, returns early.
        if (diff == mInputMethodHeight) {
            return;
        }
        // The keyboard is considered shown when the visible area shrinks by more than the threshold
        // The keyboard only counts as shown when it was recorded as hidden and the shrink exceeds
        // 200 px. Smaller changes while hidden are ignored. Any change while shown is treated as
        // the keyboard closing.
        if (diff > IDEAL_MIN_KEYBOARD_HEIGHT && mInputMethodHeight == 0) {
            // diff > ideal_min_keyboard_height - keyboard shown
            mInputMethodHeight = diff;
            // the layout change is from "Keyboard GONE" to "Keyboard SHOWN"
            onInputMethodToggle(true, diff);
        } else if (mInputMethodHeight > 0) {
            // the layout change is from "Keyboard SHOWN" to "Keyboard GONE"
            // The stored height is passed before it is reset, so the hide toggle undoes exactly
            // the margin the show toggle added.
            onInputMethodToggle(false, mInputMethodHeight);
            mInputMethodHeight = 0;
        }
    }

    /**
     * 键盘展开关闭处理
     */
    protected void onInputMethodToggle(boolean shown, int height) {
        // Raises the editor's bottom margin by the keyboard height on show and lowers it by the
        // same amount on hide, so the margin returns to its start only when each show is paired
        // with one hide. Hiding also hides the editor, which comes back only through
        // onLiveBottomLayoutShowMessageEditor.
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) messageEditLayout.getLayoutParams();
        if (!shown) {
            height = -height;
        }

        relativeLayoutParams.bottomMargin += height;
        messageEditLayout.setLayoutParams(relativeLayoutParams);
        if (shown) {
            messageEditText.requestFocus();
            messageEditText.setOnEditorActionListener(this);
        } else {
            messageEditLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 发送消息
     */
    private void sendMessageAction() {
        Editable text = messageEditText.getText();
        // The limit counts bytes in UTF-8, Android's default charset: a Chinese character takes 3
        // bytes, so 30 of them make exactly 90 and pass, while 31 make 93 and are refused.
        int length = text.toString().getBytes().length;
        // The empty check comes first, so an empty field shows the empty-message toast regardless
        // of length.
        if (TextUtils.isEmpty(text)) {
            showLongToast(getResources().getString(mR.getId("string", "live_send_empty_message")));
        } else if (length > 90) {
            showLongToast("最多支持30个中文字符");
        } else {
            sendWebSocketMessage(text.toString(), 1);
            // The field is cleared after any text that passed both checks, even when the socket
            // was closed and nothing went out.
            messageEditText.setText("");
        }
        //隐藏软键盘
        inputMethodManager.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }

    private void showLongToast(final String txt) {
        // Called only from UI-thread paths here; showToast posts itself to the UI thread instead.
        Toast.makeText(mContext, txt, Toast.LENGTH_LONG).show();
    }

    private class ChatMessageReceiver extends BroadcastReceiver {
        /**
         * Each message is a JSON object with a type field; unknown types and "logout" are ignored,
         * and a parse error drops the rest of that message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println(intent.getStringExtra("message"));
            String message = intent.getStringExtra("message");
            if (message != null) {
                try {
                    JSONObject jsonObj = new JSONObject(message);
                    switch (jsonObj.getString("type")) {
                        case "handShake": { //握手后发送登录消息
                            // The login carries the room, uid, a role of "1" for broadcasters or
                            // empty for audience, nickname, avatar URL and app type; the
                            // broadcaster's opened-room line is added only on the first handshake.
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("type", "login");
                                obj.put("roomname", channelName);
                                obj.put("roomid", channelId);
                                obj.put("uid", uid);
                                obj.put("role", isBroadcaster ? "1" : "");
                                obj.put("msg", nickname); //用户名
                                obj.put("headerimg", headerPicURL); //用户头像
                                obj.put("apptype", HrhAgoraConstants.HRHAPPTYPE);
                                jWebSClientService.sendMsg(obj.toString());
                                if (isBroadcaster && enterRoomTipFlag) {
                                    showMessage(nickname, "开启了直播间", 0);
                                    enterRoomTipFlag = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case "login": { //用户登陆反馈
                            JSONArray msgList = null;
                            String msg = null;
                            int msgUid = 0;
                            // Fields are read in order, so a missing one leaves it and the fields
                            // after it at null or 0 while processing goes on.
                            try {
                                msgList = jsonObj.getJSONArray("user_list");
                                msg = jsonObj.getString("msg");
                                msgUid = jsonObj.getInt("uid");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            System.out.println(msg);
                            // Count and header come from user_list first; then msg is shown as the
                            // name in an entered-the-room line for msgUid.
                            userList(msgList);
                            systemMessage(msg, msgUid);
                            break;
                        }
                        case "logout":
                            break;
                        case "user": { //普通用户消息
                            // Chat text from another user: sender name, text and its msgtype are
                            // shown as they arrive.
                            String nickName = jsonObj.getString("from");
                            String user_content = jsonObj.getString("msg");
                            int user_content_type = jsonObj.getInt("msgtype");
                            showMessage(nickName, user_content, user_content_type);
                        }
                        break;
                        case "system":
                            // A system message records uid 0 and shows a line with a null name.
                            systemMessage(null, 0);
                            break;
                        case "quit":
                            //减少在线人数
                            int fromId = jsonObj.getInt("fromId");
                            reduceLogoutNum(fromId);
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void checkSelfPermission() {
        // Asks for one permission at a time, microphone first; each answer comes back through
        // onRequestPermissionsResult, which calls this again, so startBroadcast runs once both are
        // held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSION_REQ_ID_RECORD_AUDIO);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    PERMISSION_REQ_ID_CAMERA);
        } else {
            startBroadcast();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A refusal of either permission toasts and finishes. A microphone grant re-enters
        // checkSelfPermission and returns, so the check after the switch runs only for camera
        // answers.
        switch (requestCode) {
            case PERMISSION_REQ_ID_RECORD_AUDIO: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showToast("没有麦克风权限");
                    finish();
                } else {
                    // The microphone is granted: go on to the camera, or start when it is held.
                    checkSelfPermission();
                    // Returning here keeps the check below from starting a second broadcast, since
                    // checkSelfPermission already starts one when both permissions are held.
                    return;
                }
                break;
            }
            case PERMISSION_REQ_ID_CAMERA: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showToast("没有相机权限");
                    finish();
                }
                break;
            }
        }
        // Starts the broadcast after a camera answer when both permissions are held. Example:
        // microphone already held and camera granted now, so startBroadcast runs here; after a
        // camera refusal the check fails and nothing starts.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startBroadcast();
        }
    }

    public final void showToast(final String msg) {
        // Posted to the UI thread so this can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
