package rs.seltevo.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TrackObjectDetailsTest extends AppHarness {

    static TrackObjectDetailsActivity openDetails(TrackObjectListActivity list, int row) throws Exception {
        TrackObjectListTest.list(list).getChildAt(row).performLongClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return next(list);
    }

    @Test
    public void detailsShowEveryFieldOfThePointFetchedAgain() throws Exception {
        TrackObjectListActivity list = openList();
        serve(99);
        TrackObjectDetailsActivity details = openDetails(list, TRUCK);
        View screen = details.getWindow().getDecorView();
        waitFor(() -> TrackObjectListTest.text(screen, R.id.textViewSpeed).equals("99 kmph"));

        assertEquals("Truck", TrackObjectListTest.text(screen, R.id.textViewName));
        assertEquals("Vehicles", TrackObjectListTest.text(screen, R.id.textViewType));
        assertEquals("Belgrade - Novi Sad", TrackObjectListTest.text(screen, R.id.textViewInfo));
        assertEquals(AppModel.trackObjects.get(TRUCK).lastPoint.Timestamp, TrackObjectListTest.text(screen, R.id.textViewTimestamp));
        assertEquals("45 °", TrackObjectListTest.text(screen, R.id.textViewDirection));
        assertEquals("Petar", TrackObjectListTest.text(screen, R.id.textViewDriver));
        assertEquals("On", TrackObjectListTest.text(screen, R.id.textViewEngine));
        assertEquals("2300", TrackObjectListTest.text(screen, R.id.textViewRPM));
        assertEquals("38", TrackObjectListTest.text(screen, R.id.textViewFuel));
        assertEquals("12.6 V", TrackObjectListTest.text(screen, R.id.textViewSupplyVoltage));
        assertEquals("Unknown address", TrackObjectListTest.text(screen, R.id.textViewAddress));
        assertEquals(USER, TrackObjectListTest.text(screen, R.id.textViewUser));
        assertEquals(TrackObjectListTest.text(list.getWindow().getDecorView(), R.id.textViewLastSync),
                TrackObjectListTest.text(screen, R.id.textViewLastSync));
        assertEquals(R.drawable.green96, TrackObjectListTest.icon(screen, R.id.imageView1));
        assertEquals(View.GONE, details.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void personsShowBatteryAndObjectsWithoutPointShowNone() throws Exception {
        TrackObjectListActivity list = openList();
        View mila = openDetails(list, MILA).getWindow().getDecorView();
        waitFor(() -> TrackObjectListTest.text(mila, R.id.textViewInfo).equals("Battery: 87%"));
        assertEquals(R.drawable.phonegreenv3, TrackObjectListTest.icon(mila, R.id.imageView1));
        assertEquals("Unknown driver", TrackObjectListTest.text(mila, R.id.textViewDriver));

        View luka = openDetails(list, LUKA).getWindow().getDecorView();
        waitFor(() -> TrackObjectListTest.icon(luka, R.id.imageView1) == R.drawable.phonegrayv3b);

        View bus = openDetails(list, BUS).getWindow().getDecorView();
        assertEquals("none", TrackObjectListTest.text(bus, R.id.textViewSpeed));
        assertEquals(R.drawable.car_gray_2_32, TrackObjectListTest.icon(bus, R.id.imageView1));
    }

    @Test
    public void detailsMenuExitClosesTheListAndAboutAsksForPermissions() throws Exception {
        TrackObjectDetailsActivity details = openDetails(openList(), VAN);
        shadowOf(details).clickMenuItem(R.id.item_exit);
        TrackObjectListTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent exit = shadowOf(details).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertTrue(start(exit).isFinishing());

        shadowOf(details).clickMenuItem(R.id.item_about);
        shadowOf(details).clearNextStartedActivities();
        String[] permissions = TrackObjectListTest.PERMISSIONS;
        details.onRequestPermissionsResult(101, permissions, new int[] {0, -1, 0});
        TrackObjectListTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(details).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        setPhoneState();
        shadowOf(details).clickMenuItem(R.id.item_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }
}
