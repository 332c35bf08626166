/*
 * Shared base for the Robolectric tests. Before each test it clears AppModel's static session and
 * object lists, writes a tab-separated data file and starts a stub TrackingService on it, then
 * points Utils at that service through the tracking.server.address system property. After each
 * test it stops every service it started and clears the property. The helpers walk the screens the
 * way a user does (launch, logIn, openList, next), building each activity from the intent the
 * previous one recorded as started. waitFor idles the main looper until the app's background work
 * has produced the expected state.
 */
package rs.seltevo.tracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

import stub.TrackingService;

/**
 * Runs the app against the tracking-service stand-in, started on a free port with data written
 * here, and joins the activities as the app does: each next one is built from the intent the
 * previous one started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * These must match the first user row written by serve; LoginTest expects that row's id 7 and
     * status 1 back.
     */
    static final String USER = "ana", PASSWORD = "secret1";
    /**
     * Rows in the order the service lists them: a moving truck, a parked van, persons seen 5 minutes
     * and 3 days ago, a bus with no point, and a person seen 3 hours ago.
     */
    static final int TRUCK = 0, VAN = 1, MILA = 2, LUKA = 3, BUS = 4, NINA = 5;

    /**
     * The runtime permissions the About screen needs. AboutTest grants them, and
     * TrackObjectDetailsTest passes them to onRequestPermissionsResult with one of them denied.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Holds every service started in a test, including those from later serve calls, so
     * stopServices can stop them all. Only the most recent one is the one the property points to.
     */
    private final ArrayList<TrackingService> services = new ArrayList<>();

    @Before
    public void startService() throws Exception {
        // AppModel keeps the session in static fields, which outlive any activity. Clearing them
        // here keeps one test's login and loaded objects out of the next test.
        AppModel.username = AppModel.password = "";
        AppModel.trackObjects = new ArrayList<>();
        AppModel.filter_trackObjects = new ArrayList<>();
        AppModel.selectedTrackObjects = new ArrayList<>();
        // 62 is the default truck speed, which MapsTest reads back as 62 kmph.
        serve(62);
    }

    @After
    public void stopServices() {
        for (TrackingService s : services) s.stop();
        System.clearProperty("tracking.server.address");
    }

    /** Points the app at a new stand-in whose truck reports the given speed; the given devices report no point. */
    void serve(int truckSpeed, String... silentDevices) throws Exception {
        // Rows are user (name, password, id, status), object (owner, device id, track object id,
        // type, name, info) and point (device id, then timestamp, lat, lon, alt, speed, direction,
        // engine, odometer, RPM, fuel, driver, voltage). The point order matches the JSON in
        // LoginTest. The user nobody owns no objects, and device 105 (BUS) has no point row.
        ArrayList<String> lines = new ArrayList<>(Arrays.asList(
                line("user", USER, PASSWORD, "7", "1"),
                line("user", "nobody", "secret2", "8", "1"),
                line("object", USER, "101", "1", "Vehicles", "Truck", "Belgrade - Novi Sad"),
                line("object", USER, "102", "2", "Vehicles", "Van", "City deliveries"),
                line("object", USER, "103", "3", "Persons", "Mila", "Sales"),
                line("object", USER, "104", "4", "Persons", "Luka", "Service"),
                line("object", USER, "105", "5", "Vehicles", "Bus", "Not fitted"),
                line("object", USER, "106", "6", "Persons", "Nina", "Field"),
                line("point", "101", ago(60), "44870000", "20520000", "118", "" + truckSpeed, "45", "1", "125060", "2300", "38", "Petar", "12600"),
                line("point", "102", ago(7200), "45250000", "19840000", "80", "0", "180", "0", "88000", "0", "55", "", "12100"),
                line("point", "103", ago(300), "44800000", "20470000", "0", "4", "0", "0", "0", "0", "0", "", "87"),
                line("point", "104", ago(3 * 86400), "43320000", "21900000", "0", "0", "0", "0", "0", "0", "0", "", "42"),
                line("point", "106", ago(3 * 3600), "44010000", "20910000", "0", "0", "0", "0", "0", "0", "0", "", "60")));
        // Drops the point rows whose second field, the device id, is listed in silentDevices, so
        // those objects load with no last point. For example, serve(62, "101") would leave the
        // truck without a position.
        lines.removeIf(l -> l.startsWith("point") && Arrays.asList(silentDevices).contains(l.split("\t")[1]));
        String data = String.join("\n", lines);
        // Each call gets its own file and its own service, so a later serve does not rewrite the
        // data of an earlier one.
        Path file = Files.createTempFile("tracking", ".tsv");
        Files.write(file, data.getBytes(StandardCharsets.UTF_8));
        // Port 0 asks for any free port, and the chosen port is read back through port() to build
        // the URL.
        TrackingService service = TrackingService.start(0, file);
        services.add(service);
        // Utils reads this property on every request. Setting it mid-test therefore sends the
        // running app's next call to the new service, which is how the refresh tests see
        // serve(99).
        System.setProperty("tracking.server.address", "http://localhost:" + service.port());
    }

    private static String line(String... fields) {
        return String.join("\t", fields);
    }

    /**
     * Formats the local time that lies the given number of seconds before now; for example, ago(3
     * * 86400) is three days back. The 1000L keeps the multiplication in long.
     */
    static String ago(int seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - seconds * 1000L));
    }

    /** Idles the main looper until done holds, while the app's background tasks run. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1000 rounds of 10 ms each, about ten seconds. Each round runs the work
        // posted to the main looper, then sleeps so that background threads can progress.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails with "timed out" instead of returning quietly when the condition never held.
        assertTrue("timed out", done.getAsBoolean());
    }

    static ListView list(TrackObjectListActivity activity) {
        ListView list = activity.findViewById(R.id.listViewTrackObjects);
        // Idling after the lookup lets the list lay out its rows, so that getChildAt finds them.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static int icon(View parent, int id) {
        // Returns the resource id the ImageView's drawable was created from, so tests can compare
        // it against R.drawable constants.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Acts on the most recently shown dialog; idling then runs whatever the button's handler
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row of the list and picks an item of its context menu. */
    static void longPressAndChoose(TrackObjectListActivity activity, int row, int item) {
        // row is a child index of the list view. item indexes the context menu;
        // TrackObjectDetailsTest uses 0 to open the details screen.
        list(activity).getChildAt(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** The phone's SIM, cell and Wi-Fi, as the host sets them. */
    static void setPhoneState() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setDeviceId("356938035643809");
        tm.setSubscriberId("220015551234567");
        tm.setSimSerialNumber("8938101234567890123");
        tm.setSimOperatorName("Telenor");
        tm.setNetworkOperator("22001");
        tm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        tm.setNetworkCountryIso("rs");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 56789);
        tm.setCellLocation(cell);
        // The Wi-Fi info is attached to the WifiManager shadow, and Wi-Fi is enabled, which is
        // what makes the About screen show ON together with the SSID and bars.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("office");
        shadowOf(wifi).setRssi(-50);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setConnectionInfo(wifi);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component name, so the intent must name an explicit
        // component. setup() creates, starts and resumes the activity before any views are read.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the given one started last, built from its intent. */
    static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        // Takes the next started intent off the shadow's queue. If the activity started nothing,
        // start gets null and throws on getComponent.
        return start(shadowOf(from).getNextStartedActivity());
    }

    static LoginActivity launch() throws ClassNotFoundException {
        // Resolves the launcher activity from the manifest instead of naming LoginActivity, so the
        // cast in the caller checks the manifest's entry point.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("rs.seltevo.tracking");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        return start(launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /** Types the credentials and taps Login; returns the progress screen, run to its end, or null. */
    static LoginProgressActivity logIn(LoginActivity login, String user, String password, boolean remember) throws Exception {
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        ((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(remember);
        login.findViewById(R.id.btnLogin).performClick();
        // When validation fails before anything is started, no intent is queued and logIn returns
        // null; LoginTest's toast cases rely on this.
        Intent started = shadowOf(login).getNextStartedActivity();
        if (started == null) return null;
        LoginProgressActivity progress = start(started);
        // Waits until the progress screen finishes itself, then hands its result code and intent
        // to the login screen, as the platform would. Without this, the login screen would never
        // see the outcome.
        waitFor(progress::isFinishing);
        shadowOf(login).receiveResult(started, shadowOf(progress).getResultCode(), shadowOf(progress).getResultIntent());
        return progress;
    }

    /** Logs in from the start and opens the list of track objects. */
    static TrackObjectListActivity openList() throws Exception {
        // It is the progress screen, not the login screen, that starts the list, so next reads
        // that screen's started intent.
        return next(logIn(launch(), USER, PASSWORD, false));
    }
}
