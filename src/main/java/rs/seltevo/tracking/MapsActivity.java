/*
 * Shows tracked objects on a Google map, either one object chosen by list position in the
 * launching intent or every object in AppModel.selectedTrackObjects, and fills an info panel with
 * the chosen object's name, speed, time, battery or info text, driver and address. onCreate reads
 * the extras and sets the mode by whether shownTrackObject is set; onMapReady then draws markers,
 * picking each icon from object type, engine state, azimuth sign and the age of the last point's
 * timestamp. Tapping a marker in multi-object mode sets selectedTrackObject, which getBitmap draws
 * over a yellow circle, and starts a refresh. The refresh runs BackgroundGetTrackPoint, which
 * fetches the last point off the main thread and replaces the object's lastPoint; on return it
 * updates the panel and calls onMapReady again to redraw every marker.
 */
package rs.seltevo.tracking;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMarkerClickListener{

	private GoogleMap mMap;
	/**
	 * Markers drawn in multi-object mode, each tagged with its index in
	 * AppModel.selectedTrackObjects; onMapReady removes them from the map and clears the list
	 * before every redraw.
	 */
	private List<Marker> mListMarkers = new ArrayList<Marker>();
	private GoogleApiClient googleApiClient;
	
	TextView  tv_objectName, tv_objectInfo, tv_Time, tv_objectSpeed, tv_objectDriver, tv_Details;
	ProgressBar progressBar1;
	Button btnSatteliteViewTrackObjects, btnRefreshTrackObjects;
	/**
	 * pojedinacni holds the single-object marker so onMapReady can remove the old one before
	 * adding a new one on each redraw.
	 */
	Marker m, pojedinacni;
	/**
	 * Read from the intent extra; any value above -1 switches the activity into single-object
	 * mode.
	 */
	int position = -1;//pozicija vozila u listi, da bi nam pri refreshu znao koje vozilo da refreshuje
	String battery = null;
	String logovaniKorisnik;
	/**
	 * Passed to every Geocoder lookup, so at most one address is requested per point.
	 */
	int maxResults=1;
	ArrayList<TrackObject> trackObjects=new ArrayList<TrackObject>();
	ArrayList<TrackObject> filter_trackObjects=new ArrayList<TrackObject>();
	/**
	 * zelen and crven act as flags by being null or not; the marker-click code sets one and clears
	 * the other from the selected object's state, starting with crven set and zelen null.
	 */
	String zelen=null, crven="crven";
	TrackObject shownTrackObject = null;//ovde cemo cuvati TrackObject koji je kliknut u listi ako je vise objekata otvoreno u listi
	/**
	 * Only assigned from a marker tap in multi-object mode, so it stays null while
	 * shownTrackObject is in use.
	 */
	TrackObject selectedTrackObject = null;//prato koje smo vozilo aktivirali na mapi
	Marker prevMarker;//cuvamo prethodno kliknut marker da bismo mogli de-obojimo prethodni marker kada kliknemo na novi
	Circle myCircle;
	/**
	 * Set by getBitmap to the pixel radius from convertMetersToPixels and read by getCoords as a
	 * downward screen shift.
	 */
	private int offset;
	private static final double EARTH_RADIUS=6.3781E06;//poluprecnik u metrima
	/**
	 * Parses every lastPoint timestamp; text that does not match this pattern throws
	 * ParseException, which each caller catches and prints.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private HashMap<String, Marker> mapStuff = new HashMap<String, Marker>();

	/**
	 * Reads the launch extras, binds views and listeners, requests the map asynchronously and
	 * builds the location client, then sets panel visibility for the chosen mode. The map is not
	 * ready when this returns, so mMap stays null until onMapReady runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("usao onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);

		tv_objectName = (TextView) findViewById(R.id.xtv_objectName);
		tv_objectInfo = (TextView) findViewById(R.id.xtv_objectInfo);
		tv_Time = (TextView) findViewById(R.id.xtv_Time);
		tv_objectSpeed = (TextView) findViewById(R.id.xtv_speed);
		tv_objectDriver = (TextView) findViewById(R.id.xtv_objectDriver);
		tv_Details= (TextView) findViewById(R.id.xtv_Details);
		progressBar1  = (ProgressBar) findViewById(R.id.progressBar1);

		btnSatteliteViewTrackObjects = (Button) findViewById(R.id.btnSatteliteViewTrackObjects);
		btnRefreshTrackObjects = (Button) findViewById(R.id.btnRefreshTrackObjects);

		// If getExtras returns null, getInt throws before position is assigned; the catch leaves
		// position at -1 and shownTrackObject null, so multi-object mode is used. Extras without a
		// position key give 0, since Bundle.getInt defaults to 0, which selects the first filtered
		// object.
		try {
			Bundle bundle = getIntent().getExtras();
			position = bundle.getInt("position");
			logovaniKorisnik=bundle.getString("korisnik");
			
			System.out.println("pozicija u mapi je "  + position);
			if (position > -1){
				System.out.println("prikazujem samo jedan item na mapi");
				
				// An index past the end of AppModel.filter_trackObjects throws
				// IndexOutOfBoundsException, which the catch below absorbs, so shownTrackObject
				// stays null and multi-object mode is used.
				shownTrackObject = AppModel.filter_trackObjects.get(position);
				System.out.println("shownTrackObject je "+ shownTrackObject.trackObjectName);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The button's own label is the state: while it reads StreetView a tap switches to the
		// normal map and relabels it, while it reads SatteliteView a tap switches to satellite;
		// any other label is ignored. Both paths use mMap, which is assigned only once onMapReady
		// has run.
		btnSatteliteViewTrackObjects.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (btnSatteliteViewTrackObjects.getText().equals("StreetView"))
				{
					btnSatteliteViewTrackObjects.setText("SatteliteView");
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				} 
				else 
					if (btnSatteliteViewTrackObjects.getText().equals("SatteliteView")){
						btnSatteliteViewTrackObjects.setText("StreetView");
						mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					}
			}
		});

		btnRefreshTrackObjects.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshTrackObject();
			}
		});

		System.out.println("evo me ovde");
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		System.out.println("evo me ovde2");
		// The map arrives later through onMapReady on the main thread; markers are drawn there,
		// not here.
		mapFragment.getMapAsync(this);

		// The client uses only the location API; onStart connects it, onStop disconnects it, and
		// its callbacks do nothing beyond logging.
		googleApiClient = new GoogleApiClient.Builder(this)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(LocationServices.API).build();

		// Single-object mode shows every panel field at once; multi-object mode shows only a count
		// and a hint, for example 3 selected objects give "3 objects shown", until a marker tap
		// fills in the rest.
		if (shownTrackObject!=null)
		{
			tv_objectName.setVisibility(View.VISIBLE);
			tv_objectInfo.setVisibility(View.VISIBLE);
			tv_Time.setVisibility(View.VISIBLE);
			tv_objectSpeed.setVisibility(View.VISIBLE);
			tv_objectDriver.setVisibility(View.VISIBLE);
			tv_Details.setVisibility(View.VISIBLE);
		} else{
			tv_objectName.setVisibility(View.VISIBLE);
			tv_objectInfo.setVisibility(View.VISIBLE);
			tv_Time.setVisibility(View.GONE);
			tv_objectSpeed.setVisibility(View.GONE);
			tv_objectDriver.setVisibility(View.GONE);
			tv_Details.setVisibility(View.GONE);
			tv_objectName.setText(AppModel.selectedTrackObjects.size() + " objects shown");
			tv_objectInfo.setText("Tap on object for details");
		}
		progressBar1.setVisibility(View.GONE);
	}

	/**
	 * Writes only the HH:mm:ss part after the space when the timestamp's day of month equals
	 * today's, otherwise the full string. Only the day of month is compared, so month and year
	 * play no part. On a parse failure msgDate stays -1, which never equals a real day of month,
	 * so the full string is shown.
	 */
	private void showTimestamp(String timestamp, TextView timeTextView) {
		Date currentTime = new Date();
		int currentDate = currentTime.getDate();
		int msgDate=-1;
		Date msgTimestamp = new Date(1970,1,1);
		try {
			msgTimestamp = format.parse(timestamp);
			msgDate = msgTimestamp.getDate();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		if (msgDate == currentDate) {
			timeTextView.setText(timestamp.split(" ")[1]);
		} else {
			timeTextView.setText(timestamp);
		}
	}

	/**
	 * Connects the location client each time the activity becomes visible, paired with the
	 * disconnect in onStop.
	 */
	protected void onStart() {
		System.out.println("usao onStart");
		googleApiClient.connect();
		super.onStart();
	}
	/**
	 * Refills the panel from the current object's stored lastPoint each time the activity returns
	 * to the foreground, such as coming back from the details screen; no network request is made
	 * here and both address branches only log before the same update.
	 */
	@Override
	protected void onResume() {
		System.out.println("usao onresume");
		super.onResume();
		TrackObject trackObjectToUpdate = getTrackObjectToUpdate();

		// Nothing happens until an object is chosen and has a last point, so a fresh multi-object
		// screen keeps its count text.
		if (trackObjectToUpdate != null && trackObjectToUpdate.lastPoint!=null){
			if (trackObjectToUpdate.lastPoint.address.equals("")){
				System.out.println("adresa je prazna, uradi Refresh");
			} else{
				System.out.println("adresa nije prazna, uradi Update");
			}
			updateTrackObject(trackObjectToUpdate.lastPoint);
		}

	}

	/**
	 * Single-object mode takes precedence: shownTrackObject wins over selectedTrackObject, and
	 * null is returned when neither is set.
	 */
	private TrackObject getTrackObjectToUpdate(){
		System.out.println("usao getTrackObjectToUpdate() - trazim koji objekat se updateuje");
		TrackObject trackObjectToUpdate = null;
		if (shownTrackObject != null){//ako je pojedinacni track objekat
			System.out.println("Update radim za shownTrackObject");
			trackObjectToUpdate = shownTrackObject;
		}
		else if (selectedTrackObject != null){//ako je vise objekata u listi pa hocemo da updateujemo marker
			System.out.println("Update radim za selectedTrackObject");
			trackObjectToUpdate = selectedTrackObject;
		}
		return trackObjectToUpdate;
	}

	/**
	 * Starts a BackgroundGetTrackPoint for the same object getTrackObjectToUpdate would pick; a
	 * new task is built on each call because an AsyncTask instance can be executed only once. With
	 * nothing chosen only a toast appears.
	 */
	private void refreshTrackObject(){
		if (shownTrackObject != null){//ako je pojedinacni track objekat
			System.out.println("radim refresh za shown");
			new BackgroundGetTrackPoint().execute(shownTrackObject);
		}
		else if (selectedTrackObject != null){//ako je vise objekata u listi pa hocemo da updateujemo marker
			System.out.println("radim refresh za selected, pozivam Background metodu");
			new BackgroundGetTrackPoint().execute(selectedTrackObject);
		}
		else{//ako nemam selektovan nijedan objekat ne mogu ni da ga updateujem
			Toast.makeText(getBaseContext(), "Please select object to update!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the details screen for the shown or selected object, in that order of precedence,
	 * turning the object into a list position through AppModel.getTrackObjectPosition.
	 */
	public void onViewMoreClick(View view) {
		if (shownTrackObject != null){
			// This local position shadows the field and holds the index returned by AppModel, not
			// the intent extra.
			int position = AppModel.getTrackObjectPosition(shownTrackObject);
			startTrackObjectDetailActivity(position);
		}
		else if (selectedTrackObject != null){
			int position = AppModel.getTrackObjectPosition(selectedTrackObject);
			System.out.println("pozicija vozila u listi je "+position);
			startTrackObjectDetailActivity(position);
		}
		else{
			Toast.makeText(getBaseContext(), "Please select object for more details!", Toast.LENGTH_LONG).show();
		}
	}

	//updatuje glavni track object objekat nezavisno od markera
	private void updateTrackObject(TrackPoint newTrackPoint){
		// Fills the panel from the lastPoint of the object picked by getTrackObjectToUpdate,
		// reading values through that object rather than through newTrackPoint; after a refresh
		// both hold the same data because BackgroundGetTrackPoint has already stored the new point
		// as the object's lastPoint.
		System.out.println("usao u updateTrackObject");
		TrackObject trackObjectToUpdate = getTrackObjectToUpdate();
		if(trackObjectToUpdate != null){
			tv_objectName.setText(trackObjectToUpdate.trackObjectName);
			tv_objectSpeed.setText(Integer.toString(trackObjectToUpdate.lastPoint.speed)+" kmph");
			showTimestamp(trackObjectToUpdate.lastPoint.Timestamp, tv_Time);

			// For Persons this value is cast to int and shown as a battery percentage, so 87 shows
			// as "Battery: 87%"; other types show trackObjectInfo instead.
			int baterija = (int) trackObjectToUpdate.lastPoint.powerSupplyVoltage;

			if (trackObjectToUpdate.trackObjectType.equalsIgnoreCase("Persons"))
				tv_objectInfo.setText("Battery: " + baterija+"%");
			else
				tv_objectInfo.setText(trackObjectToUpdate.trackObjectInfo);

			if(trackObjectToUpdate.lastPoint!=null){
				tv_objectDriver.setText(trackObjectToUpdate.lastPoint.driver+"\n"+trackObjectToUpdate.lastPoint.address);
			}
			Log.i("MyMapActivity", "TrackObject updated");
		}else{
			Log.w("MyMapActivity", "TrackObject not updated!");
		}
	} 

	//start TrackObjectDetailsActivity - ako ima vise objekata ili kliknemo details
	private void startTrackObjectDetailActivity(int position){
		// REORDER_TO_FRONT brings an existing details activity forward instead of stacking a
		// second one. The extras carry the list position, the logged-in user and the last-sync
		// text read from TrackObjectListActivity's static view, which must already exist when this
		// runs.
		Intent intent = new Intent(this, TrackObjectDetailsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		bundle.putString("korisnik",logovaniKorisnik);
		bundle.putString("syncVreme",TrackObjectListActivity.textViewLastSync.getText().toString());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onConnected(Bundle bundle) 
	{
		System.out.println("usao onconnected");
	}

	/**
	 * Suspension and failure are ignored; nothing in this activity waits on the connection.
	 */
	@Override
	public void onConnectionSuspended(int i) 
	{
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{        
	}

	/**
	 * Draws markers for the current mode and positions the camera. It runs once when the map loads
	 * and again after every successful refresh, so each mode first removes what it drew last time
	 * to avoid duplicate markers.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		System.out.println("usao onmapready");

		mMap = googleMap;
		mMap.setOnMarkerClickListener(this);
		if (shownTrackObject != null){
			//ovo prikazuje pojedinacno vozilo
			int latituda=shownTrackObject.lastPoint.lat;
			int longituda=shownTrackObject.lastPoint.lon;
			System.out.println("longituda /1E6 je: " + longituda/1E6);
			System.out.println("latituda /1E6 je: " + latituda/1E6);

			LatLng trenutnaLokacija = new LatLng(latituda/1E6, longituda/1E6);

			// Everything from here to the compass setting is in one try, so a failure while
			// building the marker is printed and the remaining steps are skipped.
			try{
				Geocoder geo=new Geocoder(this);
				try{
					geo.getFromLocation(latituda/1E6, longituda/1E6, maxResults); 
				}catch(IOException e){
					e.printStackTrace();
				}

				Date currentTime = new Date();
				// If parsing fails msgTimestamp keeps this value; the deprecated constructor adds
				// 1900 to the year, so it lies far in the future, dif becomes hugely negative,
				// diffDays is non-zero and Persons get the grey icon.
				Date msgTimestamp = new Date(1970,1,1);
				
				int ikonaMarkera = -1;
				
				try {
					msgTimestamp = format.parse(shownTrackObject.lastPoint.Timestamp);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}

				// dif is the point's age in milliseconds, split into whole days plus remainders.
				// Example: 90 minutes is 5,400,000 ms, giving diffDays 0, diffHours 1, diffMinutes
				// 30, so a Persons object gets red; 30 minutes gives diffHours 0 and green; 26
				// hours gives diffDays 1 and grey. diffHours is taken modulo 24, so its upper
				// bound of 24 always holds.
				long dif =currentTime.getTime() - msgTimestamp.getTime();
				long diffSeconds = dif / 1000 % 60;
				long diffMinutes = dif / (60 * 1000) % 60;
				long diffHours = dif / (60 * 60 * 1000) % 24;
				long diffDays = dif / (24 * 60 * 60 * 1000);

				// Vehicles get a red or green arrow by engine state alone. Persons get an arrow
				// when azimuth is zero or more and a circle when it is negative, coloured by age
				// as traced above. A timestamp minutes in the future gives negative dif, diffHours
				// 0 and negative diffMinutes, so it also counts as green.
				if (shownTrackObject.lastPoint.engine==0 && shownTrackObject.trackObjectType.equalsIgnoreCase("Vehicles")) 
					ikonaMarkera = R.drawable.red_arrow48;
				else if (shownTrackObject.lastPoint.engine!=0 && shownTrackObject.trackObjectType.equalsIgnoreCase("Vehicles"))
					ikonaMarkera = R.drawable.green_arrow48;
				else if (shownTrackObject.trackObjectType.equalsIgnoreCase("Persons")&& shownTrackObject.lastPoint.azimuth>=0) {
					if( diffDays == 0	){//sad radim za one sa >=azimuth
						if (diffHours >= 1 && diffHours <= 24 && shownTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							System.out.println("bojim ga u CRVENO");
							ikonaMarkera = R.drawable.red_arrow48;
						}
						else if (diffHours == 0 && diffMinutes <= 59 && shownTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							System.out.println("bojim ga u ZELENO");
							ikonaMarkera = R.drawable.green_arrow48;
						}						
					}else if(diffDays != 0 && shownTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
						ikonaMarkera = R.drawable.grey_arrow48;
					}					
				} else if (shownTrackObject.trackObjectType.equalsIgnoreCase("Persons")&& shownTrackObject.lastPoint.azimuth<0) {
					if( diffDays == 0	){//sad radim za one sa <azimuth
						if (diffHours >= 1 && diffHours <= 24 && shownTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							System.out.println("bojim ga u CRVENO");
							ikonaMarkera = R.drawable.red_circle48;
						}
						else if (diffHours == 0 && diffMinutes <= 59 && shownTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							System.out.println("bojim ga u ZELENO");
							ikonaMarkera = R.drawable.green_circle48;
						}						
					}else if(diffDays != 0 && shownTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
						ikonaMarkera = R.drawable.grey_circle48;
					}					
					
				} 
				
				// Removing the previous single marker first keeps exactly one marker for the shown
				// object across redraws.
				if(pojedinacni!=null){
					pojedinacni.remove();
				}
				
				// The marker is rotated by the point's direction, so arrow icons follow the
				// heading; dragging is off here, unlike the multi-object markers.
				pojedinacni = mMap.addMarker(new MarkerOptions().position(trenutnaLokacija)
						.draggable(false).rotation(shownTrackObject.lastPoint.direction)
						.icon(BitmapDescriptorFactory.fromResource(ikonaMarkera)));
				System.out.println("crtam na mapi");
				// moveCamera centres at once, then the zoom is raised to at least 10: from zoom 6
				// it animates to 10, from zoom 14 it stays at 14.
				mMap.moveCamera(CameraUpdateFactory.newLatLng(trenutnaLokacija));//Camera zumira u markere

				//zumiranje u marker
				float zelimoZoom=10;
				float trenutniZoom=mMap.getCameraPosition().zoom;
				if (zelimoZoom>trenutniZoom)
					mMap.animateCamera(CameraUpdateFactory.zoomTo(zelimoZoom));
				else
					mMap.animateCamera(CameraUpdateFactory.zoomTo(trenutniZoom));

				mMap.getUiSettings().setCompassEnabled(true);


			}catch(Exception e){
				e.printStackTrace();
			}

		}
		else{//prikazujem vise pojedinacno selektovanih vozila na mapi
			System.out.println("prikazujem vise izabranih vozila");

			// Old markers are removed from the map and the list cleared before redrawing, since
			// each refresh calls this method again.
			for (Marker marker : mListMarkers){
				marker.remove();
			}
			mListMarkers.clear();

			int mPosition=0;
			//za svaki marker-objekat u listi iscrtati ga na mapi
			for(mPosition=0;mPosition<AppModel.selectedTrackObjects.size();mPosition++){
				TrackObject loopTrackObject = AppModel.selectedTrackObjects.get(mPosition);
				TrackPoint loopTrackPoint=loopTrackObject.lastPoint;
				int latituda=loopTrackPoint.lat;
				int longituda=loopTrackPoint.lon;

				LatLng trenutnaLokacija = new LatLng(latituda/1E6, longituda/1E6);
				
				Date currentTime = new Date();
				Date msgTimestamp = new Date(1970,1,1);
				
				try {
					msgTimestamp = format.parse(loopTrackObject.lastPoint.Timestamp);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				
				long dif =currentTime.getTime() - msgTimestamp.getTime();
				long diffSeconds = dif / 1000 % 60;
				long diffMinutes = dif / (60 * 1000) % 60;
				long diffHours = dif / (60 * 60 * 1000) % 24;
				long diffDays = dif / (24 * 60 * 60 * 1000);

				try{
					Geocoder geo=new Geocoder(this);
					try{
						geo.getFromLocation(latituda/1E6, longituda/1E6, maxResults); 
					}catch(IOException e){
						e.printStackTrace();
					}
					
					int ikonaMarkera = -1;
					
					// The active object's marker gets the composite icon from getBitmap, which
					// reads selectedTrackObject itself; the type and age checks below leave
					// ikonaMarkera unchanged on this path.
					if (selectedTrackObject!=null && loopTrackObject.trackObjectId==selectedTrackObject.trackObjectId){ //ako je trenutni objekat aktivan
						//ikonu aktivnog objekta pravi getBitmap()
						if (loopTrackPoint.engine==0 && loopTrackObject.trackObjectType.equalsIgnoreCase("Vehicles")) 
						{
						}
						else if (loopTrackPoint.engine!=0 && loopTrackObject.trackObjectType.equalsIgnoreCase("Vehicles"))
						{
						}
						else if (loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")&& loopTrackObject.lastPoint.azimuth>=0) {
							if( diffDays == 0	){//sad radim za one sa >=azimuth
								if (diffHours >= 1 && diffHours <= 24 && loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
								}
								else if (diffHours == 0 && diffMinutes <= 59 && loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
								}						
							}else if(diffDays != 0 && loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							}					
						} else if (loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")&& loopTrackObject.lastPoint.azimuth<0) {
							if( diffDays == 0	){//sad radim za one sa <azimuth
								if (diffHours >= 1 && diffHours <= 24 && loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
								}
								else if (diffHours == 0 && diffMinutes <= 59 && loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
								}						
							}else if(diffDays != 0 && loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							}					

						} 

						Marker m = mMap.addMarker(new MarkerOptions().position(trenutnaLokacija).draggable(true).rotation(loopTrackPoint.direction)
								.icon(BitmapDescriptorFactory.fromBitmap(getBitmap())));
						mListMarkers.add(m);
						m.setTag(mPosition);
					}else{
						// Every other marker gets a plain resource icon by the same rules as the
						// single-object case.
						if (loopTrackPoint.engine==0 && loopTrackObject.trackObjectType.equalsIgnoreCase("Vehicles")) 
							ikonaMarkera = R.drawable.red_arrow48;
						else if (loopTrackPoint.engine!=0 && loopTrackObject.trackObjectType.equalsIgnoreCase("Vehicles"))
							ikonaMarkera = R.drawable.green_arrow48;
						else if (loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")&& loopTrackObject.lastPoint.azimuth>=0) {
							if( diffDays == 0	){//sad radim za one sa >=azimuth
								if (diffHours >= 1 && diffHours <= 24 && loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
									System.out.println("bojim ga u CRVENO");
									ikonaMarkera = R.drawable.red_arrow48;
								}
								else if (diffHours == 0 && diffMinutes <= 59 && loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
									System.out.println("bojim ga u ZELENO");
									ikonaMarkera = R.drawable.green_arrow48;
								}						
							}else if(diffDays != 0 && loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
								ikonaMarkera = R.drawable.grey_arrow48;
							}					
						} else if (loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")&& loopTrackObject.lastPoint.azimuth<0) {
							if( diffDays == 0	){//sad radim za one sa <azimuth
								if (diffHours >= 1 && diffHours <= 24 && loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
									System.out.println("bojim ga u CRVENO");
									ikonaMarkera = R.drawable.red_circle48;
								}
								else if (diffHours == 0 && diffMinutes <= 59 && loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
									System.out.println("bojim ga u ZELENO");
									ikonaMarkera = R.drawable.green_circle48;
								}						
							}else if(diffDays != 0 && loopTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
								ikonaMarkera = R.drawable.grey_circle48;
							}					

						} 
						Marker m = mMap.addMarker(new MarkerOptions().position(trenutnaLokacija).draggable(true).rotation(loopTrackPoint.direction)
								.icon(BitmapDescriptorFactory.fromResource(ikonaMarkera)));				
						mListMarkers.add(m);
						m.setTag(mPosition);
					}

				}catch(Exception e){
					e.printStackTrace();
				}

			}//end of FOR (i<selectedTrackObjects)//idemo markere po redu

			// With an active object the camera animates to it at the current zoom; otherwise it
			// fits all markers with 300 pixels of padding. LatLngBounds.Builder.build needs at
			// least one included point, so the fit path expects at least one marker to have been
			// drawn.
			if (selectedTrackObject!=null)
			{
				int latituda=selectedTrackObject.lastPoint.lat;
				int longituda=selectedTrackObject.lastPoint.lon;
				LatLng trenutnaLokacija=new LatLng(latituda/1E6, longituda/1E6);
				mMap.animateCamera(CameraUpdateFactory.newLatLng(trenutnaLokacija));
			}
			else
			{
				//postavi zumiranje da pokaze sve markere na istom ekranu
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (Marker marker : mListMarkers) {
					builder.include(marker.getPosition());
				}
				LatLngBounds bounds = builder.build();
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 300));
			}
			mMap.getUiSettings().setZoomControlsEnabled(false);
		}	

	}

	/**
	 * In single-object mode a tap only logs. In multi-object mode it maps the marker back to its
	 * object, makes that the selected object, fills the panel, starts a refresh and gives the
	 * marker the highlighted icon from getBitmap. Returning true consumes the tap, so the map adds
	 * no info window or camera move of its own.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (shownTrackObject!=null)
		{
			System.out.println("stisnuo sam pojedinacno vozilo");
		}
		else
		{
			System.out.println("stisnuo sam jedno od vise objekata");
			// Only markers drawn in multi-object mode carry this Integer tag, which is why this
			// path runs only when shownTrackObject is null.
			Integer markerPozicija = (Integer)marker.getTag();
			System.out.println("marker id je "+ markerPozicija);
			selectedTrackObject=AppModel.selectedTrackObjects.get(markerPozicija);
			System.out.println("obelezio sam "+selectedTrackObject.trackObjectName);

			tv_objectName.setVisibility(View.VISIBLE);
			tv_objectInfo.setVisibility(View.VISIBLE);
			tv_Time.setVisibility(View.VISIBLE);
			tv_objectSpeed.setVisibility(View.VISIBLE);
			tv_objectDriver.setVisibility(View.VISIBLE);
			tv_Details.setVisibility(View.VISIBLE);

			tv_objectName.setText(selectedTrackObject.trackObjectName);
			tv_objectSpeed.setText(Integer.toString(selectedTrackObject.lastPoint.speed)+" kmph");
			showTimestamp(selectedTrackObject.lastPoint.Timestamp, tv_Time);


			int baterija = (int) selectedTrackObject.lastPoint.powerSupplyVoltage;
			if (selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons"))
				tv_objectInfo.setText("Battery: " + baterija+"%");
			else
				tv_objectInfo.setText(selectedTrackObject.trackObjectInfo);

			// An empty address is written straight to the driver line; any non-null address, the
			// empty string included, starts a refresh whose result later calls updateTrackObject
			// and onMapReady, redrawing every marker and so replacing the icons set below.
			if(selectedTrackObject.lastPoint!=null && selectedTrackObject.lastPoint.address.equals("")){
				System.out.println("polje adresa prazno");
				tv_objectDriver.setText(selectedTrackObject.lastPoint.driver+"\n"+selectedTrackObject.lastPoint.address);
			}
			if(selectedTrackObject.lastPoint!=null && selectedTrackObject.lastPoint.address!=null){
				System.out.println("polje adresa nije prazno, pozivam refresh");
				refreshTrackObject();
			}

			Date currentTime = new Date();
			Date msgTimestamp = new Date(1970,1,1);
			try{
				msgTimestamp = format.parse(selectedTrackObject.lastPoint.Timestamp);
			}catch (ParseException e1) {
				e1.printStackTrace();
			}


			// Same age split as in onMapReady; the branches below use it to mirror the icon rules.
			long dif =currentTime.getTime() - msgTimestamp.getTime();
			long diffSeconds = dif / 1000 % 60;
			long diffMinutes = dif / (60 * 1000) % 60;
			long diffHours = dif / (60 * 60 * 1000) % 24;
			long diffDays = dif / (24 * 60 * 60 * 1000);

			// Runs only after an earlier tap has stored prevMarker. Every icon set here comes from
			// getBitmap, whose picture depends on selectedTrackObject, not on the flags; for
			// Persons the zelen and crven checks only decide whether the icon is set at all.
			if (prevMarker!=null){

				// For stopped vehicles both flag branches do the same: highlight the tapped marker
				// and remove the previously tapped one from the map.
				if (selectedTrackObject.lastPoint.engine==0 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Vehicles")){
					if(zelen==null){
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
						prevMarker.remove();
					}else{
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
						prevMarker.remove();
					}
				}else if (selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")&& selectedTrackObject.lastPoint.azimuth>=0) {
					if( diffDays == 0	){//sad radim za one sa >=azimuth
						if (diffHours >= 1 && diffHours <= 24 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							if(zelen==null){
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
							}						
						}
						else if (diffHours == 0 && diffMinutes <= 59 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							System.out.println("bojim ga u ZELENO");
							if (crven==null){
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
							}
						}						
					}else if(diffDays != 0 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
						System.out.println("bojim ga u CRNO");
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
					}

				}else if (selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")&& selectedTrackObject.lastPoint.azimuth<0) {
					if( diffDays == 0	){//sad radim za one sa <azimuth
						if (diffHours >= 1 && diffHours <= 24 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							if(zelen==null){
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
							}						
						}
						else if (diffHours == 0 && diffMinutes <= 59 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							if (crven==null){
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
							}
						}						
					}else if(diffDays != 0 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
						System.out.println("bojim ga u CRNO");
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
					}

				}
				else{
					if(crven==null){
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
						prevMarker.remove();
					}	else
					{
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
						prevMarker.remove();
					}
				}

				// The Persons checks run again after the first pass, so a Persons marker can
				// receive the highlighted icon twice in one tap; both times it is the same bitmap.
				if (selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")&& selectedTrackObject.lastPoint.azimuth>=0) {
					if( diffDays == 0	){//sad radim za one sa >=azimuth
						if (diffHours >= 1 && diffHours <= 24 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							if(zelen==null){
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
							}						
						}
						else if (diffHours == 0 && diffMinutes <= 59 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							if (crven==null){
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
							}
						}						
					}else if(diffDays != 0 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
						System.out.println("bojim ga u CRNO");
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
					}

				}
				else if (selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")&& selectedTrackObject.lastPoint.azimuth<0) {
					if( diffDays == 0	){//sad radim za one sa <azimuth
						if (diffHours >= 1 && diffHours <= 24 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							if(zelen==null){
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
							}						
						}
						else if (diffHours == 0 && diffMinutes <= 59 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							if (crven==null){
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
							}
						}						
					}else if(diffDays != 0 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
						System.out.println("bojim ga u CRNO");
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
					}

				}
			}

			// When a different marker is tapped the flags record the new object's state: a stopped
			// vehicle or a Persons point 1 to 23 hours old sets crven, a running vehicle or a
			// Persons point under an hour old sets zelen. Only the vehicle branches store the
			// marker in prevMarker, so after a Persons tap prevMarker still names the last vehicle
			// marker.
			if (!marker.equals(prevMarker)){ //i ako prethodni markeri nisu isti kao trenutno selektovani
				if (selectedTrackObject.lastPoint.engine==0 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Vehicles")){
					zelen=null;
					crven="crven";		
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
					prevMarker=marker;		

				}else if (selectedTrackObject.lastPoint.engine!=0 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Vehicles")){
					zelen="zelen";
					crven=null;
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
					prevMarker=marker;
				}else if (selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")&& selectedTrackObject.lastPoint.azimuth>=0) {
					if( diffDays == 0	){//sad radim za one sa >=azimuth
						if (diffHours >= 1 && diffHours <= 24 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							zelen=null;
							crven="crven";		
							marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
						}
						else if (diffHours == 0 && diffMinutes <= 59 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							zelen="zelen";
							crven=null;
							marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
						}						
					}else if(diffDays != 0 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
						System.out.println("bojim ga u CRNO");
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
					}

				}else if (selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")&& selectedTrackObject.lastPoint.azimuth<0) {
					if( diffDays == 0	){//sad radim za one sa <azimuth
						if (diffHours >= 1 && diffHours <= 24 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							zelen=null;
							crven="crven";	
							marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
						}
						else if (diffHours == 0 && diffMinutes <= 59 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
							zelen="zelen";
							crven=null;
							marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
						}						
					}else if(diffDays != 0 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
						System.out.println("bojim ga u CRNO");
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
					}

				}

			}

		}
		progressBar1.setVisibility(View.GONE);
		return true;
	}

	//pretvara poluprecnik u metrima na datoj poziciji u piksele na ekranu
	private int convertMetersToPixels(double lat, double lng, double radiusInMeters) {
		// Turns a ground distance into a horizontal pixel width at the current zoom: distance over
		// EARTH_RADIUS gives an angle in radians, widened by 1/cos(latitude) for longitude and
		// converted to degrees, then both points are projected to the screen. Example: 6378.1 m
		// gives 0.001 rad, about 0.0573 degrees; at latitude 60 cos is 0.5, so the longitude shift
		// doubles to about 0.1146 degrees. Only the x difference is returned, and a radius of 0
		// returns 0.
		double lat1 = radiusInMeters / EARTH_RADIUS;
		double lng1 = radiusInMeters / (EARTH_RADIUS * Math.cos(Math.PI * lat / 180));

		double lat2 = lat + (180 * lat1) / Math.PI;
		double lng2 = lng + (180 * lng1) / Math.PI;

		final Point p1 = mMap.getProjection().toScreenLocation(new LatLng(lat, lng));
		final Point p2 = mMap.getProjection().toScreenLocation(new LatLng(lat2, lng2));
		return Math.abs(p1.x - p2.x);
	}

	//pravi ikonu selektovanog objekta iscrtanu preko zutog kruga
	private Bitmap getBitmap() {
		// Builds the highlighted icon for selectedTrackObject: the same type, engine, azimuth and
		// age rules pick the base icon, which is drawn centred on a yellow filled disc with a
		// yellow outline. selectedTrackObject must be set before any call, and the map must be
		// ready for the projection in convertMetersToPixels.
		Date currentTime = new Date();
		Date msgTimestamp = new Date(1970,1,1);
		
		try{
			msgTimestamp = format.parse(selectedTrackObject.lastPoint.Timestamp);
		}catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		long dif =currentTime.getTime() - msgTimestamp.getTime();
		long diffSeconds = dif / 1000 % 60;
		long diffMinutes = dif / (60 * 1000) % 60;
		long diffHours = dif / (60 * 60 * 1000) % 24;
		long diffDays = dif / (24 * 60 * 60 * 1000);

		Point markerLocCoords = new Point();

		int lat=selectedTrackObject.lastPoint.lat;
		int lng=selectedTrackObject.lastPoint.lon;
		Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		myPaint.setARGB(255, 255, 255, 0);
		myPaint.setStyle(Paint.Style.FILL);
		Paint myPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		myPaint1.setARGB(255, 255, 255, 0);
		myPaint1.setStyle(Paint.Style.STROKE);
		
		Bitmap icon = null;
		
		if (selectedTrackObject.lastPoint.engine==0 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Vehicles")) 
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.red_arrow48);
		else if (selectedTrackObject.lastPoint.engine!=0 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Vehicles"))
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.green_arrow48);
		else if (selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")&& selectedTrackObject.lastPoint.azimuth>=0) {
			if( diffDays == 0	){//sad radim za one sa >=azimuth
				if (diffHours >= 1 && diffHours <= 24 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
					icon = BitmapFactory.decodeResource(getResources(), R.drawable.red_arrow48);
				}
				else if (diffHours == 0 && diffMinutes <= 59 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
					icon = BitmapFactory.decodeResource(getResources(), R.drawable.green_arrow48);
				}						
			}else if(diffDays != 0 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.grey_arrow48);
			}					
		} else if (selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")&& selectedTrackObject.lastPoint.azimuth<0) {
			if( diffDays == 0	){//sad radim za one sa <azimuth
				if (diffHours >= 1 && diffHours <= 24 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
					icon = BitmapFactory.decodeResource(getResources(), R.drawable.red_circle48);
				}
				else if (diffHours == 0 && diffMinutes <= 59 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
					icon = BitmapFactory.decodeResource(getResources(), R.drawable.green_circle48);
				}						
			}else if(diffDays != 0 && selectedTrackObject.trackObjectType.equalsIgnoreCase("Persons")){
				System.out.println("bojim ga u CRNO");
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.grey_circle48);
			}					

		} 
		
		// The radius passed is 0 metres, so convertMetersToPixels returns 0, offset becomes 0 and
		// the disc size comes from the icon: for an icon 40 pixels wide radius becomes 20, the
		// bitmap is 40 by 40 and the disc fills it.
		int radius=convertMetersToPixels(lat, lng, 0);
		offset = radius;
		if (radius<icon.getWidth()/2)
			radius=icon.getWidth()/2;

		Bitmap b = Bitmap.createBitmap(radius*2, radius*2, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		// With radius at least half the icon width, this test is true for any icon 2 or more
		// pixels wide, so the disc is drawn for such icons.
		if (radius!=icon.getWidth()/4){
			c.drawCircle(radius, radius, radius, myPaint);
			c.drawCircle(radius, radius, radius, myPaint1);
		}
		// Radius minus half the icon size centres the icon on the disc; for a square icon 40
		// pixels wide both offsets are 0.
		c.drawBitmap(icon, radius-icon.getWidth()/2, radius-icon.getHeight()/2, new Paint());

		return b;	
	}

	/**
	 * Maps a position to the point offset pixels lower on screen: project to screen coordinates,
	 * add offset to y, which grows downward, and project back. With offset 0 from getBitmap the
	 * same position comes back, up to projection rounding.
	 */
	private LatLng getCoords (LatLng trenutnaLokacija){
		Projection proj = mMap.getProjection();
		Point p = proj.toScreenLocation(trenutnaLokacija);
		p.set(p.x, p.y+offset);
		return proj.fromScreenLocation(p);
	}

	@Override
	protected void onStop() 
	{        
		// Disconnects the client connected in onStart before the activity stops.
		googleApiClient.disconnect();  
		super.onStop();
	}

	private void getCurrentLocation()
	{
		System.out.println("usao getCurrentLocation");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.current_map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		System.out.println("usao meni opcije");
		return MenuChoice(item);
	}
	/**
	 * Refresh and the two map types are handled here and report true; any other item goes to the
	 * superclass and its answer is returned. The map-type items use mMap, which is only set after
	 * onMapReady.
	 */
	private boolean MenuChoice(MenuItem item) {
		
		boolean handled = true;

		switch (item.getItemId())
		{
		case R.id.menuItemMapRefresh:
			System.out.println("usao refresh meni");
			refreshTrackObject();
			break;
		case R.id.menuItemMapTypeStreet:
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		case R.id.menuItemMapTypeSatellite:
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	//Asynkrona klasa za back thread
	private class BackgroundGetTrackPoint extends AsyncTask<TrackObject, Integer, TrackPoint>{
		/**
		 * Set by doInBackground on the worker thread and read by onPostExecute on the main thread;
		 * a non-null value makes onPostExecute show it as a toast and skip the update.
		 */
		Exception exception = null;

		@Override
		protected void onPreExecute() {
			System.out.println("usao u Background preExecute");
			super.onPreExecute();
			// Shows the spinner on the main thread before the fetch starts; onPostExecute hides it
			// on both outcomes.
			progressBar1.setVisibility(View.VISIBLE);
		}

		//Grab the data
		@Override
		protected TrackPoint doInBackground(TrackObject... params) {
			// Only params[0] is used. The device id goes into the query string of the relative
			// path handed to Utils.GetJSONObject; if that call throws, the error is kept and null
			// is returned because no point is built.
			System.out.println("usao u background");
			TrackPoint trackPoint = null;
			TrackObject trackObject = params[0];
			String pathUrl = "/TrackingService.svc/GetLastTrackPoint2?deviceId="+trackObject.deviceId;
			JSONObject jsonTrackPoint = null;
			try{ 
				jsonTrackPoint = Utils.GetJSONObject(pathUrl);
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("GetLastPoint error", ex.toString());
				exception = ex;
			}//end try

			//Parse the data
			if(jsonTrackPoint != null){
				trackPoint=new TrackPoint();
				try{ 
					System.out.println("popunjavam trackPoint polja");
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
					// The new point is attached to the passed-in object once every field is read,
					// so that object is changed in place before onPostExecute runs.
					trackPoint.TrackObject.lastPoint = trackPoint;
				} catch (Exception ex2){
					ex2.printStackTrace();
					Log.e("GetLastPoint error", ex2.toString());
					exception = ex2;
				}
				// Geocoder.getFromLocation blocks on a lookup, which is why it runs here on the
				// worker thread. Only the first line of the first result is stored as address;
				// with no results address is left as it was, and an IOException is printed while
				// the point is still returned.
				Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
				try {
					List<Address> addresses = geoCoder.getFromLocation(trackPoint.lat/1E6, trackPoint.lon/1E6, maxResults);
					String add = "";
					if (addresses.size() > 0) 
					{
						for (int i=0; i<addresses.get(0).getMaxAddressLineIndex(); i++)
							if (i == 0)
								add += addresses.get(0).getAddressLine(i);
							else
								add += "\n" + addresses.get(0).getAddressLine(i);
					}
					if (addresses.size() > 0)
						trackPoint.address = addresses.get(0).getAddressLine(0);//cisto da napunimo polje address trackPoint objekta
					System.out.println("adresa je sada "+trackPoint.address);
				} 
				catch (IOException e) {              
					e.printStackTrace();
				} 
			}//end if null
			return trackPoint;
		}//end doInBackground

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * Runs on the main thread. An error wins over a result: the exception text is toasted and
		 * nothing is updated. Otherwise the panel is refilled from the object's new lastPoint and
		 * onMapReady is called with the existing map to redraw every marker; a null result means
		 * no JSON object came back and only a toast appears.
		 */
		@Override
		protected void onPostExecute(TrackPoint result) {
			super.onPostExecute(result);
			System.out.println("usao u Background postExecute");	
			//Hide the progress
			if (exception != null){
				Toast.makeText(getBaseContext(), exception.toString(), Toast.LENGTH_LONG).show();
				progressBar1.setVisibility(View.GONE);
			}else{
				if (result != null){ 
					System.out.println("usao u result!=null");
					updateTrackObject(result);
					onMapReady(mMap);
				}else{
					Toast.makeText(getBaseContext(), "No data found!", Toast.LENGTH_LONG).show();
				}
				progressBar1.setVisibility(View.GONE);
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

}//END OF MAPSACTIVITY CLASS
