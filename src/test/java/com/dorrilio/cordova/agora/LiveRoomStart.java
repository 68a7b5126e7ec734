package com.dorrilio.cordova.agora;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.URLEncoder;

/**
 * The start (README): Robolectric plays the host app that opens the room. Not part of the test run.
 * -Droom.role (1 = broadcaster, else audience), room.uid, room.nickname, room.channel, room.token,
 * room.seconds (how long the room runs).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomStart {
    /**
     * Does the host's part: the system creates the socket service after the room's onCreate asked for it,
     * and hands the room its binder.
     */
    static ActivityController<LiveActivity> host(Intent intent, ServiceController<JWebSocketClientService> service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JWebSocketClientService.class), service.get().onBind(null));
        ActivityController<LiveActivity> room = Robolectric.buildActivity(LiveActivity.class, intent).create();
        service.create();
        return room.start().postCreate(null).resume().visible();
    }

    @Test
    public void openRoom() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int role = Integer.getInteger("room.role", 1);
        if (role == 1) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        }
        String channel = System.getProperty("room.channel", "demo");
        Intent intent = new Intent(app, LiveActivity.class).putExtra("channelName", channel).putExtra("channelId", channel)
                .putExtra("uid", Integer.getInteger("room.uid", 1001)).putExtra("token", System.getProperty("room.token", ""))
                .putExtra("nickname", URLEncoder.encode(System.getProperty("room.nickname", "guest"), "UTF-8"))
                .putExtra("headPic", "").putExtra("roleType", role);
        host(intent, Robolectric.buildService(JWebSocketClientService.class));
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("room.seconds", 5);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
