/*
 * Runs one chat socket per service instance. onCreate builds and connects the client. onBind
 * returns a binder whose getService hands callers this instance for sendMsg. onDestroy closes the
 * socket.
 */
package com.dorrilio.cordova.agora;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.net.URI;

/**
 * 聊天 socket 服务: connects to the chat server that the chat_server_url setting names and hands every
 * message it receives on as the broadcast com.dorrilio.servicecallback.content, to this app only.
 */
public class JWebSocketClientService extends Service {
    /**
     * Public, so callers, the test among them, can reach the socket directly.
     */
    public JWebSocketClient client;
    private final JWebSocketClientBinder mBinder = new JWebSocketClientBinder();

    public class JWebSocketClientBinder extends Binder {
        public JWebSocketClientService getService() {
            return JWebSocketClientService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // URI.create throws IllegalArgumentException if the resource holds a malformed URL.
        URI uri = URI.create(getString(new GetR(this).getId("string", "chat_server_url")));
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Intent intent = new Intent("com.dorrilio.servicecallback.content");
                intent.setPackage(getPackageName());
                intent.putExtra("message", message);
                sendBroadcast(intent);
            }
        };
        // connect opens the socket on Java-WebSocket's own thread and returns at once, so a
        // sendMsg right after creation may find the socket not yet open.
        client.connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Java-WebSocket's send throws WebsocketNotConnectedException while the socket is closed or
     * not yet open.
     */
    public void sendMsg(String msg) {
        client.send(msg);
    }

    @Override
    public void onDestroy() {
        client.close();
        super.onDestroy();
    }
}
