// Stand-in for the Agora RTC SDK 3.4.0 (io.agora.rtc:full-sdk), whose engine is native code and a cloud
// service that cannot run here. It captures, sends and receives no video: it keeps the event handler that
// it was created with, prints each call with its arguments, answers a join with onJoinChannelSuccess and a
// leave with onLeaveChannel. Only the members that the project calls, with the SDK's signatures.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.Arrays;

public class RtcEngine {
    private final IRtcEngineEventHandler mHandler;

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    private static int log(String call, Object... args) {
        System.out.println("RtcEngine." + call + Arrays.asList(args));
        return 0;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        log("create", appId);
        return new RtcEngine(handler);
    }

    public static synchronized void destroy() {
        log("destroy");
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int setChannelProfile(int profile) {
        return log("setChannelProfile", profile);
    }

    public int enableVideo() {
        return log("enableVideo");
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return log("setVideoEncoderConfiguration", config);
    }

    public int setClientRole(int role) {
        return log("setClientRole", role);
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        log("joinChannel", token, channelName, optionalInfo, optionalUid);
        mHandler.onJoinChannelSuccess(channelName, optionalUid, 0);
        return 0;
    }

    public int leaveChannel() {
        log("leaveChannel");
        mHandler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        return log("setupLocalVideo", local);
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return log("setupRemoteVideo", remote);
    }

    public int startPreview() {
        return log("startPreview");
    }

    public int switchCamera() {
        return log("switchCamera");
    }

    public int muteLocalAudioStream(boolean muted) {
        return log("muteLocalAudioStream", muted);
    }

    public int muteLocalVideoStream(boolean muted) {
        return log("muteLocalVideoStream", muted);
    }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        return log("setBeautyEffectOptions", enabled, options);
    }
}
