package com.zenvavo.ma8asel.laundrydelegate;

import android.content.Context;

import com.google.gson.Gson;
import com.zenvavo.ma8asel.laundrydelegate.models.Laundry;
import com.zenvavo.ma8asel.laundrydelegate.models.User;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import laundrybackend.LaundryBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A fresh backend from the seed file for every test, and a login stored as the login screen
 * stores it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected LaundryBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /* Logs in through the backend and stores user, role and token; returns the token */
    protected static String login(String mobile, String password) throws Exception {
        JSONObject reply = new JSONObject(post(ApiUrls.androidLoginUrl,
                "mobile=" + mobile + "&password=" + URLEncoder.encode(password, "UTF-8") + "&fcm_token=test"));
        JSONObject user = reply.getJSONObject("user");
        AppUtils.putStringPrefs(app(), new String[]{"user", "role", "token"},
                new String[]{user.toString(), user.getString("role"), reply.getString("token")});
        if (user.getString("role").equals("laundry"))
            Laundry.laundry = new Gson().fromJson(user.toString(), Laundry.class);
        else
            User.user = new Gson().fromJson(user.toString(), User.class);
        return reply.getString("token");
    }

    protected static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }
}
