/*
 * Keeps the process's one RtcEngine behind a lazily created singleton, along with the SurfaceViews
 * it renders into: one local view and one per remote uid. init_v2 must come before any call that
 * touches the engine; only destroyRtcEngine checks for null. Engine callbacks arrive at
 * mEngineEventHandler, which hands each one through dispatch to every registered EventHandler in
 * registration order. destroyRtcEngine drops the engine and the views but keeps the handlers, so a
 * later init_v2 reaches them again.
 */
package com.dorrilio.cordova.agora;

import android.content.Context;
import android.view.SurfaceView;

import com.dorrilio.cordova.agora.rtc.EventHandler;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * 声网引擎的唯一封装: one engine, its renderer views, and the registered event handlers that every
 * engine event is handed on to.
 */
public class AgoraManager {
    /**
     * Created on the first getInstance call; that method is synchronized, so concurrent first
     * calls still share one instance.
     */
    private static AgoraManager sInstance;

    /**
     * Copy-on-write, so dispatch iterates a snapshot. A handler may register or remove itself
     * inside a callback without a ConcurrentModificationException.
     */
    private final List<EventHandler> mHandlers = new CopyOnWriteArrayList<>();
    /**
     * Remote renderer views by uid, filled by setupRemoteVideo and read by getSurfaceView; a uid
     * without a view gives null.
     */
    private final Map<Integer, SurfaceView> mRemoteViews = new HashMap<>();
    private RtcEngine mRtcEngine;
    /**
     * Overwritten on every init_v2 call, even when the engine already exists, and read by
     * joinAudioChannel.
     */
    private String mToken;
    private SurfaceView mLocalView;

    public static synchronized AgoraManager getInstance() {
        if (sInstance == null) {
            sInstance = new AgoraManager();
        }
        return sInstance;
    }

    public void registerEventHandler(EventHandler handler) {
        // A handler already present by equals is skipped, so registering twice does not deliver
        // each event twice.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeEventHandler(EventHandler handler) {
        mHandlers.remove(handler);
    }

    /**
     * The app id is read by name from the agora_app_id string resource. A missing resource, like
     * any engine creation failure, surfaces as IllegalStateException with the cause attached. A
     * second call keeps the existing engine and only replaces the token.
     */
    public AgoraManager init_v2(Context context, String token) {
        mToken = token;
        if (mRtcEngine == null) {
            try {
                String appId = context.getString(new GetR(context).getId("string", "agora_app_id"));
                // mEngineEventHandler is an instance field initializer, so it is already set by
                // the time any method runs.
                mRtcEngine = RtcEngine.create(context, appId, mEngineEventHandler);
            } catch (Exception e) {
                throw new IllegalStateException("RtcEngine could not be created", e);
            }
        }
        return this;
    }

    public void setupLiveVideoProfile() {
        mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        mRtcEngine.enableVideo();
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration());
    }

    public void setClientRole(int role) {
        mRtcEngine.setClientRole(role);
    }

    public void joinAudioChannel(String channelId, int uid) {
        // Joins with the token from the latest init_v2, empty optional info and the caller's uid.
        mRtcEngine.joinChannel(mToken, channelId, "", uid);
    }

    public AgoraManager setupLocalVideo(Context context) {
        mLocalView = RtcEngine.CreateRendererView(context);
        // Uid 0 in the canvas marks the local user; each call replaces the previous local view.
        mRtcEngine.setupLocalVideo(new VideoCanvas(mLocalView, Constants.RENDER_MODE_HIDDEN, 0));
        return this;
    }

    public void startPreview() {
        mRtcEngine.startPreview();
    }

    public SurfaceView getLocalSurfaceView() {
        return mLocalView;
    }

    public void setupRemoteVideo(Context context, int uid) {
        SurfaceView view = RtcEngine.CreateRendererView(context);
        // A second call for the same uid replaces the stored view with the new one.
        mRemoteViews.put(uid, view);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(view, Constants.RENDER_MODE_HIDDEN, uid));
    }

    public SurfaceView getSurfaceView(int uid) {
        return mRemoteViews.get(uid);
    }

    public void clearLocalVideo() {
        mLocalView = null;
        // Forgets the view first, then detaches the local canvas from the engine.
        mRtcEngine.setupLocalVideo(null);
    }

    public void clearRemoteVideo(int uid) {
        mRemoteViews.remove(uid);
        // The canvas carries a null view but keeps the uid, so the engine knows which remote user
        // to stop rendering.
        mRtcEngine.setupRemoteVideo(new VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, uid));
    }

    public void switchCamera() {
        mRtcEngine.switchCamera();
    }

    public void onLocalAudioMute(boolean mute) {
        mRtcEngine.muteLocalAudioStream(mute);
    }

    public void onLocalVideoMute(boolean mute) {
        mRtcEngine.muteLocalVideoStream(mute);
    }

    public void setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        mRtcEngine.setBeautyEffectOptions(enabled, options);
    }

    public void leaveChannel() {
        mRtcEngine.leaveChannel();
    }

    /**
     * A second call finds the engine null and does nothing.
     */
    public void destroyRtcEngine() {
        if (mRtcEngine != null) {
            // RtcEngine.destroy is static and releases the engine; the field is cleared afterwards
            // so the next init_v2 creates a new one.
            RtcEngine.destroy();
            mRtcEngine = null;
            mLocalView = null;
            mRemoteViews.clear();
        }
    }

    /**
     * Runs on whichever thread delivered the engine callback, once per handler, in the order they
     * were registered.
     */
    private void dispatch(Consumer<EventHandler> event) {
        for (EventHandler handler : mHandlers) {
            event.accept(handler);
        }
    }

    /**
     * Each override hands its arguments unchanged to the EventHandler method of the same name.
     * Forwarding a new engine event needs both an override here and a method in EventHandler.
     */
    private final IRtcEngineEventHandler mEngineEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            dispatch(handler -> handler.onJoinChannelSuccess(channel, uid, elapsed));
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            dispatch(handler -> handler.onLeaveChannel(stats));
        }

        @Override
        public void onClientRoleChanged(int oldRole, int newRole) {
            dispatch(handler -> handler.onClientRoleChanged(oldRole, newRole));
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            dispatch(handler -> handler.onUserJoined(uid, elapsed));
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            dispatch(handler -> handler.onUserOffline(uid, reason));
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            dispatch(handler -> handler.onAudioVolumeIndication(speakers, totalVolume));
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            dispatch(handler -> handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed));
        }

        @Override
        public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            dispatch(handler -> handler.onRemoteAudioStateChanged(uid, state, reason, elapsed));
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            dispatch(handler -> handler.onRemoteVideoStateChanged(uid, state, reason, elapsed));
        }

        @Override
        public void onAudioRouteChanged(int routing) {
            dispatch(handler -> handler.onAudioRouteChanged(routing));
        }

        @Override
        public void onRtcStats(RtcStats stats) {
            dispatch(handler -> handler.onRtcStats(stats));
        }

        @Override
        public void onLastmileQuality(int quality) {
            dispatch(handler -> handler.onLastmileQuality(quality));
        }

        @Override
        public void onLastmileProbeResult(LastmileProbeResult result) {
            dispatch(handler -> handler.onLastmileProbeResult(result));
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            dispatch(handler -> handler.onNetworkQuality(uid, txQuality, rxQuality));
        }

        @Override
        public void onLocalVideoStats(LocalVideoStats stats) {
            dispatch(handler -> handler.onLocalVideoStats(stats));
        }

        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) {
            dispatch(handler -> handler.onRemoteVideoStats(stats));
        }

        @Override
        public void onRemoteAudioStats(RemoteAudioStats stats) {
            dispatch(handler -> handler.onRemoteAudioStats(stats));
        }
    };
}
