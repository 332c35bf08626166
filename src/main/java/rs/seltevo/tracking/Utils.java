package rs.seltevo.tracking;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls the tracking web service. Every request is a GET of SERVER_ADDRESS + APP_NAME + path with
 * the logged-in user's name and password as HTTP Basic authorization; the system property
 * "tracking.server.address", when set, takes the place of AppModel.SERVER_ADDRESS.
 */
class Utils {

    static JSONObject GetJSONObject(String path) throws Exception {
        return new JSONObject(get(path));
    }

    static JSONArray GetJSONArray(String path) throws Exception {
        return new JSONArray(get(path));
    }

    private static String get(String path) throws Exception {
        String server = System.getProperty("tracking.server.address", AppModel.SERVER_ADDRESS);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + AppModel.APP_NAME + path).openConnection();
        try {
            String credentials = AppModel.username + ":" + AppModel.password;
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code + " " + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
