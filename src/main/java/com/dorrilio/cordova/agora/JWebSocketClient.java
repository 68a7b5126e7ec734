/*
 * Logs a Java-WebSocket connection's open, close and error events under the JWebSocketClient tag.
 */
package com.dorrilio.cordova.agora;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * 聊天 socket 客户端; the service overrides onMessage to hand each message on.
 */
public class JWebSocketClient extends WebSocketClient {
    private static final String TAG = "JWebSocketClient";

    public JWebSocketClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        Log.i(TAG, "onOpen " + getURI());
    }

    /**
     * Left empty so a plain instance drops incoming text; the service and the test's peers
     * override it to collect messages.
     */
    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.i(TAG, "onClose " + code + " " + reason);
    }

    @Override
    public void onError(Exception ex) {
        Log.e(TAG, "onError", ex);
    }
}
