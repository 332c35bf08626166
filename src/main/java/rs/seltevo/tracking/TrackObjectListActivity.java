/*
 * Shows the tracked objects held in AppModel.trackObjects as a searchable list and lets the user
 * open a map for one object or for a checked set of them. A tap on a row opens MapsActivity for
 * that row or, while the selection bars are visible, toggles its checkbox instead. The confirm
 * button copies the checked objects into AppModel.selectedTrackObjects and opens MapsActivity with
 * position -1. The Refresh item runs BackgroundGetTrackPoints, which asks the tracking service for
 * the last point of every device in one request and writes the answers back onto each object's
 * lastPoint by list index. On API 23 and up the About item is gated on three runtime permissions,
 * with dialogs that ask again or send the user to the app's system settings; list data is shared
 * with other screens through static AppModel fields.
 */
package rs.seltevo.tracking;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackObjectListActivity extends AppCompatActivity {
    ArrayList<TrackObject> trackObjects = new ArrayList<TrackObject>();
    TrackObjectsAdapter adapter;
    String brojVozilaUlisti;
    /**
     * Used both as the request code for runtime permission requests and for the app-settings
     * screen started for a result, so onRequestPermissionsResult and onActivityResult each test
     * for it.
     */
    private static final int REQUEST_PERMISSION_SETTING = 101;
    /**
     * The three permissions About needs; arePermissionsEnabled requires all of them and
     * requestMultiplePermissions asks only for the ones still missing.
     */
    private String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private SharedPreferences permissionStatus;
    /**
     * Set once the user is sent to the system settings screen; while it is true, onPostResume
     * rechecks the permissions on each resume.
     */
    private boolean sentToSettings = false;
    /**
     * One-permission arrays read by onActivityResult and onPostResume, where any single one being
     * granted counts as success, unlike the all-three rule of arePermissionsEnabled.
     */
    String[] permissionsRequired0 = new String[]{Manifest.permission.READ_PHONE_STATE
    };
    String[] permissionsRequired1 = new String[]{Manifest.permission.ACCESS_FINE_LOCATION
    };
    String[] permissionsRequired2 = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Full timestamp and time-only formats; only the time-only one reaches the screen, as the
     * last-sync label.
     */
    SimpleDateFormat sdf_wholeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat sdf_hms = new SimpleDateFormat("HH:mm:ss");
    /**
     * Captured when the activity object is created, so the first last-sync label shows the opening
     * time until updateTime replaces it.
     */
    Date currentDate = Calendar.getInstance().getTime();
    String currentDate_string;
    String currentDate_hms_string;

    TrackObject selectedTrackObject;

    RelativeLayout topLayout;
    LinearLayout bottomLayout, bottomLayout1, bottomLayout2, bottomLayout22;
    /**
     * Static, so one reference is shared by every instance of this activity; each onCreate points
     * it at the newest layout's view.
     */
    static TextView textViewLastSync;
    Button btnSelectTrackObjects, btnCancelSelectTrackObjects;
    TextView textViewKorisnik, textViewBrojVozila;
    CheckBox ckBoxSelectAll;
    ListView listViewTrackObjects;
    ProgressBar progressBar2;
    /**
     * Filled from the launch intent's extras in onCreate; its name is shown on screen and
     * forwarded to the map and details screens.
     */
    User user = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_object_list);

        // Show Home Button
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Expects the launching intent to carry extras; with none, getExtras returns null and the
        // reads below throw.
        Bundle bundle = getIntent().getExtras();
        user.userId = bundle.getInt("userId");
        user.username = bundle.getString("username");
        user.loginStatus = bundle.getInt("loginStatus");
        brojVozilaUlisti = bundle.getString("brojUlisti");

        // Both strings come from the same instant held in currentDate; only the time string is
        // displayed.
        currentDate_string = sdf_wholeDate.format(currentDate);
        currentDate_hms_string = sdf_hms.format(currentDate);

        topLayout = (RelativeLayout) findViewById(R.id.relativeLayoutTop);
        ckBoxSelectAll = (CheckBox) findViewById(R.id.ckBoxSelectAll);
        listViewTrackObjects = (ListView) findViewById(R.id.listViewTrackObjects);
        bottomLayout = (LinearLayout) findViewById(R.id.linearLayoutBottom);
        bottomLayout1 = (LinearLayout) findViewById(R.id.linearLayoutBottom1);
        bottomLayout2= (LinearLayout) findViewById(R.id.linearLayoutBottom2);
        bottomLayout22= (LinearLayout) findViewById(R.id.linearLayoutBottom22);
        btnSelectTrackObjects = (Button) findViewById(R.id.btnSelectTrackObjects);
        btnCancelSelectTrackObjects = (Button) findViewById(R.id.btnCancelSelectTrackObjects);
        progressBar2 = (ProgressBar)findViewById(R.id.progressBar2);

        textViewKorisnik = (TextView) findViewById(R.id.textViewKorisnik);
        textViewLastSync = (TextView) findViewById(R.id.textViewLastSync);

        textViewBrojVozila = (TextView) findViewById(R.id.textViewBrojVozila);

        // Starts in normal mode: the selection bars and the progress bar are hidden and the two
        // plain bottom bars are shown. Select and Cancel swap these same five views back and
        // forth.
        topLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        bottomLayout1.setVisibility(View.GONE);
        progressBar2.setVisibility(View.GONE);
        bottomLayout2.setVisibility(View.VISIBLE);
        bottomLayout22.setVisibility(View.VISIBLE);
        textViewKorisnik.setText(user.username);
        textViewLastSync.setText(currentDate_hms_string);
        textViewBrojVozila.setText(brojVozilaUlisti);

        // Checks or unchecks every row through the adapter. adapter is only assigned further down,
        // which works because this listener can fire only on user input after onCreate returns.
        ckBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                System.out.println("stinuo sam selcetAll");
                adapter.toggleSelectedTrackObjects(isChecked);
            }
        });

        listViewTrackObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Selection mode has no flag of its own; it is read from the visibility of the two
                // selection bars that the Select menu item shows and Cancel hides.
                if (bottomLayout.getVisibility() == View.VISIBLE || bottomLayout1.getVisibility() == View.VISIBLE ){
                    //obelezavanje vozila koja hocem da prikaze mape MORA stajati na vozilu BEZ OBZIRA IZABRALI IH
                    // BILO KOJE od okvira ili jedno
                    System.out.println("obelezavam u listi vise vozila");
                    // position is a row of the filtered list on screen, so the object is taken
                    // from AppModel.filter_trackObjects rather than from the full list.
                    TrackObject trackObject = AppModel.filter_trackObjects.get(position);


                    System.out.println("stinuo sam"+trackObject.trackObjectName);
                    // Objects without a last known point cannot be checked; the tap is ignored
                    // with no message.
                    if (trackObject.lastPoint != null) {
                        adapter.toggleSelectedTrackObjects(position);
                    }
                } else{
                    //obican klik na vise vozila, dole je gasi OKVIr
                    System.out.println("stisnuh u listi samo jedan objekat");
                    // Normal mode: the tapped row's filtered-list position is what MapsActivity
                    // receives as its position extra, and a row whose object has no point only
                    // gives a toast.
                    TrackObject trackObject = adapter.filter_trackObjects.get(position);
                    if (trackObject.lastPoint != null) {
                        startMapActivityForTrackObject(position);
                    } else {
                        Toast.makeText(TrackObjectListActivity.this, "Track object has no valid position!", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

        btnSelectTrackObjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    System.out.println("stiskam SHOW");
                    //sada vekto objekata izabran
                    AppModel.selectedTrackObjects = adapter.getSelectedTrackObjects();
                    System.out.println("izabrani su "+adapter.getSelectedTrackObjects());
                    System.out.println("size je "+adapter.getSelectedTrackObjects().size());

                    // An empty selection shows a toast and opens nothing.
                    if (AppModel.selectedTrackObjects.size() > 0) {
                        System.out.println("ima vise objekata obelezenih");
                        showSelectedTrackObjects(); //vi objekti obelezeni
                    } else {
                        Toast.makeText(TrackObjectListActivity.this, "No object is selected!", Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception ex) {
                    // Any failure while reading the selection or starting the map is shown as a
                    // toast instead of ending the app.
                    System.out.println("usao u SHOW exception");
                    Toast.makeText(TrackObjectListActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        btnCancelSelectTrackObjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves selection mode by restoring the normal-mode layout, hiding the row
                // checkboxes and unchecking every row.
                topLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                bottomLayout1.setVisibility(View.GONE);
                bottomLayout2.setVisibility(View.VISIBLE);
                bottomLayout22.setVisibility(View.VISIBLE);
                adapter.toggleCheckBoxVisibility(false);
                adapter.toggleSelectedTrackObjects(false); //ovo hendluje setselected
            }
        });

        // The adapter is built over the shared AppModel.trackObjects list; onResume and the
        // refresh task call notifyDataSetChanged on it after the objects change.
        adapter = new TrackObjectsAdapter(getBaseContext(), AppModel.trackObjects);
        listViewTrackObjects.setAdapter(adapter);
        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(listViewTrackObjects);
        // Close when started with the EXIT flag
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
    }

    /**
     * Re-reads the checked objects into AppModel.selectedTrackObjects and opens the map in
     * multi-object mode; an exception becomes a toast.
     */
    private void showSelectedTrackObjects() {
        try {
            AppModel.selectedTrackObjects = adapter.getSelectedTrackObjects();
            System.out.println("idi prikazi mapu");
            startMapActivityForTrackObjects();
        } catch (Exception ex) {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        // Redraws the rows on return from another screen, because the shared AppModel objects may
        // have changed while this one was hidden.
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.track_object_list_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.item_search).getActionView();

        // Ties the search view to this activity's searchable configuration and keeps it expanded
        // instead of collapsed to an icon.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false; //"false" to have the event propagate to search manager(hint popup on device). "true" will keep the popup from showing up.
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                System.out.println("stisnuh lupu");
                // Every keystroke re-filters the list; from then on row positions in taps, context
                // menus and map intents refer to the filtered list.
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delegates to MenuChoice, which returns true for the items it handles and the superclass
        // result for any other.
        return MenuChoice(item);
    }

    private boolean MenuChoice(MenuItem item) {
        boolean option = true;
        switch (item.getItemId()) {
            case R.id.item_about:
                // Below API 23 the permissions come with the install, so About opens at once. From
                // 23 on, About opens only once all three permissions are granted.
                if(Build.VERSION.SDK_INT >= 23 && !arePermissionsEnabled()){
                    requestMultiplePermissions();
                } else {
                    Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.item_refresh:
                // The sync label is set to the moment the refresh starts, not when the answer
                // arrives.
                updateTime();
                // A new task is made for each refresh, since an AsyncTask can be executed only
                // once; it shows the progress bar while the request runs.
                BackgroundGetTrackPoints bgGetTrackPoints = new BackgroundGetTrackPoints();
                bgGetTrackPoints.execute(user.userId);
                break;
            case R.id.item_select:
                System.out.println("stiskam select");
                // Enters selection mode: shows the select-all bar and the two selection bars,
                // hides the normal bottom bars and shows a checkbox on every row.
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayout1.setVisibility(View.VISIBLE);
                bottomLayout2.setVisibility(View.GONE);
                bottomLayout22.setVisibility(View.GONE);

                adapter.toggleCheckBoxVisibility(true);
                break;
            case R.id.item_exit:
                // Exit goes through the same confirmation dialog as the back key.
                onBackPressed();
                break;

            default: option = super.onOptionsItemSelected(item);
        }

        return option;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean arePermissionsEnabled() {
        // Returns false at the first of the three permissions not yet granted, and true only when
        // all are.
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestMultiplePermissions() {
        // Only permissions still missing are requested, so ones already granted are not asked for
        // again.
        List<String> remainingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                remainingPermissions.add(permission);
            }
        }
        // The answer arrives in onRequestPermissionsResult under REQUEST_PERMISSION_SETTING.
        requestPermissions(remainingPermissions.toArray(new String[remainingPermissions.size()]), REQUEST_PERMISSION_SETTING);
     }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            //find the first permission that was denied
            int deniedIndex = -1;
            // Here permissions is the parameter, the list actually requested, which hides the
            // field of the same name. Only the first denied entry decides which dialog follows;
            // with results granted, denied, denied, deniedIndex is 1. An empty grantResults also
            // leaves it at -1.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedIndex = i;
                    break;
                }
            }
            // Nothing denied: About opens, just as when the permissions were already granted.
            if (deniedIndex == -1) {
                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
            } else if (shouldShowRequestPermissionRationale(permissions[deniedIndex])) {

                // shouldShowRequestPermissionRationale is true for a permission denied without
                // "don't ask again", so Grant simply requests whatever is still missing.
                final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestMultiplePermissions();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                // getButton is called after show, once the dialog's buttons exist, so their text
                // can be recolored.
                Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(getApplication().getResources().getColor(R.color.colorText));
                Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(getApplication().getResources().getColor(R.color.colorText));
             } else {

            //send the user to the app settings to grant the permissions manually
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            // A false rationale after a denial means the system will no longer show the request
            // dialog, so the only route left is the app's page in system settings.
            builder.setTitle("Need Multiple Permissions");
            builder.setMessage("This app needs Location permissions. You will be redirected to Settings to do it manually");
            builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Marks the trip to settings so onPostResume rechecks the permissions when the
                    // user comes back.
                    sentToSettings = true;
                    // Opens this app's details page in system settings; the package URI selects
                    // which app.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                    Toast.makeText(getBaseContext(), "Go to Permissions to Grant Location", Toast.LENGTH_LONG).show();
                 }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            nbutton.setTextColor(getApplication().getResources().getColor(R.color.colorText));
            Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setTextColor(getApplication().getResources().getColor(R.color.colorText));
                     }
        }
    }

    private void startAboutActivity() {
        Intent intent = new Intent(this, AboutActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            // Coming back from settings, any one of the three permissions being granted is enough
            // to call proceedAfterPermission.
            if ((ActivityCompat.checkSelfPermission(this, permissionsRequired0[0]) == PackageManager.PERMISSION_GRANTED)||(ActivityCompat.checkSelfPermission(this, permissionsRequired1[0]) == PackageManager.PERMISSION_GRANTED)||                            (ActivityCompat.checkSelfPermission(this, permissionsRequired2[0]) == PackageManager.PERMISSION_GRANTED)) {
                //Got Permission
                proceedAfterPermission();
            }
        }
    }

    private void proceedAfterPermission() {
        //We've got the permission, now we can proceed further
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after every resume for as long as sentToSettings is true, covering a return from
        // settings that skips onActivityResult.
        if (sentToSettings) {
            if ((ActivityCompat.checkSelfPermission(this, permissionsRequired0[0]) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, permissionsRequired1[0]) == PackageManager.PERMISSION_GRANTED) ||
                    (ActivityCompat.checkSelfPermission(this, permissionsRequired2[0]) == PackageManager.PERMISSION_GRANTED)) {
                //Just Got Permission
                proceedAfterPermission();
            }
        }
    }


    /**
     * Sets the last-sync label to the current time as HH:mm:ss, e.g. 14:05:09;
     * startTrackObjectDetailActivity later forwards this label text.
     */
    public void updateTime(){
        Date newDate = Calendar.getInstance().getTime();
        String update_date = sdf_hms.format(newDate);
        textViewLastSync.setText(update_date);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list view gets the track object context menu.
        if (v.getId() == R.id.listViewTrackObjects) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.track_object_context_menu, menu);
        }}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean option = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // info.position is a row of the filtered list on screen; Details takes the object's index
        // in AppModel.trackObjects.
        TrackObject trackObject = (TrackObject) adapter.getItem(info.position);

        switch(item.getItemId()) {
            case R.id.item1:
                startTrackObjectDetailActivity(AppModel.getTrackObjectPosition(trackObject));
                break;
            // Map: unlike Details, the filtered row position is passed on as is, the same as a
            // plain tap on the row.
            case R.id.item2:
                if (trackObject.lastPoint != null) {
                    startMapActivityForTrackObject(info.position);
                } else {
                    Toast.makeText(this, "Track object has no valid position!", Toast.LENGTH_LONG).show();
                }
                break;
           default:
                option = super.onContextItemSelected(item);

        }

        return option;
    }

    @Override
    public void onBackPressed() {
        // The back key never leaves directly, since the superclass method is not called; this
        // dialog, not cancelable by back or an outside touch, asks first.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle("Are you sure you want to exit?");
        builder.setCancelable(false);
        // No just closes the dialog and keeps the activity open.
        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes finishes the activity.
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(getApplication().getResources().getColor(R.color.colorText));
        Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(getApplication().getResources().getColor(R.color.colorText));
    }

    // TrackObjectDetails activity

    private void startTrackObjectDetailActivity(int position) {
        // Passes the full-list index, the user name and the sync time exactly as the label shows
        // it.
        Intent intent = new Intent(this, TrackObjectDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putString("korisnik", user.username);
        bundle.putString("syncVreme", textViewLastSync.getText().toString());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Single-object map: position is a row of the filtered list, from a tap or the context menu.
     */
    private void startMapActivityForTrackObject(int position) {
        Intent intent = new Intent(this, MapsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putString("korisnik", user.username);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void startMapActivityForTrackObjectSve(int position,String ime,int latituda,int longituda) {
        Intent intent = new Intent(this, MapsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putString("imence", ime);
        bundle.putInt("lat", latituda);
        bundle.putInt("lon", longituda);


        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void startMapActivityForTrackObjects() {
        Intent intent = new Intent(this, MapsActivity.class);
        Bundle bundle = new Bundle();
        // -1 as position marks the multi-object case, with the objects themselves in
        // AppModel.selectedTrackObjects.
        bundle.putInt("position", -1);
        bundle.putString("korisnik", user.username);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Fetches the latest point for every tracked device in one service call and, back on the main
     * thread, attaches the points to the objects in AppModel.trackObjects by list index.
     */
    class BackgroundGetTrackPoints extends AsyncTask<Integer, Integer, ArrayList<TrackPoint>> {
        /**
         * Holds the most recent failure from doInBackground; onPostExecute reads it on the main
         * thread after the task ends and, if set, drops the whole result.
         */
        Exception exception = null;

        @Override
        protected ArrayList<TrackPoint> doInBackground(Integer... params) {
            ArrayList<TrackPoint> trackPoints = null;
            StringBuilder queryString = new StringBuilder();
            String pathUrl = "";
            JSONArray jsonTrackPoints = null;

            // Joins all device ids with commas in list order; e.g. ids 12, 7 and 30 give
            // "12,7,30". An empty list leaves the id part empty.
            for (int i=0; i < AppModel.trackObjects.size(); i++) {
                TrackObject trackObject = AppModel.trackObjects.get(i);
                if (i == 0) {
                    queryString.append(Integer.toString(trackObject.deviceId));
                } else {
                    queryString.append(",");
                    queryString.append(Integer.toString(trackObject.deviceId));
                }
            }
            // The ids go straight into the last path segment; the reply array is read as being in
            // the same order as the ids.
            pathUrl = "/TrackingService.svc/GetLastTrackPoints2/" + queryString.toString();
            try { jsonTrackPoints = Utils.GetJSONArray(pathUrl);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("getLastTrackPoints err", e.toString());
                exception = e;
            }

            // A null array, from a failed call or from none being returned, makes the task return
            // null and leaves AppModel untouched.
            if (jsonTrackPoints != null) {
                trackPoints = new ArrayList<TrackPoint>();
                for (int i = 0; i < jsonTrackPoints.length(); i++) {
                    // A JSON null still adds a null entry so that later entries keep the same
                    // index as their object.
                    if (jsonTrackPoints.isNull(i)) {
                        trackPoints.add(null);
                    } else {
                        try {
                            JSONObject jsonTrackPoint = jsonTrackPoints.getJSONObject(i);
                            TrackPoint trackPoint = new TrackPoint();
                            // Entry i is matched to object i, the same order used to build the id
                            // list.
                            trackPoint.TrackObject = AppModel.trackObjects.get(i);
                            trackPoint.Timestamp = jsonTrackPoint.getString("Timestamp");
                            // Lon, Lat and the other numbers are read as ints; a missing key or a
                            // non-numeric value throws and lands in the catch below.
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
                            trackPoints.add(trackPoint);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("getLastTrackPoints err", e.toString());
                            exception = e;
                        }
                    }
                }
            }
            return trackPoints;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ArrayList<TrackPoint> result) {
            super.onPostExecute(result);

            // On any recorded failure the error is toasted and the objects keep their previous
            // lastPoint values.
            if (exception != null) {
                Toast.makeText(getBaseContext(), exception.toString(), Toast.LENGTH_LONG).show();
                progressBar2.setVisibility(View.GONE);
            } else {
                if (result != null) {
                    // The raw list, nulls included, is also kept in AppModel.trackPoints.
                    AppModel.trackPoints = result;

                    if (AppModel.trackObjects != null) {
                        // Matched by index. A null entry, or none in a shorter reply, clears that
                        // object's lastPoint.
                        for (int i=0; i < AppModel.trackObjects.size(); i++) {
                            AppModel.trackObjects.get(i).lastPoint = i < result.size() ? result.get(i) : null;
                        }
                        // Redraws the rows so the new points show; a row whose object lost its
                        // point now only gives a toast when tapped.
                        adapter.notifyDataSetChanged();
                    }
                }
                progressBar2.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request; every path through onPostExecute hides
            // the bar again.
            progressBar2.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
