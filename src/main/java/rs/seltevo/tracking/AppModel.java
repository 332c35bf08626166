/*
 * Holds app-wide state in static fields shared by the activities: the credentials and remember
 * flag that LoginActivity writes, the map type, and lists of tracked objects and points.
 * getTrackObjectPosition finds an object's index in trackObjects.
 */
package rs.seltevo.tracking;

import java.util.ArrayList;

class AppModel {
    public static final String APP_NAME = "/Android2";
    public static final String SERVER_ADDRESS = "http://www.fleet.example";

    static String username="";
    static String password="";
    static boolean remember=false;
    static String maptype="StreetView";

    static ArrayList<TrackObject> trackObjects = new ArrayList<>();
    static ArrayList<TrackObject> filter_trackObjects = new ArrayList<>();

    /**
     * Unlike the lists above, this starts as null, so readers must check it before use.
     */
    static ArrayList<TrackPoint> trackPoints = null;

    static ArrayList<TrackObject> selectedTrackObjects = new ArrayList<>();


    /**
     * Compares by reference, not equals, so an equal but distinct object gives -1. If the same
     * instance appears more than once, the first index is returned.
     */
    static int getTrackObjectPosition(TrackObject tobj)
    {
        for(int i=0;i<AppModel.trackObjects.size();i++)
            if(tobj==AppModel.trackObjects.get(i))
                return i;
        return -1;
    }
}
