// Stand-in for the live room's chat server, which cannot be had here: a small working WebSocket server on
// this machine that speaks the room's protocol (handShake, login, user, quit) with real rooms and users.
// Start it from the README; the port is the first argument, by default 8887, the one that the
// chat_server_url setting names.
package chatserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChatServer extends WebSocketServer {
    // room id -> each connection in it -> the login message of its user
    private final Map<String, Map<WebSocket, JSONObject>> rooms = new HashMap<>();

    public ChatServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8887);
        server.start();
        System.out.println("chat server stand-in listening on " + server.getAddress());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.send("{\"type\":\"handShake\"}");
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        System.out.println("ChatServer <- " + message);
        try {
            JSONObject in = new JSONObject(message);
            Map<WebSocket, JSONObject> room = rooms.computeIfAbsent(in.optString("roomid"), id -> new LinkedHashMap<>());
            JSONObject out = new JSONObject();
            switch (in.getString("type")) {
                case "login":
                    room.put(conn, in);
                    JSONArray users = new JSONArray();
                    for (JSONObject user : room.values()) {
                        users.put(new JSONObject().put("uid", user.get("uid")).put("role", user.opt("role"))
                                .put("headerimg", user.opt("headerimg")).put("roomname", user.opt("roomname")));
                    }
                    out.put("type", "login").put("user_list", users).put("msg", in.opt("msg")).put("uid", in.get("uid"));
                    break;
                case "user":
                    JSONObject sender = room.get(conn);
                    if (sender == null) {
                        return;
                    }
                    out.put("type", "user").put("from", sender.opt("msg")).put("msg", in.opt("msg")).put("msgtype", in.opt("msgtype"));
                    break;
                case "quit":
                    room.values().removeIf(user -> user.optInt("uid") == in.optInt("uid"));
                    out.put("type", "quit").put("fromId", in.get("uid"));
                    break;
                default:
                    return;
            }
            for (WebSocket member : room.keySet()) {
                member.send(out.toString());
            }
        } catch (JSONException e) {
            System.out.println("ChatServer: not a room message: " + e.getMessage());
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (Map<WebSocket, JSONObject> room : rooms.values()) {
            room.remove(conn);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("ChatServer: " + ex);
    }

    @Override
    public void onStart() {
    }
}
