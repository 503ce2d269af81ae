/*
 * Keeps one driver websocket to the server's "cable" endpoint and passes its messages to the
 * background worker. connectWebsocket opens the socket with the saved auth token, onOpen
 * subscribes to the driver orders channel, and onMessage drops control frames and hands the rest,
 * as a string map, to backgroundWorkerInstance. The static wsInstance and connecting flags are
 * shared by every listener and block a second connection; onClosed and onFailure clear them.
 * authPrefs and backgroundWorkerInstance must be set before use, as they are read without null
 * checks.
 */
package kg.onlinetaxi.bg;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;

import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

class AppWebsocket extends WebSocketListener {
    static final int NORMAL_CLOSURE_STATUS = 1000;
    public static final MediaType JSON = MediaType.get("application/json");
    static WebSocket wsInstance;
    static boolean connecting = false;
    static SharedPreferences authPrefs;
    static BackgroundWorkerService backgroundWorkerInstance;

    private final Handler webSocketHandler = new Handler();

    @Override public void onOpen(WebSocket webSocket, Response response) {
        wsInstance = webSocket;
        String channelData = "{\"channel\":\"DriverOrdersChannel\"}";
        // The identifier is the channel JSON sent as an escaped string, so the frame reads
        // {"command":"subscribe", "identifier":"{\"channel\":\"DriverOrdersChannel\"}"}.
        webSocket.send("{\"command\":\"subscribe\", \"identifier\":\"" + channelData.replace("\"", "\\\"") + "\"}");

        HF.log("onOpen : Websocket");
    }

    @Override public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject jsonObject = new JSONObject(text);
            if (!jsonObject.isNull("type") && ("ping".equals(jsonObject.getString("type")) || "welcome".equals(jsonObject.getString("type")))) {
                return;
            }
            if (!jsonObject.isNull("type") && "confirm_subscription".equals(jsonObject.getString("type"))) {
                HF.log("Receiving : " + text);
                return;
            }
        } catch (JSONException je){
            Log.e(MyApp.LOG_TAG, "ping/connection message");
        }
        HF.log("Receiving : " + text);
        HashMap<String, String> map = HF.jsonToMap(HF.getMessage(text));
        try {
            backgroundWorkerInstance.handleMessage(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
        HF.log("Receiving bytes : " + bytes.hex());
    }

    @Override public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        HF.log("onClosed : Websocket");
        wsInstance = null;
        connecting = false;
    }
    @Override public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the peer's close with status 1000; the state reset happens later in onClosed.
        webSocket.close(NORMAL_CLOSURE_STATUS, "close app");
        HF.log("Websocket.close "+"WS.onClosing");
    }

    @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        HF.log("Error : " + t.getMessage());
        wsInstance = null;
        connecting = false;
        // Clearing connecting first lets the retry, five seconds later, get past the guard in
        // connectWebsocket.
        webSocketHandler.postDelayed(AppWebsocket::connectWebsocket, 5 * 1000);
    }
    static void connectWebsocket () {
        String token = authPrefs.getString("auth_token", "");
        // With no saved token no connection is tried, and a pending retry also stops here after
        // logout.
        if (token.isEmpty()) {
            return;
        }
        if (wsInstance == null && !connecting) {
            connecting = true;
            String token_url = "?type=driver&token=" + authPrefs.getString("auth_token", "");
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(ApiUrl.Base_Url.replaceAll("http", "wss") + "cable" + token_url).build();
            client.newWebSocket(request, new AppWebsocket());
            client.dispatcher().executorService().shutdown();
        }
    }
}
