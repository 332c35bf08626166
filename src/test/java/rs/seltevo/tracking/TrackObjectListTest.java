package rs.seltevo.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class TrackObjectListTest extends AppHarness {
    static void search(TrackObjectListActivity activity, String query, int rows) throws InterruptedException {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.item_search).getActionView()).setQuery(query, false);
        waitFor(() -> list(activity).getCount() == rows);
    }

    @Test
    public void rowsShowEachObjectAndTheFooterTheSession() throws Exception {
        TrackObjectListActivity activity = openList();
        ListView list = list(activity);
        assertEquals(6, list.getChildCount());

        View truck = list.getChildAt(TRUCK);
        assertEquals("Truck", text(truck, R.id.textView1));
        assertEquals("Belgrade - Novi Sad", text(truck, R.id.textView2));
        assertEquals("62 kmph", text(truck, R.id.textView4));
        assertTrue(AppModel.trackObjects.get(TRUCK).lastPoint.Timestamp.endsWith(text(truck, R.id.textView3)));
        assertEquals(R.drawable.green48, icon(truck, R.id.imageView1));
        assertEquals(R.drawable.red48, icon(list.getChildAt(VAN), R.id.imageView1));

        View mila = list.getChildAt(MILA);
        assertEquals("Battery: 87.0", text(mila, R.id.textView2));
        assertEquals(R.drawable.phonegreenv3, icon(mila, R.id.imageView1));
        assertEquals(AppModel.trackObjects.get(LUKA).lastPoint.Timestamp, text(list.getChildAt(LUKA), R.id.textView3));
        assertEquals(R.drawable.phonegrayv3b, icon(list.getChildAt(LUKA), R.id.imageView1));
        assertEquals(R.drawable.phoneredv3, icon(list.getChildAt(NINA), R.id.imageView1));

        View bus = list.getChildAt(BUS);
        assertEquals("none", text(bus, R.id.textView4));
        assertEquals(R.drawable.car_gray_2_32, icon(bus, R.id.imageView1));

        assertEquals(USER, text(activity, R.id.textViewKorisnik));
        assertEquals("6", text(activity, R.id.textViewBrojVozila));
        assertTrue(text(activity, R.id.textViewLastSync).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void searchFiltersRowsByName() throws Exception {
        TrackObjectListActivity activity = openList();
        search(activity, "tRu", 1);
        assertEquals("Truck", text(list(activity).getChildAt(0), R.id.textView1));
        search(activity, "xyz", 0);
    }

    @Test
    public void checksStayWithTheirObjectsWhenTheSearchChanges() throws Exception {
        TrackObjectListActivity activity = openList();
        shadowOf(activity).clickMenuItem(R.id.item_select);
        shadowOf(list(activity)).performItemClick(VAN);
        search(activity, "a", 4);
        assertTrue(((CheckBox) list(activity).getChildAt(0).findViewById(R.id.checkBox1)).isChecked());
        assertFalse(((CheckBox) list(activity).getChildAt(1).findViewById(R.id.checkBox1)).isChecked());
        activity.findViewById(R.id.btnSelectTrackObjects).performClick();
        assertEquals(1, AppModel.selectedTrackObjects.size());
        assertEquals("Van", AppModel.selectedTrackObjects.get(0).trackObjectName);
    }

    @Test
    public void refreshFetchesPointsAgain() throws Exception {
        TrackObjectListActivity activity = openList();
        serve(99, "103");
        shadowOf(activity).clickMenuItem(R.id.item_refresh);
        waitFor(() -> text(list(activity).getChildAt(TRUCK), R.id.textView4).equals("99 kmph"));
        View mila = list(activity).getChildAt(MILA);
        assertEquals("", text(mila, R.id.textView2));
        assertEquals("none", text(mila, R.id.textView4));
        assertEquals("none", text(mila, R.id.textView3));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar2).getVisibility());
    }

    @Test
    public void selectionShowsChosenObjectsOnTheMap() throws Exception {
        TrackObjectListActivity activity = openList();
        shadowOf(activity).clickMenuItem(R.id.item_select);
        ListView list = list(activity);
        assertEquals(View.VISIBLE, list.getChildAt(TRUCK).findViewById(R.id.checkBox1).getVisibility());
        assertEquals(View.GONE, list.getChildAt(BUS).findViewById(R.id.checkBox1).getVisibility());

        activity.findViewById(R.id.btnSelectTrackObjects).performClick();
        assertEquals("No object is selected!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((CheckBox) activity.findViewById(R.id.ckBoxSelectAll)).setChecked(true);
        shadowOf(list).performItemClick(VAN);
        shadowOf(list).performItemClick(BUS);
        activity.findViewById(R.id.btnSelectTrackObjects).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(-1, map.getIntExtra("position", 0));
        assertEquals(4, AppModel.selectedTrackObjects.size());
        assertEquals("Mila", AppModel.selectedTrackObjects.get(1).trackObjectName);

        activity.findViewById(R.id.btnCancelSelectTrackObjects).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutBottom).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutBottom2).getVisibility());
        assertEquals(View.GONE, list(activity).getChildAt(TRUCK).findViewById(R.id.checkBox1).getVisibility());
    }

    @Test
    public void rowTapOpensMapForObjectWithPosition() throws Exception {
        TrackObjectListActivity activity = openList();
        shadowOf(list(activity)).performItemClick(BUS);
        assertEquals("Track object has no valid position!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(list(activity)).performItemClick(VAN);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(VAN, map.getIntExtra("position", -1));
    }

    @Test
    public void contextMenuActsOnThePressedRowOfASearch() throws Exception {
        TrackObjectListActivity activity = openList();
        search(activity, "van", 1);
        longPressAndChoose(activity, 0, 0);
        TrackObjectDetailsActivity details = next(activity);
        assertEquals("Van", text(details, R.id.textViewName));

        longPressAndChoose(activity, 0, 1);
        MapsActivity map = next(activity);
        assertEquals("Van", map.shownTrackObject.trackObjectName);
    }

    @Test
    public void exitAsksFirstAndYesCloses() throws Exception {
        TrackObjectListActivity activity = openList();
        shadowOf(activity).clickMenuItem(R.id.item_exit);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutAsksForMissingPermissionsThenOpens() throws Exception {
        TrackObjectListActivity activity = openList();
        shadowOf(activity).clickMenuItem(R.id.item_about);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(activity).clearNextStartedActivities();

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(101, PERMISSIONS, denied);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
        activity.onRequestPermissionsResult(101, PERMISSIONS, denied);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        setPhoneState();
        shadowOf(activity).clickMenuItem(R.id.item_about);
        assertNotNull(next(activity).findViewById(R.id.btnSMS));
    }
}
