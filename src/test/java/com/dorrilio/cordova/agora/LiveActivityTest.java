/*
 * Drives LiveActivity under Robolectric against a real ChatServer listening on the port of the
 * chat_server_url resource. Extra JWebSocketClient peers act as other users of room r1. setUp
 * starts the server and tees System.out into printed, where assertions look for logged engine
 * calls such as RtcEngine.joinChannel[...] and server lines starting ChatServer <-. Helpers open
 * rooms, wait on the main looper and read the UI back as text. tearDown stops the server and
 * releases every room, service and peer a test created.
 */
package com.dorrilio.cordova.agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chatserver.ChatServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    /**
     * Values of the roleType extra. The tests expect 1 to produce RtcEngine.setClientRole[1] and
     * the broadcaster buttons. They expect 0 to produce setClientRole[2] and no permission
     * request.
     */
    private static final int BROADCASTER = 1;
    private static final int AUDIENCE = 0;

    /**
     * Everything written to System.out during one test, searched by the assertions.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Every room, service and peer a test opens is recorded here so tearDown can release it.
     */
    private final List<ActivityController<LiveActivity>> rooms = new ArrayList<>();
    private final List<ServiceController<JWebSocketClientService>> services = new ArrayList<>();
    private final List<JWebSocketClient> peers = new ArrayList<>();
    private Application app;
    private URI serverUri;
    private PrintStream stdout;
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stdout = System.out;
        // Each byte goes both to printed and to the real stdout, so output stays visible while it
        // is captured.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                printed.write(b);
                stdout.write(b);
            }
        }, true));
        serverUri = URI.create(app.getString(R.string.chat_server_url));
        CountDownLatch started = new CountDownLatch(1);
        // The port comes from the same URL the service connects to, so the rooms' sockets reach
        // this server.
        server = new ChatServer(serverUri.getPort()) {
            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        // Waits up to 5 seconds for onStart to count the latch down; the test fails if the server
        // never reports starting.
        assertTrue("the chat server port is taken: stop the stand-in before the tests", started.await(5, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server first, waiting up to 1000 ms, before the rooms, services and peers are
        // released.
        server.stop(1000);
        System.setOut(stdout);
        for (ActivityController<LiveActivity> room : rooms) {
            // Skips rooms a test already destroyed itself, as the leaving test does.
            if (!room.get().isDestroyed()) {
                room.destroy();
            }
        }
        services.forEach(ServiceController::destroy);
        for (JWebSocketClient peer : peers) {
            // closeBlocking waits for each peer's close handshake to finish.
            peer.closeBlocking();
        }
    }

    /**
     * Builds the launch intent with room r1, token-1 and the head picture missing.png. A null
     * nickname leaves that extra out, which the room-closing test relies on.
     */
    private ActivityController<LiveActivity> open(int role, int uid, String nickname) {
        Intent intent = new Intent(app, LiveActivity.class).putExtra("channelName", "Room One").putExtra("channelId", "r1")
                .putExtra("uid", uid).putExtra("token", "token-1").putExtra("headPic", "missing.png").putExtra("roleType", role);
        if (nickname != null) {
            intent.putExtra("nickname", nickname);
        }
        // Each room gets a new service controller, handed to LiveRoomStart.host, so every room has
        // its own socket service and tearDown can destroy it.
        services.add(Robolectric.buildService(JWebSocketClientService.class));
        rooms.add(LiveRoomStart.host(intent, services.get(services.size() - 1)));
        return rooms.get(rooms.size() - 1);
    }

    private LiveActivity openLoggedIn(int role, int uid, String nickname) throws InterruptedException {
        // Granting both permissions up front lets a broadcaster room go live without the
        // permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        LiveActivity room = open(role, uid, nickname).get();
        // Login counts as finished once the people count ends with 观看.
        waitFor(() -> text(room, R.id.live_room_people_num).endsWith("观看"));
        return room;
    }

    /** Another user of room r1, straight on the socket. */
    private BlockingQueue<String> peer(int uid, String role, String nickname) throws Exception {
        // Messages this peer receives, in arrival order, read through next.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        JWebSocketClient peer = new JWebSocketClient(serverUri) {
            @Override
            public void onMessage(String message) {
                received.add(message);
            }
        };
        peers.add(peer);
        // connectBlocking returns false when the handshake fails, which fails the test here.
        assertTrue(peer.connectBlocking());
        // Sends a login message; the tests pass role "1" for a broadcaster peer and "" for a
        // viewer peer.
        peer.send(new JSONObject().put("type", "login").put("roomid", "r1").put("uid", uid).put("role", role)
                .put("msg", nickname).put("headerimg", "missing.png").put("roomname", "Peer Room").toString());
        // Consumes the login reply so that later next calls start after it.
        next(received, "login");
        return received;
    }

    /**
     * Skips messages of other types. Each poll waits up to 5 seconds, so the test fails as soon as
     * 5 seconds pass with no message at all.
     */
    private static JSONObject next(BlockingQueue<String> received, String type) throws Exception {
        while (true) {
            String message = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + type + " message", message);
            JSONObject json = new JSONObject(message);
            if (json.getString("type").equals(type)) {
                return json;
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of a 20 ms sleep plus a main-looper idle, about 5 seconds in all. The
        // idle runs work posted to the main thread before the next check.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 250);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(LiveActivity room, int id) {
        return ((TextView) room.findViewById(id)).getText().toString();
    }

    /** The message list as its rows show it, one "nickname content" line each. */
    private static String feed(LiveActivity room) {
        ListView list = room.findViewById(R.id.message_list);
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        // A null adapter gives an empty feed instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Asks the adapter for new rows without a recycled view, so each row is built from its
            // own message.
            View row = adapter.getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.live_message_nickname)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.live_message_content)).getText()).append('\n');
        }
        return rows.toString();
    }

    /** The keyboard opening (positive height) or closing (negative) shrinks or grows the visible frame. */
    private static void keyboard(LiveActivity room, int height) {
        Display display = ShadowDisplay.getDefaultDisplay();
        // Shrinks the display height by the keyboard height, then fires a global layout so the
        // room sees the change; a negative height grows the display back.
        shadowOf(display).setHeight(display.getHeight() - height);
        room.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void broadcasterAsksMicrophoneThenCameraThenGoesLive() throws Exception {
        // A broadcaster starts without permissions: the room must ask for RECORD_AUDIO first and
        // must not join before the camera is granted.
        LiveActivity room = open(BROADCASTER, 1001, "Anchor%20One").get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(room).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The test answers the microphone request with code 22 and the camera request with code
        // 23.
        room.onRequestPermissionsResult(22, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.CAMERA, shadowOf(room).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(printed.toString().contains("RtcEngine.joinChannel"));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        room.onRequestPermissionsResult(23, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        VideoGridContainer grid = room.findViewById(R.id.live_video_grid_layout);
        // After the camera grant, the local surface sits first in the grid. The engine log shows
        // create, client role 1, and a join with the intent's token, channel id and uid.
        assertEquals(AgoraManager.getInstance().getLocalSurfaceView(), grid.getChildAt(0));
        assertTrue(printed.toString().contains("RtcEngine.create[your-agora-app-id]"));
        assertTrue(printed.toString().contains("RtcEngine.setClientRole[1]"));
        assertTrue(printed.toString().contains("RtcEngine.joinChannel[token-1, r1, , 1001]"));
        assertEquals("Room One", text(room, R.id.live_room_name));
        ImageView avatar = room.findViewById(R.id.live_name_avtar_icon);
        // The avatar appears only after a wait, so the test polls until a drawable is set.
        waitFor(() -> avatar.getDrawable() != null);
    }

    @Test
    public void deniedCameraOrMissingExtrasCloseTheRoom() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LiveActivity room = open(BROADCASTER, 1001, "Anchor").get();
        // Microphone granted, camera denied: the room shows the toast, finishes and does not join.
        room.onRequestPermissionsResult(23, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast("没有相机权限"));
        assertTrue(room.isFinishing());
        assertFalse(printed.toString().contains("RtcEngine.joinChannel"));

        // With the chat server stopped and no nickname extra, an audience room finishes at once.
        server.stop(1000);
        assertTrue(open(AUDIENCE, 2002, null).get().isFinishing());
    }

    @Test
    public void audienceJoinsAtOnceAndSeesTheBroadcastersVideoComeAndGo() throws Exception {
        LiveActivity room = open(AUDIENCE, 2002, "Viewer").get();
        // An audience member gets no permission request and joins at once with client role 2.
        assertEquals(null, shadowOf(room).getLastRequestedPermission());
        assertTrue(printed.toString().contains("RtcEngine.setClientRole[2]"));
        assertTrue(printed.toString().contains("RtcEngine.joinChannel[token-1, r1, , 2002]"));

        VideoGridContainer grid = room.findViewById(R.id.live_video_grid_layout);
        // Events are fed straight into the room as if the engine sent them; idling the main looper
        // lets the room's view changes run.
        room.onFirstRemoteVideoDecoded(1001, 640, 360, 0);
        room.onFirstRemoteVideoDecoded(1003, 640, 360, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AgoraManager.getInstance().getSurfaceView(1001), grid.getChildAt(0));
        assertEquals(2, grid.getChildCount());
        // Two surfaces give ceil(sqrt(2)) = 2 columns, so the second one starts at half the grid
        // width.
        assertEquals(grid.getWidth() / 2, grid.getChildAt(1).getLeft());

        // When 1001 goes offline its surface leaves, and 1003 moves up to index 0.
        room.onUserOffline(1001, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AgoraManager.getInstance().getSurfaceView(1003), grid.getChildAt(0));
        assertEquals(1, grid.getChildCount());
    }

    @Test
    public void broadcastersFeedCountsListsAndLosesViewers() throws Exception {
        // The nickname extra arrives URL-encoded; the feed shows it decoded as Anchor One.
        LiveActivity room = openLoggedIn(BROADCASTER, 1001, "Anchor%20One");
        assertEquals("1 观看", text(room, R.id.live_room_people_num));
        assertEquals("Anchor One 开启了直播间\n", feed(room));

        // A viewer joining raises the count from 1 to 2 and adds an entry line ahead of its chat
        // text.
        peer(2002, "", "Viewer");
        waitFor(() -> text(room, R.id.live_room_people_num).equals("2 观看"));
        // msgtype 1 is plain chat, shown as the nickname followed by the text.
        peers.get(0).send("{\"type\":\"user\",\"roomid\":\"r1\",\"msg\":\"hello\",\"msgtype\":1}");
        waitFor(() -> feed(room).endsWith("Viewer 进入了直播间\nViewer hello\n"));

        // A viewer quitting lowers the count but leaves the broadcaster-left tip hidden.
        peers.get(0).send("{\"type\":\"quit\",\"uid\":2002,\"roomid\":\"r1\"}");
        waitFor(() -> text(room, R.id.live_room_people_num).equals("1 观看"));
        assertEquals(View.GONE, room.findViewById(R.id.broadcaster_leave_tip).getVisibility());
    }

    @Test
    public void audienceLearnsTheBroadcasterAndSeesThemLeave() throws Exception {
        // The broadcaster peer logs in first, so the audience room takes Peer Room as the room
        // name from it and counts 2.
        peer(1001, "1", "Anchor");
        LiveActivity room = openLoggedIn(AUDIENCE, 2002, "Viewer");
        waitFor(() -> text(room, R.id.live_room_people_num).equals("2 观看"));
        assertEquals("Peer Room", text(room, R.id.live_room_name));
        assertEquals("Viewer 进入了直播间\n", feed(room));
        ImageView avatar = room.findViewById(R.id.live_name_avtar_icon);
        waitFor(() -> avatar.getDrawable() != null);

        // The broadcaster quitting shows the leave tip and makes the bottom bar INVISIBLE, while
        // the count stays at 2.
        peers.get(0).send("{\"type\":\"quit\",\"uid\":1001,\"roomid\":\"r1\"}");
        waitFor(() -> room.findViewById(R.id.broadcaster_leave_tip).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, room.findViewById(R.id.hrh_live_bottom_layout).getVisibility());
        assertEquals("2 观看", text(room, R.id.live_room_people_num));
    }

    @Test
    public void sendsChatMessagesFromTheEditorThatFollowsTheKeyboard() throws Exception {
        LiveActivity room = openLoggedIn(BROADCASTER, 1001, "Anchor");
        BlockingQueue<String> viewer = peer(2002, "", "Viewer");
        View editor = room.findViewById(R.id.message_edit_layout);
        EditText input = room.findViewById(R.id.livePage_msgEditText_editText);
        // The message button opens the editor.
        room.findViewById(R.id.live_bottom_message).performClick();
        assertEquals(View.VISIBLE, editor.getVisibility());

        // A 300-pixel keyboard lifts the editor through a bottom margin of 300.
        keyboard(room, 300);
        assertEquals(300, ((RelativeLayout.LayoutParams) editor.getLayoutParams()).bottomMargin);
        input.setText("hello all");
        // IME_ACTION_DONE sends just as the button does: the peer receives a user message from
        // Anchor, the feed shows it and the input is cleared.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        JSONObject message = next(viewer, "user");
        assertEquals("Anchor", message.getString("from"));
        assertEquals("hello all", message.getString("msg"));
        waitFor(() -> feed(room).endsWith("Anchor hello all\n"));
        assertEquals("", input.getText().toString());

        // An empty input shows the live_send_empty_message toast.
        room.findViewById(R.id.livePage_msgEditText_sendButton).performClick();
        assertTrue(ShadowToast.showedToast(room.getString(R.string.live_send_empty_message)));
        // 31 characters, one over the 30-character limit, are refused with a toast and stay in the
        // input.
        input.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
        room.findViewById(R.id.livePage_msgEditText_sendButton).performClick();
        assertTrue(ShadowToast.showedToast("最多支持30个中文字符"));
        assertFalse(input.getText().toString().isEmpty());

        // The keyboard closing resets the margin to 0 and hides the editor.
        keyboard(room, -300);
        assertEquals(0, ((RelativeLayout.LayoutParams) editor.getLayoutParams()).bottomMargin);
        assertEquals(View.GONE, editor.getVisibility());

        // With the service's socket closed, sending shows the disconnected toast instead of
        // throwing.
        services.get(0).get().client.closeBlocking();
        input.setText("anyone?");
        room.findViewById(R.id.livePage_msgEditText_sendButton).performClick();
        assertTrue(ShadowToast.showedToast("连接已断开，请稍等或重启App哟"));
    }

    @Test
    public void audienceSendsTheChosenGiftOrCancels() throws Exception {
        LiveActivity room = openLoggedIn(AUDIENCE, 2002, "Viewer");
        View giftButton = room.findViewById(R.id.live_bottom_gift);
        // The audience bar hides the mute buttons.
        assertEquals(View.GONE, room.findViewById(R.id.live_bottom_mute_audio).getVisibility());

        giftButton.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // Cancel closes the sheet without sending.
        sheet.findViewById(R.id.gift_cancel).performClick();
        assertFalse(sheet.isShowing());

        giftButton.performClick();
        sheet = ShadowDialog.getLatestDialog();
        RadioGroup gifts = sheet.findViewById(R.id.gift_group);
        // The sheet opens with the first gift checked; the test picks the second gift.
        assertEquals(gifts.getChildAt(0).getId(), gifts.getCheckedRadioButtonId());
        gifts.getChildAt(1).performClick();
        sheet.findViewById(R.id.gift_send).performClick();
        assertFalse(sheet.isShowing());
        waitFor(() -> feed(room).endsWith("Viewer 送出了爱心\n"));
        // Splitting the log on the server's user-message prefix and subtracting one counts the
        // user messages sent. The result is exactly one, so the cancel sent nothing.
        assertEquals(1, printed.toString().split("ChatServer <- \\{\"type\":\"user\"").length - 1);
    }

    @Test
    public void broadcasterMutesSwitchesCameraAndTurnsBeautyOn() throws Exception {
        LiveActivity room = openLoggedIn(BROADCASTER, 1001, "Anchor");
        // The broadcaster bar hides the gift button.
        assertEquals(View.GONE, room.findViewById(R.id.live_bottom_gift).getVisibility());
        ImageView muteAudio = room.findViewById(R.id.live_bottom_mute_audio);
        ImageView muteVideo = room.findViewById(R.id.live_bottom_mute_video);

        muteAudio.performClick();
        // Each tap toggles both the icon and the muted state; the drawable's resource id shows
        // which icon is set.
        assertEquals(R.drawable.btn_mute_selected, shadowOf(muteAudio.getDrawable()).getCreatedFromResId());
        assertTrue(printed.toString().contains("RtcEngine.muteLocalAudioStream[true]"));
        muteAudio.performClick();
        assertEquals(R.drawable.btn_mute, shadowOf(muteAudio.getDrawable()).getCreatedFromResId());
        assertTrue(printed.toString().contains("RtcEngine.muteLocalAudioStream[false]"));

        muteVideo.performClick();
        assertEquals(R.drawable.btn_voice_yellow_selected, shadowOf(muteVideo.getDrawable()).getCreatedFromResId());
        assertTrue(printed.toString().contains("RtcEngine.muteLocalVideoStream[true]"));

        room.findViewById(R.id.live_bottom_switch_camera).performClick();
        assertTrue(printed.toString().contains("RtcEngine.switchCamera[]"));
        room.findViewById(R.id.live_btn_beauty).performClick();
        // Beauty turns on with the HRHLiveConstants defaults, logged as BeautyOptions(1, 0.7, 0.5,
        // 0.1).
        assertTrue(printed.toString().contains("RtcEngine.setBeautyEffectOptions[true, BeautyOptions(1, 0.7, 0.5, 0.1)]"));
    }

    @Test
    public void leavingQuitsTheChannelAndTheRoomAndDestroyingReleasesAll() throws Exception {
        LiveActivity room = openLoggedIn(BROADCASTER, 1001, "Anchor");
        BlockingQueue<String> viewer = peer(2002, "", "Viewer");
        // Back is ignored and the room keeps running.
        room.onBackPressed();
        assertFalse(room.isFinishing());

        // The leave button leaves the channel, finishes the room and tells other users through a
        // quit message carrying fromId 1001.
        room.findViewById(R.id.live_btn_leave).performClick();
        assertTrue(printed.toString().contains("RtcEngine.leaveChannel[]"));
        assertTrue(room.isFinishing());
        assertEquals(1001, next(viewer, "quit").getInt("fromId"));

        // Destroying the room destroys the engine, unbinds and stops the socket service, and
        // unregisters the message receiver.
        rooms.get(0).destroy();
        assertTrue(printed.toString().contains("RtcEngine.destroy[]"));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(JWebSocketClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.dorrilio.servicecallback.content")).isEmpty());
    }
}
