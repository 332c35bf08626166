/*
 * Runs the login sequence as a chain of three background tasks, each started from the previous
 * one's onPostExecute on the UI thread. The login call yields a User kept in the user field, then
 * the track objects are fetched into AppModel, then each object's last point is fetched and
 * attached to it by index. Any failure sets a result code below and finishes; full success opens
 * the track object list and finishes with LOGIN_OK.
 */
package rs.seltevo.tracking;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginProgressActivity extends Activity
{
	/**
	 * Result codes handed to setResult, telling the activity that started this one which step
	 * ended the sequence.
	 */
	public static final int LOGIN_OK = 0;
	public static final int LOGIN_INVALID_CREDENTIALS = 1;
	public static final int LOGIN_TRACK_OBJECTS_ERROR = 2;
	public static final int LOGIN_TRACK_POINTS_ERROR = 3;	
	
	TextView textViewLoginProgress;
	TextView textViewTrackObjectProgress;
	TextView textViewUTrackPointsProgress;
	Button btnCancel;
	/**
	 * Filled only by BackgroundLogin on success and read later by the points step and when
	 * starting the next screen; null until then.
	 */
	User user;

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_progress); 
		this.textViewLoginProgress = (TextView)findViewById(R.id.textViewLoginProgress);
		this.textViewTrackObjectProgress = (TextView) findViewById(R.id.textViewTrackObjectProgress);
		this.textViewUTrackPointsProgress = (TextView) findViewById(R.id.textViewUTrackPointsProgress);

		this.btnCancel  = (Button) findViewById(R.id.btnCancelLogin);
		// Stays disabled while the chain runs; it is enabled only after the track points step ends
		// without an exception.
		this.btnCancel.setEnabled(false);
		this.btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Each progress line stays hidden until its own task's onPreExecute shows it.
		this.textViewTrackObjectProgress.setVisibility(View.GONE);
		this.textViewUTrackPointsProgress.setVisibility(View.GONE);

		String pathUrl = "/TrackingService.svc/Login";
		new BackgroundLogin().execute(pathUrl);
	}

	/**
	 * Hands the logged-in user's id, name and login status, plus the number of loaded track
	 * objects as a string, to the list screen, then finishes so this progress screen does not
	 * remain beneath it.
	 */
	private void startTrackObjectsActivity(User u) {
		Intent intent = new Intent(LoginProgressActivity.this, TrackObjectListActivity.class);
		Bundle bundle = new Bundle();

		bundle.putInt("userId", u.userId);
		bundle.putString("username", u.username);
		bundle.putInt("loginStatus", u.loginStatus);
		bundle.putString("brojUlisti", Integer.toString(AppModel.trackObjects.size()));
		intent.putExtras(bundle);

		setResult(LoginProgressActivity.LOGIN_OK);

		startActivity(intent);
		LoginProgressActivity.this.finish();
	}
	
	/**
	 * Fetches the latest point for every loaded track object in one request and returns them in
	 * the same order as AppModel.trackObjects, with null entries where the service sent none.
	 */
	class BackgroundGetTrackPoints extends AsyncTask<Integer, Integer, ArrayList<TrackPoint>>
	{
		/**
		 * Written on the worker thread and read in onPostExecute; any recorded failure makes the
		 * whole step report an error, even if some points parsed.
		 */
		Exception exception = null;
		
		@Override
		protected ArrayList<TrackPoint> doInBackground(Integer... params) 
		{
			int trackObjectsCount;
			TrackObject trackObject;
			StringBuilder myStr;
			ArrayList<TrackPoint> lastTrackPoints = null;
			JSONArray jsonLastPoints = null;
			int i;
			
			trackObjectsCount = AppModel.trackObjects.size();
			myStr = new StringBuilder();
			// Joins the device ids with commas, e.g. ids 12 and 7 give a path ending in
			// /GetLastTrackPoints2/12,7; an empty object list leaves the path ending in a slash.
			for (i = 0; i < trackObjectsCount; i++) {
				trackObject = AppModel.trackObjects.get(i);
				if (i == 0)
					myStr.append(Integer.toString(trackObject.deviceId));
				else {
					myStr.append(",");
					myStr.append(Integer.toString(trackObject.deviceId));
				}
			}	
			String pathUrl = "/TrackingService.svc/GetLastTrackPoints2/" + myStr.toString();
			try {
				jsonLastPoints = Utils.GetJSONArray(pathUrl);
			} catch (Exception e) {
				e.printStackTrace();			
				Log.e("getLastTrackPoints err", e.toString());
				this.exception = e;
			}	
			// Without an array the result stays null; onPostExecute then reports either the
			// recorded exception or, if none, that no track points were found.
			if (jsonLastPoints != null) {
				lastTrackPoints = new ArrayList<TrackPoint>();			
				for (i = 0; i < jsonLastPoints.length(); i++) {
					try {
						// Null entries are kept as nulls so later entries still line up with their
						// object's index.
						if (jsonLastPoints.isNull(i)) {
							lastTrackPoints.add(null);
						} else {
							JSONObject jsonPoint = jsonLastPoints.getJSONObject(i);
							TrackPoint newPoint = new TrackPoint();
							// Pairs entry i with object i, so the reply is taken to follow the
							// order of the ids sent; a reply longer than the object list throws
							// here, and the catch below records it.
							newPoint.TrackObject = AppModel.trackObjects.get(i);
							newPoint.Timestamp = jsonPoint.getString("Timestamp");
							newPoint.lon = jsonPoint.getInt("Lon");
							newPoint.lat = jsonPoint.getInt("Lat");
							newPoint.alt = jsonPoint.getInt("Alt");
							newPoint.speed = jsonPoint.getInt("Speed");
							newPoint.direction = jsonPoint.getInt("Direction");
							newPoint.engine = jsonPoint.getInt("Engine");
							newPoint.odometer = jsonPoint.getInt("Odometer");
							newPoint.rpm = jsonPoint.getInt("RPM");
							newPoint.fuel = jsonPoint.getInt("Fuel");
							newPoint.driver = jsonPoint.getString("Driver");
							newPoint.powerSupplyVoltage = jsonPoint.getInt("PowerSupplyVoltage");
							lastTrackPoints.add(newPoint);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("getLastTrackPoints err", e.toString());
						this.exception = e;
					}
				}
			} 					
			return lastTrackPoints;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(ArrayList<TrackPoint> result) {
			super.onPostExecute(result);
			
			// Checked before the result, so a partly parsed list is never stored when any entry
			// failed.
			if (this.exception != null) {
				Toast.makeText(getBaseContext(), this.exception.toString(), Toast.LENGTH_LONG).show();
				LoginProgressActivity.this.goBackToLoginActivity(LoginProgressActivity.LOGIN_TRACK_POINTS_ERROR, this.exception.getMessage());
			
			} else {
				if (result != null) {
					AppModel.trackPoints = result;
					LoginProgressActivity.this.textViewUTrackPointsProgress.append(" done.");
					
					if (AppModel.trackObjects != null) {
						for (int i = 0; i < AppModel.trackObjects.size(); i++) {
							// Copies each point, which may be null, onto its object by index; an object
							// past the end of a shorter reply gets none.
							AppModel.trackObjects.get(i).lastPoint = i < result.size() ? result.get(i) : null;
						}
						LoginProgressActivity.this.startTrackObjectsActivity(LoginProgressActivity.this.user);
					} else {
						Toast.makeText(getBaseContext(), "No track objects found!", Toast.LENGTH_LONG).show();
						LoginProgressActivity.this.goBackToLoginActivity(LoginProgressActivity.LOGIN_TRACK_OBJECTS_ERROR, "No track objects found!");
					}					
				} else {
					Toast.makeText(getBaseContext(), "No track points found!", Toast.LENGTH_LONG).show();
					LoginProgressActivity.this.goBackToLoginActivity(LoginProgressActivity.LOGIN_TRACK_POINTS_ERROR, "No track points found!");
				}
				LoginProgressActivity.this.btnCancel.setEnabled(true);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LoginProgressActivity.this.textViewUTrackPointsProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}		
	} 
	
	/**
	 * Fetches the user's track objects and parses each entry's numeric ids from strings, returning
	 * null when no array was received.
	 */
	private class BackgroundGetTrackObjects extends AsyncTask<Integer, Integer, ArrayList<TrackObject>> 
	{
		Exception exception = null;
		
		@Override
		protected ArrayList<TrackObject> doInBackground(Integer... params) 
		{
			String pathUrl2;
			JSONArray json;
			JSONObject jsonObj;

			int size;
			TrackObject to;
			ArrayList<TrackObject> trackObjects2;
			
			// get track objects
			pathUrl2 = "/TrackingService.svc/GetTrackObjects2";
			json = null;
			try {
				json = Utils.GetJSONArray(pathUrl2);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("GetJSONArray exception!", e.toString());
				this.exception = e;
			}

			if (json == null) {
				trackObjects2 = null;
			} else {
				trackObjects2 = new ArrayList<TrackObject>();
				size = 0;
				try {
					size = json.length();				
					for (int i = 0; i < size; i++) 
					{
						jsonObj = json.getJSONObject(i);
						
						to = new TrackObject();
						// Ids arrive as strings; a non-numeric value throws, ending the loop and
						// leaving a partial list that onPostExecute discards because the exception
						// is set.
						to.deviceId = Integer.parseInt(jsonObj.getString("DeviceId"));
						to.trackObjectId = Integer.parseInt(jsonObj.getString("TrackObjectId"));
						to.trackObjectType = jsonObj.getString("TrackObjectType");
						to.trackObjectName = jsonObj.getString("TrackObjectName");
						to.trackObjectInfo = jsonObj.getString("TrackObjectInfo");
						trackObjects2.add(to);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Parse JSONArr exception", e.toString());
					this.exception = e;
				}
			} 
			return trackObjects2;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();		
		}

		@Override
		protected void onPostExecute(ArrayList<TrackObject> result) {
			super.onPostExecute(result);
			if (this.exception != null) {
				Toast.makeText(getBaseContext(), this.exception.toString(), Toast.LENGTH_LONG).show();
				LoginProgressActivity.this.goBackToLoginActivity(LoginProgressActivity.LOGIN_TRACK_OBJECTS_ERROR, this.exception.getMessage());
			} else {
				// An empty list is treated like a missing one and ends the sequence with
				// LOGIN_TRACK_OBJECTS_ERROR.
				if (result!= null && result.size() > 0)
				{
					// Both the filtered and full lists start as the same list object, so changes
					// through one are seen through the other until one is replaced.
					AppModel.filter_trackObjects = result;
					AppModel.trackObjects = result;
					LoginProgressActivity.this.textViewTrackObjectProgress.append(" done.");
					
					if (LoginProgressActivity.this.user != null) {
						new BackgroundGetTrackPoints().execute(LoginProgressActivity.this.user.userId);
					} else {
						LoginProgressActivity.this.textViewUTrackPointsProgress.setText("User is null!");
						Toast.makeText(getBaseContext(), "User is NULL!", Toast.LENGTH_LONG).show();
						LoginProgressActivity.this.goBackToLoginActivity(LoginProgressActivity.LOGIN_INVALID_CREDENTIALS, "User is NULL!");
					}
				}
				else {
					Toast.makeText(getBaseContext(), "No data found for the user!", Toast.LENGTH_LONG).show();
					LoginProgressActivity.this.goBackToLoginActivity(LoginProgressActivity.LOGIN_TRACK_OBJECTS_ERROR, "No data found for the user!");
				}
			}
		}

		@Override 
		protected void onPreExecute() {
			super.onPreExecute();
			LoginProgressActivity.this.textViewTrackObjectProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}		
	}
	
	private class BackgroundLogin extends AsyncTask<String, Integer, User> {

		Exception exception = null;
		
		@Override
		protected User doInBackground(String... urls) {
			String url;
			JSONObject userJson;
			User user;
			
			user = null;
			url = urls[0];
			userJson = null;
			// A failed fetch returns null at once, leaving the exception for onPostExecute.
			try {
				userJson = Utils.GetJSONObject(url);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("GetJSONObject exception", e.toString());
				this.exception = e;
				return user;
			}

			// If the fetch returned no object, the getString calls below throw and are caught, so
			// the user ends up null and an error is recorded.
			user = new User();
			try {
				user.username = userJson.getString("Username");
				// UserId and LoginStatus come as strings and are parsed; any missing key or
				// non-numeric value discards the whole user.
				user.userId = Integer.parseInt(userJson.getString("UserId"));
				user.loginStatus = Integer.parseInt(userJson.getString("LoginStatus"));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Parse JSONObj exception", e.toString());
				user = null;
				this.exception = e;
			}
			return user;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();		
		}

		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);			
			if (this.exception != null) {
				Toast.makeText(getBaseContext(), this.exception.getMessage(), Toast.LENGTH_LONG).show();
				LoginProgressActivity.this.goBackToLoginActivity(LoginProgressActivity.LOGIN_INVALID_CREDENTIALS, this.exception.toString());
			} else { // no exception
				if (result != null) {
					LoginProgressActivity.this.textViewLoginProgress.append(" successful.");
					// Stored on the activity so the points step and the next screen can read it.
					user = result;			
					new BackgroundGetTrackObjects().execute(user.userId);
				}
			}
		}

		@Override 
		protected void onPreExecute() {
			super.onPreExecute();		
			LoginProgressActivity.this.textViewLoginProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}		
	}	
	
	/**
	 * Reports the given code to the caller through setResult and closes this screen.
	 */
	private void goBackToLoginActivity(int flags, String error) {
		this.setResult(flags);
		this.finish();
	}
	

}
