/*
 * Opens the map from the list, either by tapping one row or, for several rows, through select mode
 * and its button. It then waits until the map has placed its single marker pojedinacni or its list
 * of markers. mMap, mListMarkers and marker internals are private, so they are read by reflection.
 * The tests check marker position, icon and rotation, the camera fit, the info panel, taps that
 * switch to and refresh one object, and the controls that refresh, change the map type and open
 * details.
 */
package rs.seltevo.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

public class MapsTest extends AppHarness {

    /**
     * Looks only at fields declared by the object's own class, not inherited ones.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static MapsActivity openMapOf(int... rows) throws Exception {
        TrackObjectListActivity list = openList();
        ListView listView = list(list);
        // A single row opens the map directly. Several rows need select mode, where each item
        // click marks a row before the button opens them together.
        if (rows.length == 1) {
            shadowOf(listView).performItemClick(rows[0]);
        } else {
            shadowOf(list).clickMenuItem(R.id.item_select);
            for (int row : rows) shadowOf(listView).performItemClick(row);
            list.findViewById(R.id.btnSelectTrackObjects).performClick();
        }
        MapsActivity map = next(list);
        // Markers appear only once the map is ready, so the test waits until either the one-object
        // marker or a non-empty marker list exists.
        waitFor(() -> map.pojedinacni != null || !markers(map).isEmpty());
        return map;
    }

    @SuppressWarnings("unchecked")
    static List<Marker> markers(MapsActivity map) {
        try {
            // Reflection failures become an AssertionError so that markers can be called inside
            // waitFor's lambda, which cannot throw checked exceptions.
            return (List<Marker>) field(map, "mListMarkers");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static GoogleMap googleMap(MapsActivity map) throws ReflectiveOperationException {
        return (GoogleMap) field(map, "mMap");
    }

    /**
     * Sends a down and an up event at the same point and time, which the map view takes as a tap
     * on the marker drawn there.
     */
    static void tap(View view, Point p) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    @Test
    public void oneObjectMapShowsItsMarkerAndData() throws Exception {
        MapsActivity map = openMapOf(TRUCK);
        Marker marker = map.pojedinacni;
        // The stored 44870000 comes back as 44.87, so the service's coordinates are millionths of
        // a degree.
        assertEquals(44.87, marker.getPosition().latitude, 1e-9);
        assertEquals(20.52, marker.getPosition().longitude, 1e-9);
        // The moving truck gets green_arrow48, rotated by its direction of 45. The camera centres
        // on it at zoom 10.
        assertEquals(R.drawable.green_arrow48, field(field(marker, "icon"), "resourceId"));
        assertEquals(45f, field(marker, "rotation"));
        assertEquals(44.87, googleMap(map).getCameraPosition().target.latitude, 1e-9);
        assertEquals(10f, googleMap(map).getCameraPosition().zoom, 0);

        assertEquals("Truck", text(map, R.id.xtv_objectName));
        assertEquals("62 kmph", text(map, R.id.xtv_speed));
        assertTrue(AppModel.trackObjects.get(TRUCK).lastPoint.Timestamp.endsWith(text(map, R.id.xtv_Time)));
        assertEquals("Belgrade - Novi Sad", text(map, R.id.xtv_objectInfo));
        // The driver text keeps a trailing newline.
        assertEquals("Petar\n", text(map, R.id.xtv_objectDriver));
    }

    /** A geocoder that cannot reach its service, as on a phone that is offline. */
    @Implements(Geocoder.class)
    public static class OfflineGeocoder {
        /**
         * Replaces Geocoder.getFromLocation only in the test annotated with this shadow, so that
         * every address lookup throws.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            throw new IOException("offline");
        }
    }

    @Test
    @Config(shadows = OfflineGeocoder.class)
    public void markersAreDrawnWhileTheGeocoderIsOffline() throws Exception {
        assertNotNull(openMapOf(TRUCK).pojedinacni);
        assertEquals(2, markers(openMapOf(VAN, MILA)).size());
    }

    @Test
    public void severalObjectsMapFitsMarkersAndTapShowsAndRefreshesOne() throws Exception {
        MapsActivity map = openMapOf(VAN, MILA);
        assertEquals("2 objects shown", text(map, R.id.xtv_objectName));
        List<Marker> markers = markers(map);
        assertEquals(2, markers.size());
        // The parked van gets red_arrow48, while MILA, who reports speed 4, gets green_arrow48.
        assertEquals(R.drawable.red_arrow48, field(field(markers.get(0), "icon"), "resourceId"));
        assertEquals(R.drawable.green_arrow48, field(field(markers.get(1), "icon"), "resourceId"));
        View mapView = map.findViewById(R.id.map);
        Point van = googleMap(map).getProjection().toScreenLocation(markers.get(0).getPosition());
        for (Marker m : markers) {
            Point p = googleMap(map).getProjection().toScreenLocation(m.getPosition());
            // Every marker must sit at least 299 px inside each edge of the map view, so the
            // camera bounds leave padding around the markers.
            assertTrue(p.x >= 299 && p.x <= mapView.getWidth() - 299 && p.y >= 299 && p.y <= mapView.getHeight() - 299);
        }

        // Changing the cached speed before the tap shows that the panel first reads the model (5
        // kmph). A refresh from the service then replaces it with the van's 0 kmph.
        AppModel.trackObjects.get(VAN).lastPoint.speed = 5;
        tap(mapView, van);
        assertEquals("Van", text(map, R.id.xtv_objectName));
        assertEquals("5 kmph", text(map, R.id.xtv_speed));
        waitFor(() -> text(map, R.id.xtv_speed).equals("0 kmph"));
        // The refresh keeps both markers instead of reducing the map to the tapped object.
        assertEquals(2, markers(map).size());
    }

    @Test
    public void mapButtonsAndMenuRefreshSwitchTypeAndOpenDetails() throws Exception {
        MapsActivity several = openMapOf(VAN, MILA);
        several.findViewById(R.id.btnRefreshTrackObjects).performClick();
        // With several objects shown and none tapped, refresh and details only show a toast.
        assertEquals("Please select object to update!", ShadowToast.getTextOfLatestToast());
        several.findViewById(R.id.xtv_Details).performClick();
        assertEquals("Please select object for more details!", ShadowToast.getTextOfLatestToast());

        MapsActivity map = openMapOf(TRUCK);
        assertTrue(map.getActionBar().isShowing());
        map.findViewById(R.id.btnSatteliteViewTrackObjects).performClick();
        assertEquals("StreetView", text(map, R.id.btnSatteliteViewTrackObjects));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap(map).getMapType());
        shadowOf(map).clickMenuItem(R.id.menuItemMapTypeStreet);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, googleMap(map).getMapType());

        // Starts a new service whose truck reports 99. Because Utils reads the address on each
        // call, the menu refresh must fetch from this service.
        serve(99);
        shadowOf(map).clickMenuItem(R.id.menuItemMapRefresh);
        waitFor(() -> text(map, R.id.xtv_speed).equals("99 kmph"));
        assertEquals("99 kmph", text(map, R.id.xtv_speed));

        map.findViewById(R.id.xtv_Details).performClick();
        TrackObjectDetailsActivity details = next(map);
        assertEquals("Truck", text(details, R.id.textViewName));
    }
}
