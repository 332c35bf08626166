/*
 * Opens the details screen from a list row's long-press menu (item 0) and checks that the screen
 * fetches the object's point again. The tests cover every point field, the icons that depend on
 * type and age, the battery line for persons, and none for an object with no point. The last test
 * covers the exit confirmation, the dialog shown after a denied permission that leads to app
 * settings, and the About screen once permissions are granted.
 */
package rs.seltevo.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TrackObjectDetailsTest extends AppHarness {

    static TrackObjectDetailsActivity openDetails(TrackObjectListActivity list, int row) throws Exception {
        longPressAndChoose(list, row, 0);
        return next(list);
    }

    @Test
    public void detailsShowEveryFieldOfThePointFetchedAgain() throws Exception {
        TrackObjectListActivity list = openList();
        // The list has already cached speed 62, so seeing 99 proves that the details screen made a
        // new request to this service.
        serve(99);
        TrackObjectDetailsActivity details = openDetails(list, TRUCK);
        View screen = details.getWindow().getDecorView();
        waitFor(() -> text(screen, R.id.textViewSpeed).equals("99 kmph"));

        assertEquals("Truck", text(screen, R.id.textViewName));
        assertEquals("Vehicles", text(screen, R.id.textViewType));
        assertEquals("Belgrade - Novi Sad", text(screen, R.id.textViewInfo));
        assertEquals(AppModel.trackObjects.get(TRUCK).lastPoint.Timestamp, text(screen, R.id.textViewTimestamp));
        assertEquals("45 °", text(screen, R.id.textViewDirection));
        assertEquals("Petar", text(screen, R.id.textViewDriver));
        assertEquals("On", text(screen, R.id.textViewEngine));
        assertEquals("2300", text(screen, R.id.textViewRPM));
        assertEquals("38", text(screen, R.id.textViewFuel));
        // The fixture's 12600 reads as 12.6 V.
        assertEquals("12.6 V", text(screen, R.id.textViewSupplyVoltage));
        assertEquals("Unknown address", text(screen, R.id.textViewAddress));
        assertEquals(USER, text(screen, R.id.textViewUser));
        assertEquals(text(list, R.id.textViewLastSync),
                text(screen, R.id.textViewLastSync));
        // The truck moved a minute ago, so it gets green96. progressBar1 must be GONE once the
        // fetch has finished.
        assertEquals(R.drawable.green96, icon(screen, R.id.imageView1));
        assertEquals(View.GONE, details.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void personsShowBatteryAndObjectsWithoutPointShowNone() throws Exception {
        TrackObjectListActivity list = openList();
        View mila = openDetails(list, MILA).getWindow().getDecorView();
        // For persons, the info field shows the point's last value as battery, 87 for MILA, and an
        // empty driver reads Unknown driver.
        waitFor(() -> text(mila, R.id.textViewInfo).equals("Battery: 87%"));
        assertEquals(R.drawable.phonegreenv3, icon(mila, R.id.imageView1));
        assertEquals("Unknown driver", text(mila, R.id.textViewDriver));

        View luka = openDetails(list, LUKA).getWindow().getDecorView();
        // LUKA's point is three days old, which gives the gray phone icon once it has loaded.
        waitFor(() -> icon(luka, R.id.imageView1) == R.drawable.phonegrayv3b);

        // BUS has no point row, so none and the gray car icon are shown without any wait.
        View bus = openDetails(list, BUS).getWindow().getDecorView();
        assertEquals("none", text(bus, R.id.textViewSpeed));
        assertEquals(R.drawable.car_gray_2_32, icon(bus, R.id.imageView1));
    }

    @Test
    public void detailsMenuExitClosesTheListAndAboutAsksForPermissions() throws Exception {
        TrackObjectDetailsActivity details = openDetails(openList(), VAN);
        shadowOf(details).clickMenuItem(R.id.item_exit);
        // Confirming exit starts an intent carrying EXIT=true, and the activity it names finishes
        // as soon as it is started.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent exit = shadowOf(details).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertTrue(start(exit).isFinishing());

        shadowOf(details).clickMenuItem(R.id.item_about);
        shadowOf(details).clearNextStartedActivities();
        // Reports the second permission as denied (-1) for request code 101. The positive button
        // of the dialog that follows must open the app's settings, and the queue is cleared
        // beforehand so that the settings intent is the next one.
        details.onRequestPermissionsResult(101, PERMISSIONS, new int[] {0, -1, 0});
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(details).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        setPhoneState();
        // Once all permissions are granted and phone state is set, the same menu item starts About
        // directly.
        shadowOf(details).clickMenuItem(R.id.item_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }
}
