/*
 * Lists the engine callbacks that AgoraManager hands on; each method takes the same arguments as
 * the IRtcEngineEventHandler method of the same name. Implementations run in registration order,
 * called directly on the thread that delivered the engine callback. Any Android view change made
 * from them must therefore be posted to the main thread by the implementation.
 */
package com.dorrilio.cordova.agora.rtc;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * The engine's events that AgoraManager hands on to each registered handler.
 */
public interface EventHandler {
    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);

    void onClientRoleChanged(int oldRole, int newRole);

    void onUserJoined(int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume);

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed);

    void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed);

    void onAudioRouteChanged(int routing);

    void onRtcStats(IRtcEngineEventHandler.RtcStats stats);

    void onLastmileQuality(int quality);

    void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result);

    void onNetworkQuality(int uid, int txQuality, int rxQuality);

    void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats);

    void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats);

    void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats);
}
