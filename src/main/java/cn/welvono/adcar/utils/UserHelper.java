/*
 * Sends requests to the app's server. userLogin URL-encodes both credentials into a form body,
 * posts it through request and wraps a 200 body in UserInfo. Any other status, or an IOException,
 * gives null.
 */
package cn.welvono.adcar.utils;

import cn.welvono.adcar.R;
import cn.welvono.adcar.model.UserInfo;

import com.vondear.rxtool.RxTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class UserHelper {

    public static UserInfo userLogin(String userName, String passWord) {
        try {
            String body = request("login", "userName=" + URLEncoder.encode(userName, "UTF-8")
                    + "&passWord=" + URLEncoder.encode(passWord, "UTF-8"));
            return body == null ? null : new UserInfo(body);
        } catch (IOException e) {
            return null;
        }
    }

    /** The server's answer (a POST when there is a form), null unless 200. */
    static String request(String path, String form) throws IOException {
        // The path is appended with no separator, so the server_url resource must end with its
        // own.
        HttpURLConnection conn = (HttpURLConnection) new URL(RxTool.getContext().getString(R.string.server_url) + path).openConnection();
        if (form != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(form.getBytes("UTF-8"));
        }
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        try (InputStream in = conn.getInputStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
