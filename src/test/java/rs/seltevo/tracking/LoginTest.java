/*
 * Covers login. The tests check the launcher screen, remembered credentials in the loginPref
 * preferences, the progress screen's three steps and the extras it passes on, and how each failure
 * ends: with a result code, a toast, or no progress screen at all. One test replaces the stub
 * service with an inline JDK HttpServer that returns fewer points than objects. Each test starts
 * from AppHarness's cleared model and default data.
 */
package rs.seltevo.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppHarness {

    @Test
    public void launcherOpensLoginScreen() throws Exception {
        LoginActivity login = launch();
        assertNotNull(login.findViewById(R.id.etUsername));
        assertNotNull(login.findViewById(R.id.etPassword));
        assertNotNull(login.findViewById(R.id.checkBox1));
        assertEquals("Login", text(login, R.id.btnLogin));
    }

    @Test
    public void rememberedCredentialsFillTheNextStart() throws Exception {
        LoginActivity login = launch();
        logIn(login, USER, PASSWORD, true);
        assertTrue(login.isFinishing());

        LoginActivity again = launch();
        assertEquals(USER, text(again, R.id.etUsername));
        assertEquals(PASSWORD, text(again, R.id.etPassword));
        assertTrue(((CheckBox) again.findViewById(R.id.checkBox1)).isChecked());

        logIn(again, USER, PASSWORD, false);
        assertEquals("", text(launch(), R.id.etUsername));
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("loginPref", Context.MODE_PRIVATE).getString("password", ""));
    }

    @Test
    public void sessionLoadsUserObjectsAndPointsIntoTheList() throws Exception {
        LoginProgressActivity progress = logIn(launch(), USER, PASSWORD, false);
        assertEquals(LoginProgressActivity.LOGIN_OK, shadowOf(progress).getResultCode());
        assertTrue(text(progress, R.id.textViewLoginProgress).endsWith(" successful."));
        assertTrue(text(progress, R.id.textViewTrackObjectProgress).endsWith(" done."));
        assertTrue(text(progress, R.id.textViewUTrackPointsProgress).endsWith(" done."));

        // peek leaves the intent in the queue. brojUlisti arrives as a String and equals the six
        // object rows that serve writes.
        Bundle extras = shadowOf(progress).peekNextStartedActivity().getExtras();
        assertEquals(7, extras.getInt("userId"));
        assertEquals(USER, extras.getString("username"));
        assertEquals(1, extras.getInt("loginStatus"));
        assertEquals("6", extras.getString("brojUlisti"));
        // Objects keep the service's row order, so the AppHarness indexes apply. BUS has no point
        // row, so its lastPoint stays null.
        assertEquals(44870000, AppModel.trackObjects.get(TRUCK).lastPoint.lat);
        assertEquals("Petar", AppModel.trackObjects.get(TRUCK).lastPoint.driver);
        assertEquals(55, AppModel.trackObjects.get(VAN).lastPoint.fuel);
        assertNull(AppModel.trackObjects.get(BUS).lastPoint);
    }

    @Test
    public void fewerPointsThanObjectsLeaveTheRestWithoutAPosition() throws Exception {
        // %<s reuses the previous argument, so one number fills DeviceId, TrackObjectId and the
        // name. For example, format(object, 2) gives device 2 named Car 2.
        String object = "{\"DeviceId\":\"%s\",\"TrackObjectId\":\"%<s\",\"TrackObjectType\":\"Vehicles\",\"TrackObjectName\":\"Car %<s\",\"TrackObjectInfo\":\"\"}";
        String point = "{\"Timestamp\":\"" + ago(60) + "\",\"Lat\":44800000,\"Lon\":20400000,\"Alt\":0,\"Speed\":30,\"Direction\":0,"
                + "\"Engine\":1,\"Odometer\":0,\"RPM\":0,\"Fuel\":0,\"Driver\":\"\",\"PowerSupplyVoltage\":0}";
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Chooses the answer by path ending: Login and GetTrackObjects2 get fixed bodies, and
        // every other call gets a one-point array. The point list is therefore always shorter than
        // the two-object list.
        server.createContext("/", exchange -> {
            String call = exchange.getRequestURI().getPath();
            byte[] body = (call.endsWith("/Login") ? "{\"Username\":\"ana\",\"UserId\":\"7\",\"LoginStatus\":\"1\"}"
                    : call.endsWith("/GetTrackObjects2") ? "[" + String.format(object, 1) + "," + String.format(object, 2) + "]"
                    : "[" + point + "]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Overrides the property that startService set; stopServices clears it after the test.
        System.setProperty("tracking.server.address", "http://localhost:" + server.getAddress().getPort());
        try {
            TrackObjectListActivity list = next(logIn(launch(), USER, PASSWORD, false));
            // The single point goes to the first object with speed 30, and the second object keeps
            // no lastPoint.
            assertEquals(30, AppModel.trackObjects.get(0).lastPoint.speed);
            assertNull(AppModel.trackObjects.get(1).lastPoint);
            shadowOf(list).clickMenuItem(R.id.item_refresh);
            // The refresh runs in the background, and the progress bar turning GONE marks the end.
            // The second row must then show none instead of failing on its missing point.
            waitFor(() -> list.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
            assertEquals("none", text(list(list).getChildAt(1), R.id.textView4));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedStepsReturnTheirCodeAndKeepTheLoginScreen() throws Exception {
        LoginActivity login = launch();
        LoginProgressActivity progress = logIn(login, USER, "wrong", false);
        // A wrong password ends with LOGIN_INVALID_CREDENTIALS. The login screen stays open and no
        // list is started.
        assertEquals(LoginProgressActivity.LOGIN_INVALID_CREDENTIALS, shadowOf(progress).getResultCode());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(progress).getNextStartedActivity());

        // nobody logs in successfully but owns no objects, so loading fails with
        // LOGIN_TRACK_OBJECTS_ERROR and a toast.
        progress = logIn(login, "nobody", "secret2", false);
        assertEquals(LoginProgressActivity.LOGIN_TRACK_OBJECTS_ERROR, shadowOf(progress).getResultCode());
        assertEquals("No data found for the user!", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void badInputOrNoNetworkGivesItsToast() throws Exception {
        LoginActivity login = launch();
        // A one-character name or password is rejected on the login screen itself, so no progress
        // screen starts and logIn returns null.
        assertNull(logIn(login, "a", PASSWORD, false));
        assertEquals("Invalid user name!", ShadowToast.getTextOfLatestToast());
        assertNull(logIn(login, USER, "p", false));
        assertEquals("Invalid password!", ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking both Wi-Fi and mobile as disconnected makes login stop at the network check even
        // though the credentials are correct.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        assertNull(logIn(login, USER, PASSWORD, false));
        assertEquals("Network connection is not available!", ShadowToast.getTextOfLatestToast());
    }
}
