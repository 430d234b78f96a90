package com.elberio.qmdg;

import android.os.Looper;

import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.utils.MD5Util;
import com.elberio.qmdg.utils.UrlUtil;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: waiting on the main looper, and talking to the stand-in server. */
public class TestSupport {

    /** Runs the main looper until cond holds; fails after 20 s. */
    public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        awaitServer();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Logs in at the server with password 123456 and keeps the user as the login screens do. */
    public static User loginAs(String phone, String userType) throws Exception {
        String path = UserHolder.USER_TYPE_BUSINESS.equals(userType) ? "/admin/login" : "/user/login";
        JSONObject reply = post(path, "phone", phone, "password", MD5Util.GetMD5Code("123456" + "qmdg"));
        User user = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                .fromJson(reply.getJSONObject("data").toString(), User.class);
        UserHolder.getInstance().setLoginUser(user);
        UserHolder.getInstance().setLoginState(true);
        UserHolder.getInstance().setUserType(userType);
        return user;
    }

    /** The last SMS code the server printed for this phone. */
    public static String smsCode(String phone) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("stub.server.log")), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            String[] parts = lines.get(i).trim().split(" ");
            if (parts.length == 4 && parts[0].equals("SMS") && parts[1].equals(phone)) {
                return parts[3];
            }
        }
        throw new AssertionError("no SMS for " + phone);
    }

    /** A form POST to the stand-in server, as the app sends them; returns the reply envelope. */
    public static JSONObject post(String path, String... keyValues) throws Exception {
        awaitServer();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(UrlUtil.serverUrl + path).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] reply = conn.getInputStream().readAllBytes();
        return new JSONObject(new String(reply, StandardCharsets.UTF_8));
    }

    /** The build starts the server beside the tests; this waits until it listens. */
    public static void awaitServer() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", 80)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
