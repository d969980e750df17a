/*
 * A client for the SDK server's form-POST interface. One shared instance reads the server address
 * once, and each request then runs on its own thread. Each request builds a URL-encoded body,
 * posts it, and parses the answer as JSON. Any failure becomes an answer with code -1, and every
 * answer is handed to the Result on the main looper, so callers can touch views. passSer and
 * showExitDialog use this path and Helper's dialog to report through XDSdk's listeners.
 */
package com.rallator.sdk.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.bean.SerInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the SDK server: a form POST to the address in the string resource xdsy_server_url,
 * answered with JSON whose "code" is 0 on success and whose "msg" says what happened.
 */
public class InterTool {

    public interface Result {
        // Runs on the main thread; an unreachable server answers code -1.
        void onResult(JSONObject json);
    }

    /**
     * The instance is created by the first caller, and that caller's context supplies the URL;
     * contexts passed later are ignored.
     */
    private static InterTool instance;
    private final String serverUrl;

    private InterTool(Context context) {
        // The path is appended straight to this value, so the resource must end where a path can
        // follow.
        serverUrl = context.getString(Helper.getIdByName(context, "string", "xdsy_server_url"));
    }

    public static InterTool getInstance(Context context) {
        if (instance == null) {
            instance = new InterTool(context);
        }
        return instance;
    }

    public void request(final String path, final Map<String, String> params, final Result result) {
        // Each request gets its own thread with no queue, so two requests can finish in either
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json;
                // Any exception ends here: a timeout, a refused connection, a body that is not
                // JSON, or an HTTP error status, since getInputStream throws for those.
                try {
                    json = new JSONObject(post(serverUrl + path, params));
                } catch (Exception e) {
                    Log.e(XDSdk.Tag, path + " failed: " + e);
                    json = new JSONObject();
                    try {
                        json.put("code", -1);
                        json.put("msg", "网络连接失败");
                    } catch (JSONException ignored) {
                    }
                }
                final JSONObject answer = json;
                // Posting to the main looper makes onResult run on the UI thread, where toasts,
                // finish and the SDK listeners are called.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        result.onResult(answer);
                    }
                });
            }
        }).start();
    }

    /**
     * For example, {name: hero, pass: a b} is encoded as name=hero&pass=a+b; the pairs follow the
     * map's own order.
     */
    private static String post(String url, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both the connect and the read step wait up to 10 s, so a request that does not succeed
        // takes at most about 20 s before it reports -1.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // Opening the input stream sends the request and waits for the reply.
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            answer.write(buf, 0, n);
        }
        in.close();
        conn.disconnect();
        // The reply is decoded as UTF-8 whatever charset the server declares.
        return answer.toString("UTF-8");
    }

    // Sends the role to the SDK server; serListener gets 19 once it is stored there, 20 otherwise.
    public void passSer(SerInfo info) {
        // The server names these fields differently from SerInfo: role and level, not gameRole and
        // roleLevel.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", info.getUid());
        params.put("serId", String.valueOf(info.getServerId()));
        params.put("serName", info.getServerName());
        params.put("role", info.getGameRole());
        params.put("level", String.valueOf(info.getRoleLevel()));
        request("role", params, new Result() {
            @Override
            public void onResult(JSONObject json) {
                XDSdk.serListener.callback(json.optInt("code") == 0 ? 19 : 20);
            }
        });
    }

    // Continue closes the dialog; exit reports 10, as exitSDK does before login.
    public void showExitDialog(Activity activity) {
        // The dialog cannot be cancelled or closed by a touch outside it, so only these two
        // buttons close it.
        final Dialog exDialog = Helper.showDialog(activity, "xdsy_dialog_exit");
        Button con = (Button) exDialog.findViewById(Helper.getResId(activity, "xdsy_exit_continue"));
        Button exit = (Button) exDialog.findViewById(Helper.getResId(activity, "xdsy_exit_exit"));
        con.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                exDialog.dismiss();
            }
        });
        exit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                exDialog.dismiss();
                XDSdk.exitListener.callback(10, "exsit game");
            }
        });
    }
}
