/*
 * Drives the About screen through the app's real login and list flow. openAbout grants the phone
 * permissions, sets SIM, cell and Wi-Fi state with AppHarness.setPhoneState, opens the list, picks
 * the About menu item and builds the activity that this starts. The tests then read the screen's
 * text views, or the SMS intent its button starts, so every expected value here is one that
 * setPhoneState puts in.
 */
package rs.seltevo.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AboutTest extends AppHarness {

    /**
     * Permissions and phone state are set before login because the About screen shows them as soon
     * as next builds it. Passing false clears the cell location afterwards, so the telephony
     * shadow reports none.
     */
    static AboutActivity openAbout(boolean inACell) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        setPhoneState();
        if (!inACell) shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(null);
        TrackObjectListActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.item_about);
        return next(list);
    }

    @Test
    public void aboutShowsThePhonesData() throws Exception {
        AboutActivity about = openAbout(true);
        assertEquals("356938035643809", text(about, R.id.textViewIMEI));
        assertEquals("220015551234567", text(about, R.id.textViewIMSI));
        assertEquals("8938101234567890123", text(about, R.id.textViewICCID));
        assertEquals("Telenor", text(about, R.id.textViewOperater));
        assertEquals(Build.VERSION.RELEASE, text(about, R.id.textViewAndroidVersion));
        assertEquals(Build.MODEL, text(about, R.id.textViewModelNumber));
        assertEquals(Build.BRAND, text(about, R.id.textViewDeviceBrand));
        assertEquals("ON", text(about, R.id.textViewWiFiState));
        assertTrue(text(about, R.id.textViewWiFiSSD).contains("office"));
        // setPhoneState sets an RSSI of -50, and the test only requires one to four bars, so the
        // exact level conversion is left open.
        assertTrue(text(about, R.id.textViewWiFiStrength).matches("Bars = [1-4]"));
        assertEquals("22001", text(about, R.id.textViewOperaterCode));
        assertEquals("LTE", text(about, R.id.textViewNetworkType));
        assertEquals("rs", text(about, R.id.textViewCountryCode));
        assertEquals("1234", text(about, R.id.textViewLAC));
        assertEquals("56789", text(about, R.id.textViewCellID));
    }

    @Test
    public void aboutOpensWithoutACellLocation() throws Exception {
        AboutActivity about = openAbout(false);
        // With no cell location, both LAC and cell ID read as the string -1 rather than being
        // empty.
        assertEquals("-1", text(about, R.id.textViewLAC));
        assertEquals("-1", text(about, R.id.textViewCellID));
    }

    @Test
    public void smsButtonSendsEveryLine() throws Exception {
        AboutActivity about = openAbout(true);
        about.findViewById(R.id.btnSMS).performClick();
        Intent sms = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        String body = sms.getStringExtra("sms_body");
        // The body has fifteen newline-separated lines, the same count as the views the first test
        // checks. It starts with the IMEI line and ends with the cell ID line, with no trailing
        // newline.
        assertEquals(15, body.split("\n").length);
        assertTrue(body.startsWith("IMEI: 356938035643809\n"));
        assertTrue(body.contains("\nNetwork Type: LTE\n"));
        assertTrue(body.endsWith("\nCell ID: 56789"));
    }
}
