/*
 * Shows the details of one tracked vehicle or person. onCreate takes a list position from the
 * launching intent, looks the object up in AppModel.trackObjects and fills the text and image
 * views from its lastPoint through updateTrackObjectData. When the resumed object's last point has
 * an empty address, BackgroundGetTrackPoint fetches the latest point from the tracking service off
 * the main thread, reverse-geocodes it into a street address, stores it as the object's lastPoint
 * and redraws the screen. The options menu either opens the About screen once the phone-state and
 * location permissions are granted, asking for them first if needed, or asks the user to confirm
 * exit. The trackObject field is the state shared by the lifecycle methods, the menu and the
 * background task.
 */
package rs.seltevo.tracking;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class TrackObjectDetailsActivity extends AppCompatActivity {

    static final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The object shown on this screen, taken from the shared list AppModel.trackObjects. It stays
     * null when the intent extras cannot be read, and each method of the activity that reads it
     * checks for null first.
     */
    TrackObject trackObject;

    TextView textViewName;
    TextView textViewInfo;
    TextView textViewType;
    TextView textViewTimestamp;
    TextView textViewLastSync;
    ImageView imageView1;
    TextView textViewSpeed;
    TextView textViewDirection;
    TextView textViewAddress;
    TextView textViewDriver;
    TextView textViewEngine;
    TextView textViewOdometer;
    TextView textViewRPM;
    TextView textViewFuel;
    TextView textViewSupplyVoltage;
    TextView textViewUser;

    ProgressBar progressBar1;

    /**
     * Read from the extra "syncVreme" and shown unchanged in textViewLastSync when the screen is
     * created.
     */
    String uzmiVreme;
    /**
     * Read from the extra "korisnik" and shown in textViewUser whenever the object has a last
     * point.
     */
    String logovaniKorisnik;

    /**
     * Parses lastPoint.Timestamp to get the age of the last message. A timestamp in another
     * pattern throws ParseException, which is only printed, so the fallback date stays in use.
     */
    SimpleDateFormat sdf_wholeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Used by updateTime to write just the clock time, for example 14:05:09, into the last-sync
     * view.
     */
    SimpleDateFormat sdf_hms = new SimpleDateFormat("HH:mm:ss");
    Date currentTime = Calendar.getInstance().getTime();

    /**
     * Request code used both for the runtime permission request and for the settings screen
     * launch, so that onRequestPermissionsResult can pick out its own results.
     */
    private static final int REQUEST_PERMISSION_SETTING = 101;
    private SharedPreferences permissionStatus;
    /**
     * The three permissions that must all be granted before About opens. Both
     * arePermissionsEnabled and requestMultiplePermissions walk this array.
     */
    private String[] permissions = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    String[] permissionsRequired0 = new String[]{Manifest.permission.READ_PHONE_STATE};
    String[] permissionsRequired1 = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    String[] permissionsRequired2 = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    private boolean sentToSettings = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.track_object_detail);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Any failure in this block, such as getExtras returning null or a failing list lookup, is
        // swallowed and leaves trackObject null, so the screen falls back to "none" values.
        try {
            Bundle b = getIntent().getExtras();
            // A missing "position" key gives 0, so the first object in the list is shown.
            int position = b.getInt("position");
            logovaniKorisnik = b.getString("korisnik");
            uzmiVreme = b.getString("syncVreme");
            trackObject = AppModel.trackObjects.get(position);
            System.out.println("pozicija je "+position);
        }
        catch (Exception e) { }

        // Every view must be looked up before updateTrackObjectData runs below, since that method
        // writes into them.
        imageView1 = (ImageView)findViewById(R.id.imageView1);
        textViewName = (TextView)findViewById(R.id.textViewName);
        textViewInfo = (TextView)findViewById(R.id.textViewInfo);
        textViewType = (TextView)findViewById(R.id.textViewType);
        textViewTimestamp = (TextView)findViewById(R.id.textViewTimestamp);
        textViewSpeed = (TextView)findViewById(R.id.textViewSpeed);
        textViewDirection = (TextView)findViewById(R.id.textViewDirection);
        textViewDriver = (TextView)findViewById(R.id.textViewDriver);
        textViewEngine = (TextView)findViewById(R.id.textViewEngine);
        textViewOdometer = (TextView)findViewById(R.id.textViewOdometer);
        textViewRPM = (TextView)findViewById(R.id.textViewRPM);
        textViewFuel = (TextView)findViewById(R.id.textViewFuel);
        textViewAddress = (TextView)findViewById(R.id.textViewAddress);
        textViewSupplyVoltage = (TextView)findViewById(R.id.textViewSupplyVoltage);

        progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
        // Stays hidden until BackgroundGetTrackPoint starts. onPreExecute shows it, and
        // onPostExecute hides it again on both outcomes.
        progressBar1.setVisibility(ProgressBar.GONE);

        textViewUser = (TextView)findViewById(R.id.textViewUser);
        textViewLastSync = (TextView)findViewById(R.id.textViewLastSync);

        // Draws the data already held in memory. onResume, which follows onCreate, may then
        // replace it with a fresh point from the server.
        updateTrackObjectData();
        textViewLastSync.setText(uzmiVreme);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A point with an empty address triggers a server fetch and geocoding, which redraws the
        // screen when done. Otherwise the in-memory point is simply redrawn.
        if(trackObject != null && trackObject.lastPoint != null) {
            if (trackObject.lastPoint.address.equals("")) {
                refreshTrackObject();
            } else {
                updateTrackObjectData();
            }
        }
    }

    private void updateTrackObjectData()
    {
        // Local clock time used as the reference for the message age. It shadows the field of the
        // same name.
        Date currentTime = new Date();

        // Fallback used when there is no last point or its timestamp cannot be parsed.
        Date msgTimestamp = new Date(1970,1,1);

        try {
            if (trackObject != null && trackObject.lastPoint != null) {
                msgTimestamp = sdf_wholeDate.parse(trackObject.lastPoint.Timestamp);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Age of the last message, split into days, hours, minutes and seconds
        long razlika = currentTime.getTime() - msgTimestamp.getTime();
        // For example, razlika = 3,723,000 ms gives 3 s, 2 min, 1 h and 0 days. The modulo steps
        // keep seconds and minutes in 0–59 and hours in 0–23, while diffDays carries the whole
        // remainder.
        long diffSeconds = razlika / 1000 % 60;
        long diffMinutes = razlika / (60 * 1000) % 60;
        long diffHours = razlika / (60 * 60 * 1000) % 24;
        long diffDays = razlika / (24 * 60 * 60 * 1000);

        if (trackObject != null) {
            textViewName.setText(trackObject.trackObjectName);
            textViewInfo.setText(trackObject.trackObjectInfo);
            textViewType.setText(trackObject.trackObjectType);

            if (trackObject.lastPoint != null) {
                // The vehicle icon follows the engine flag: 0 gives red and 1 gives green. Any
                // other value leaves the image as the layout or an earlier call set it.
                if ((trackObject.lastPoint.engine == 0) && (trackObject.trackObjectType.equalsIgnoreCase("Vehicles"))) {
                    imageView1.setImageResource(R.drawable.red96);
                } else
                if ((trackObject.lastPoint.engine == 1) && (trackObject.trackObjectType.equalsIgnoreCase("Vehicles"))) {
                    imageView1.setImageResource(R.drawable.green96);
                }

                // The person icon follows message age. With days at 0 (under 24 hours), 1 to 23
                // hours gives red and under one hour gives green; for example, 10 minutes old
                // gives hours 0 and minutes 10, so green. A timestamp less than an hour ahead of
                // the clock also lands on green, since each part then truncates to zero or a
                // negative value.
                if ((diffDays == 0)  && (trackObject.trackObjectType.equalsIgnoreCase("Persons"))) {
                    if ((diffHours >=1 && diffHours <= 24) && trackObject.trackObjectType.equalsIgnoreCase("Persons")) {
                        System.out.println("bojim ga u CRVENO");
                        imageView1.setImageResource(R.drawable.phoneredv3);
                    } else
                    if ((diffHours == 0 && diffMinutes <= 59)  && trackObject.trackObjectType.equalsIgnoreCase("Persons")) {
                        System.out.println("bojim ga u ZELENO");
                        imageView1.setImageResource(R.drawable.phonegreenv3);
                    }

                    // For persons, the powerSupplyVoltage value is cast to int and shown as a
                    // battery percentage, replacing the info text set above; for example, 87 gives
                    // "Battery: 87%".
                    int baterija = (int)trackObject.lastPoint.powerSupplyVoltage;
                    textViewInfo.setText("Battery: " + baterija + "%");
                } else if (trackObject.trackObjectType.equalsIgnoreCase("Persons")) {
                    // When the last message is a day or more old, the gray phone icon is used and
                    // the battery is still shown.
                    imageView1.setImageResource(R.drawable.phonegrayv3b);
                    System.out.println("sivo ulazim");
                    int baterija = (int)trackObject.lastPoint.powerSupplyVoltage;
                    textViewInfo.setText("Battery: " + baterija + "%");
                }

                textViewTimestamp.setText(trackObject.lastPoint.Timestamp);
                textViewSpeed.setText(Integer.toString(trackObject.lastPoint.speed) + " kmph");
                textViewDirection.setText(Integer.toString(trackObject.lastPoint.direction)+ " °");
                // An empty driver or address string is shown as an "Unknown ..." label instead.
                textViewDriver.setText(trackObject.lastPoint.driver.equals("") ? "Unknown driver" : trackObject.lastPoint.driver);
                textViewEngine.setText(trackObject.lastPoint.engine == 0 ? "Off" : "On");
                textViewOdometer.setText("none");
                textViewRPM.setText(Integer.toString(trackObject.lastPoint.rpm));
                textViewFuel.setText(Integer.toString(trackObject.lastPoint.fuel));
                // The raw supply voltage value is divided by 1000 for display, so 12500 becomes
                // "12.5 V".
                textViewSupplyVoltage.setText(String.valueOf(trackObject.lastPoint.powerSupplyVoltage / 1000.0f) + " V");
                textViewAddress.setText(trackObject.lastPoint.address.equals("") ? "Unknown address" : trackObject.lastPoint.address);
                textViewUser.setText(logovaniKorisnik);
            } else {
                // With no last point yet, the icon is chosen by type and each data field shows
                // "none".
                if (trackObject.trackObjectType.equalsIgnoreCase("Vehicles")) {
                    imageView1.setImageResource(R.drawable.car_gray_2_32);
                } else if (trackObject.trackObjectType.equalsIgnoreCase("Persons")) {
                    imageView1.setImageResource(R.drawable.phonegrayv3b);
                }
                textViewTimestamp.setText("none");
                textViewSpeed.setText("none");
                textViewDirection.setText("none");
                textViewDriver.setText("none");
                textViewEngine.setText("none");
                textViewOdometer.setText("none");
                textViewRPM.setText("none");
                textViewFuel.setText("none");
                textViewAddress.setText("none");
                textViewSupplyVoltage.setText("none");
            }
        } else {
            // With no object at all, for example when the extras could not be read, the labels
            // show "none".
            textViewName.setText("none");
            textViewInfo.setText("none");
            textViewType.setText("none");
            textViewTimestamp.setText("none");
            textViewSpeed.setText("none");
            textViewDirection.setText("none");
            textViewDriver.setText("none");
            textViewEngine.setText("none");
            textViewOdometer.setText("none");
            textViewRPM.setText("none");
            textViewFuel.setText("none");
            textViewAddress.setText("none");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.track_object_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // All menu handling goes to MenuChoice, which returns true for items handled there and the
        // superclass result otherwise.
        return MenuChoice(item);
    }

    private boolean MenuChoice(final MenuItem item)
    {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.item_about:
                // Below API 23 the permissions come with the install, so About opens at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || arePermissionsEnabled()) {
                    Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                    startActivity(intent);
                } else {
                    // Asks only for the permissions still missing. The answer arrives in
                    // onRequestPermissionsResult, which opens About if none was denied.
                    requestMultiplePermissions();
                }
                break;

            case R.id.item_exit: {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                alertBuilder.setTitle("Are you sure you want to exit?");
                // The dialog is not cancelable, so it closes only through No or Yes.
                alertBuilder.setCancelable(false);

                alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //do nothing
                    }
                });

                alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(getApplicationContext(), TrackObjectListActivity.class);
                        // CLEAR_TOP removes the activities stacked above an existing instance of
                        // the list activity, and the EXIT extra carries the confirmation to it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent); // Go back to the initial activity and close this one
                    }
                });

                AlertDialog alert = alertBuilder.create();
                alert.show();

                // getButton returns the buttons only after show() has built the dialog, so the
                // text colors must be set after it.
                Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(getApplication().getResources().getColor(R.color.colorText));
                Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(getApplication().getResources().getColor(R.color.colorText));

            }
            break;
            default:
                // Items not handled here go to the default handling, and its result is returned.
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean arePermissionsEnabled() {
        // Returns false at the first permission not granted, and true only when all three are
        // granted.
        for (String permission: permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestMultiplePermissions() {
        // Collects only the permissions not yet granted, so permissions already granted are not
        // asked for again.
        List<String> remainingPermissions = new ArrayList<>();
        for (String permission: permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                remainingPermissions.add(permission);
        }
        requestPermissions(remainingPermissions.toArray(new String[remainingPermissions.size()]), REQUEST_PERMISSION_SETTING);
    }

    @Override @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for REQUEST_PERMISSION_SETTING are acted on here.
        if (requestCode == REQUEST_PERMISSION_SETTING){
            // Walks the results in request order and stops at the first denial, showing one dialog
            // and returning. About therefore opens only when no result is a denial; an empty
            // result array, which the loop skips, also leads to About.
            for (int index = 0; index < grantResults.length; index++) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    // shouldShowRequestPermissionRationale is true when the user denied without
                    // choosing not to be asked again, so the system prompt can still appear. When
                    // it is false, only the app's settings screen can grant the permission.
                    boolean showRationale = shouldShowRequestPermissionRationale(permissions[index]);
                    if (showRationale) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                        alertBuilder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Grant repeats the request for the permissions still missing,
                                // which leads to another call to this method.
                                requestMultiplePermissions();
                            }
                        });
                        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();

                        Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                        nbutton.setTextColor(getApplication().getResources().getColor(R.color.colorText));
                        Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        pbutton.setTextColor(getApplication().getResources().getColor(R.color.colorText));
                    } else {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                        alertBuilder.setTitle("Need Multiple Permissions");
                        alertBuilder.setMessage("This app needs Location permissions. You will be redirected to Settings to do it manually");
                        alertBuilder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                sentToSettings = true;
                                // The settings page for this app is opened through a package URI
                                // built from getPackageName(), and the user must grant location
                                // there by hand.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName() , null);
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                                Toast.makeText(getBaseContext(), "Go to Permissions to Grant Location", Toast.LENGTH_LONG).show();
                            }
                        });
                        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();

                        Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                        nbutton.setTextColor(getApplication().getResources().getColor(R.color.colorText));
                        Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        pbutton.setTextColor(getApplication().getResources().getColor(R.color.colorText));
                    }
                    return;
                }
            }

            Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Opens About, bringing an existing About instance in this task to the front instead of
     * creating a new one.
     */
    private void startAboutActivity(){
        Intent intent = new Intent(this, AboutActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void proceedAfterPermission() {
    }

    /**
     * Writes the current clock time into the last-sync view, replacing the syncVreme text set in
     * onCreate.
     */
    public void updateTime() {
        Date newDate = Calendar.getInstance().getTime();
        String update_date = sdf_hms.format(newDate);
        textViewLastSync.setText(update_date);
    }

    /**
     * Starts the background fetch. onPostExecute shows the result on the main thread.
     */
    private void refreshTrackObject()
    {
        if (trackObject != null) {
            new BackgroundGetTrackPoint().execute(trackObject);
        } else {
            Toast.makeText(getBaseContext(), "Track object is null!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the map with the same "position" extra key that onCreate reads, bringing an existing
     * map instance to the front. The caller supplies the position, since this activity does not
     * store it.
     */
    private void startMapActivityForTrackObject(int position)
    {
        if (trackObject != null) {
            Intent intent = new Intent(this, MapsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            Toast.makeText(getBaseContext(), "Track object is null!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the latest point on a background thread. Only onPreExecute and onPostExecute touch
     * views, since AsyncTask runs those two on the UI thread.
     */
    private class BackgroundGetTrackPoint extends AsyncTask<TrackObject, Integer, TrackPoint>
    {
        /**
         * Set in doInBackground when the request or the JSON read fails, while geocoding errors
         * are only printed. onPostExecute checks it to choose between an error toast and a redraw.
         * A task instance runs only once, so it is never reset.
         */
        Exception exception = null;

        protected TrackPoint doInBackground(TrackObject... params)
        {
            TrackPoint trackPoint = null;

            // This local trackObject shadows the activity's field. It is the object passed to
            // execute, which refreshTrackObject takes from that field.
            TrackObject trackObject = params[0];
            // The device id is appended as a query value; for example, deviceId 42 gives
            // "...GetLastTrackPoint?deviceId=42".
            String pathUrl = "/TrackingService.svc/GetLastTrackPoint?deviceId=" + trackObject.deviceId;

            JSONObject jsonTrackPoint = null;
            try {
                jsonTrackPoint = Utils.GetJSONObject(pathUrl);
            } catch(Exception exception) {
                exception.printStackTrace();
                Log.e("GetLastPoint error", exception.toString());
                this.exception = exception;
            }

            // Create trackPoint only if jsonTrackPoint is not null
            if(jsonTrackPoint != null) {

                trackPoint = new TrackPoint();

                try {
                    // Each field is read by name. getInt and getString throw JSONException on a
                    // missing key or a value that cannot be converted, which jumps to the catch
                    // below and skips the remaining fields.
                    trackPoint.TrackObject = trackObject;
                    trackPoint.Timestamp = jsonTrackPoint.getString("Timestamp");
                    trackPoint.lon = jsonTrackPoint.getInt("Lon");
                    trackPoint.lat = jsonTrackPoint.getInt("Lat");
                    trackPoint.alt = jsonTrackPoint.getInt("Alt");
                    trackPoint.speed = jsonTrackPoint.getInt("Speed");
                    trackPoint.direction = jsonTrackPoint.getInt("Direction");
                    trackPoint.engine = jsonTrackPoint.getInt("Engine");
                    trackPoint.odometer = jsonTrackPoint.getInt("Odometer");
                    trackPoint.rpm = jsonTrackPoint.getInt("RPM");
                    trackPoint.fuel = jsonTrackPoint.getInt("Fuel");
                    trackPoint.driver = jsonTrackPoint.getString("Driver");
                    trackPoint.powerSupplyVoltage = jsonTrackPoint.getInt("PowerSupplyVoltage");
                    // The outer object's lastPoint points at this new point only once every field
                    // has been read, so a failed parse leaves the object's old point in place.
                    trackPoint.TrackObject.lastPoint = trackPoint;
                } catch(Exception exception) {
                    exception.printStackTrace();
                    Log.e("GetLastPoint error", exception.toString());
                    this.exception = exception;
                }

                // Geocoder.getFromLocation can block on the network, which is why it runs inside
                // the background task. Asking for 1 result keeps only the first match, and its
                // first address line becomes the address.
                Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
                List<Address> addresses = null;
                try {
                    // Coordinates are stored as microdegrees
                    addresses = gcd.getFromLocation(trackPoint.lat / 1e6, trackPoint.lon / 1e6, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        trackPoint.address = addresses.get(0).getAddressLine(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Returns null when the request failed or returned no JSON.
            return trackPoint;
        }

        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(TrackPoint result)
        {
            super.onPostExecute(result);
            // After a recorded failure the old lastPoint stays in place, and only a toast with the
            // exception text appears.
            if(exception != null) {
                Toast.makeText(getBaseContext(), exception.toString(), Toast.LENGTH_LONG).show();
                progressBar1.setVisibility(ProgressBar.GONE);
            } else {
                // With no recorded failure, the result becomes lastPoint. It can be null when the
                // service returned no JSON, and in that case updateTrackObjectData shows the
                // "none" fields.
                if(trackObject!= null) {
                    trackObject.lastPoint = result;
                }
                progressBar1.setVisibility(ProgressBar.GONE);
                updateTrackObjectData();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Shown on the main thread before the background work begins.
            progressBar1.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

    }

}
