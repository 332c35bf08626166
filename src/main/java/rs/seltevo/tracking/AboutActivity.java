/*
 * Shows device, SIM, Wi-Fi and cell network details and lets the user pass them to a messaging
 * app. onCreate reads the values once from Build, TelephonyManager and WifiManager and writes them
 * into text views. onClick reads them back from those views, not from the system, so the message
 * matches the screen. A null from the telephony getters becomes empty text. The permission
 * callbacks recheck the phone-state and location permissions and, when the check passes, call
 * proceedAfterPermission.
 */
package rs.seltevo.tracking;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends Activity implements View.OnClickListener{

    TextView tv1,tv2;
    /**
     * One view per displayed value; onCreate writes each one and onClick reads each one back into
     * the message body, in the same order as the screen.
     */
    TextView textViewIMEI,textViewIMSI,textViewAndroidVersion,textViewModelNumber,textViewDeviceBrand,textViewICCID,textViewOperater,
            textViewWiFiState,textViewWiFiSSD,textViewWiFiStrength,textViewOperaterCode,textViewNetworkType,textViewCountryCode,textViewLAC,textViewCellID;

    /**
     * Request code that onRequestPermissionsResult compares against to recognise this activity's
     * own permission request.
     */
    private static final int PERMISSION_CALLBACK_CONSTANT = 100;
    /**
     * Request code matched in onActivityResult on return from the settings screen, where the
     * permissions are checked again.
     */
    private static final int REQUEST_PERMISSION_SETTING = 101;
    /**
     * Current GSM cell, or an empty GsmCellLocation, whose LAC and CID are -1, when the phone
     * reports no GSM cell, so getLac and getCid can be called without a null check.
     */
    private GsmCellLocation location;
    private SharedPreferences permissionStatus;
    private TelephonyManager tm;
    String wifi = null;
    private int mRowCount=0;
    /**
     * Each array holds one permission, and the result checks read only index 0 of each.
     */
    String[] permissionsRequired0 = new String[]{Manifest.permission.READ_PHONE_STATE};
    String[] permissionsRequired1 = new String[]{Manifest.permission.ACCESS_FINE_LOCATION  };
    String[] permissionsRequired2 = new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * When true, onPostResume checks the permissions again as the activity comes back to the
     * front.
     */
    private boolean sentToSettings = false;

    /**
     * These Build values are read when the instance is constructed, before onCreate runs.
     */
    String androidVersion = android.os.Build.VERSION.RELEASE;
    String modelNumber = android.os.Build.MODEL;
    String modelBrand = android.os.Build.BRAND;
    String modelSerialNo = android.os.Build.SERIAL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        //FindView##################
        textViewIMEI = (TextView) findViewById(R.id.textViewIMEI);
        textViewIMSI = (TextView) findViewById(R.id.textViewIMSI);
        textViewAndroidVersion = (TextView) findViewById(R.id.textViewAndroidVersion);
        textViewModelNumber = (TextView) findViewById(R.id.textViewModelNumber);
        textViewDeviceBrand = (TextView) findViewById(R.id.textViewDeviceBrand);
        textViewICCID = (TextView) findViewById(R.id.textViewICCID);
        textViewOperater = (TextView) findViewById(R.id.textViewOperater);
        textViewWiFiState = (TextView) findViewById(R.id.textViewWiFiState);
        textViewWiFiSSD = (TextView) findViewById(R.id.textViewWiFiSSD);
        textViewWiFiStrength = (TextView) findViewById(R.id.textViewWiFiStrength);
        textViewOperaterCode = (TextView) findViewById(R.id.textViewOperaterCode);
        textViewNetworkType = (TextView) findViewById(R.id.textViewNetworkType);
        textViewCountryCode = (TextView) findViewById(R.id.textViewCountryCode);
        textViewLAC = (TextView) findViewById(R.id.textViewLAC);
        textViewCellID = (TextView) findViewById(R.id.textViewCellID);

        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A null result or a non-GSM location, such as a CDMA one, fails the instanceof test and
        // falls back to the empty location.
        CellLocation cellLocation = tm.getCellLocation();
        location = cellLocation instanceof GsmCellLocation ? (GsmCellLocation) cellLocation : new GsmCellLocation();
        permissionStatus = getSharedPreferences("permissionStatus", MODE_PRIVATE);
        // The activity itself is the listener, so presses arrive in onClick below.
        Button b = (Button) findViewById(R.id.btnSMS);

        b.setOnClickListener(this);


        //IMEI############################
        if (tm.getDeviceId()!= null){
            textViewIMEI.setText(tm.getDeviceId());
        }else{
            textViewIMEI.setText("");
        }
        //Android Version#########################
        if(androidVersion!=null){
            textViewAndroidVersion.setText(androidVersion);
        }else{
            textViewAndroidVersion.setText("");
        }

        //Model Number#########################
        if(modelNumber!=null){
            textViewModelNumber.setText(modelNumber);
        }else{
            textViewModelNumber.setText("");
        }

        //Device Brand#########################
        if(modelBrand!=null){
            textViewDeviceBrand.setText(modelBrand);
        }else{
            textViewDeviceBrand.setText("");
        }
        //IMSI#####################################
        if(tm.getSubscriberId()!=null){
            textViewIMSI.setText(tm.getSubscriberId());
        }else{
            textViewIMSI.setText("");
        }
        //ICCID########################
        if(tm.getSimSerialNumber()!=null){
            textViewICCID.setText(tm.getSimSerialNumber());
        }else{
            textViewICCID.setText("");
        }
        if(tm.getSimOperatorName()!=null){
            textViewOperater.setText(tm.getSimOperatorName());
        }else{
            textViewOperater.setText("");
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // The connection info is read once and feeds both the SSID and the strength fields.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        //WiFi State
        if(wifiManager.isWifiEnabled()){
            textViewWiFiState.setText("ON");
        }else {
            textViewWiFiState.setText("OFF");
        }
        //WiFi SSD
        if(wifiManager.isWifiEnabled()){
            textViewWiFiSSD.setText(wifiInfo.getSSID());
        }else {
            textViewWiFiSSD.setText("WIFI is OFF");
        }
        //WiFi Strength in bars
        int numberOfLevels = 5;
        // Maps the RSSI in dBm onto levels 0 to 4 for five levels: -100 dBm or weaker gives 0 and
        // -55 dBm or stronger gives 4. The level is computed even when Wi-Fi is off, but it is
        // shown only when Wi-Fi is on.
        int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
        if(wifiManager.isWifiEnabled()){
            textViewWiFiStrength.setText("Bars = " + level);
        }else {
            textViewWiFiStrength.setText("WIFI is OFF");
        }
        //Operator Code##################
        if(tm.getNetworkOperator().equals("")){
            textViewOperaterCode.setText("");
        }else {
            textViewOperaterCode.setText(tm.getNetworkOperator());
        }
        //Network Type######################
        int networkType = tm.getNetworkType();
        // Maps the radio technology constant to a label. A type with no case here, such as GSM,
        // leaves the view with its layout text.
        switch (networkType){
            case TelephonyManager.NETWORK_TYPE_LTE:
                textViewNetworkType.setText("LTE");
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP :
                textViewNetworkType.setText("HSPA+");
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA :
                textViewNetworkType.setText("HSDPA");
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA :
                textViewNetworkType.setText("HSPA");
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA :
                textViewNetworkType.setText("HSUPA");
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS :
                textViewNetworkType.setText("UMTS");
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE :
                textViewNetworkType.setText("EDGE");
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0 :
                textViewNetworkType.setText("EVDO rev. 0");
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A :
                textViewNetworkType.setText("EVDO rev. A");
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B :
                textViewNetworkType.setText("EVDO rev. B");
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS :
                textViewNetworkType.setText("GPRS");
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD :
                textViewNetworkType.setText("eHRPD");
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN :
                textViewNetworkType.setText("iDen");
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT :
                textViewNetworkType.setText("1xRTT");
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA :
                textViewNetworkType.setText("CDMA");
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN :
                textViewNetworkType.setText("Unknown");
                break;

        }
        //Country Code#######################
        if(tm.getNetworkCountryIso().equals("")){
            textViewCountryCode.setText("");
        }else {
            textViewCountryCode.setText(tm.getNetworkCountryIso());
        }
        //LAC##################
        int lac = location.getLac();
        textViewLAC.setText(String.valueOf(lac));
        //Cell ID
        int cid = location.getCid();
        textViewCellID.setText(String.valueOf(cid));
    }
    //SMS Button #######################################
    @Override
    public void onClick(View v) {
        // The id check limits the handling to the SMS button.
        if (v.getId() == R.id.btnSMS) {
            try{
                //Open the SMS app with the device info prefilled
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // One "Label: value" line per field, taken from the screen, e.g. "LAC: -1" on a
                // non-GSM network.
                sendIntent.putExtra("sms_body", "IMEI: "+textViewIMEI.getText()+"\n" +
                        "Android Version: "+textViewAndroidVersion.getText()+"\n"+
                        "Model Number: "+ textViewModelNumber.getText()+"\n"+
                        "Device Brand: "+textViewDeviceBrand.getText()+"\n"+
                        "IMSI: "+textViewIMSI.getText()+"\n"+
                        "ICCID: "+textViewICCID.getText()+"\n"+
                        "Operater Name: "+textViewOperater.getText()+"\n"+
                        "WiFi State: "+textViewWiFiState.getText()+"\n"+
                        "WiFi SSD: "+textViewWiFiSSD.getText()+"\n"+
                        "WiFi Strength: "+textViewWiFiStrength.getText()+"\n"+
                        "Operater Code: "+textViewOperaterCode.getText()+"\n"+
                        "Network Type: "+textViewNetworkType.getText()+"\n"+
                        "Country Code: "+textViewCountryCode.getText()+"\n"+
                        "LAC: "+textViewLAC.getText()+"\n"+
                        "Cell ID: "+textViewCellID.getText());

                sendIntent.setType("vnd.android-dir/mms-sms");
                // If no app handles this intent, startActivity throws, and the catch below reports
                // it with a toast.
                startActivity(sendIntent);
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(),
                        "SMS faild, please try again later!", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    //Permission to init #################################
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CALLBACK_CONSTANT) {
            //check if all permissions are granted
            boolean allgranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allgranted = true;
                } else {
                    allgranted = false;
                    break;
                }
            }
            if (allgranted) {
                proceedAfterPermission();
            } else {
                //if not all permissions are given show toast
                Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            // Any one of the three permissions being granted is enough here, unlike the
            // every-result rule in onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(this, permissionsRequired0[0]) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, permissionsRequired1[0]) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, permissionsRequired2[0]) == PackageManager.PERMISSION_GRANTED) {
                //Got Permission
                proceedAfterPermission();
            }
        }
    }
    private void proceedAfterPermission() {
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Only after the user was sent to settings is the same any-of-three check made on resume
        // as in onActivityResult.
        if (sentToSettings) {
            if (ActivityCompat.checkSelfPermission(this, permissionsRequired0[0]) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, permissionsRequired1[0]) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, permissionsRequired2[0]) == PackageManager.PERMISSION_GRANTED) {
                //Got Permission
                proceedAfterPermission();
            }
        }
    }
}
