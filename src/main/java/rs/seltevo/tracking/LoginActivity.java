/*
 * Collects a username, password and remember flag, checks them locally, and starts
 * LoginProgressActivity to do the login. The click handler copies the input into AppModel's static
 * fields before validating, which is where the next activity can find it. When that activity
 * returns LOGIN_OK, the credentials are saved to the loginPref preferences and this screen closes.
 * A later onCreate refills the form from those preferences when remember was saved as true.
 */
package rs.seltevo.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class LoginActivity extends Activity {

    EditText editTextUsername,editTextPassword;
    CheckBox checkBoxRemember;
    TextView textViewLoginProgress;
    Button _btnLogin;

    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        pref = getSharedPreferences("loginPref", MODE_PRIVATE);

        editTextUsername = (EditText)findViewById(R.id.etUsername);
        editTextPassword = (EditText)findViewById(R.id.etPassword);
        checkBoxRemember = (CheckBox) findViewById(R.id.checkBox1);
        textViewLoginProgress = (TextView) findViewById(R.id.textViewLoginProgress);

        // Runs after the views are found, because it writes into them.
        loadCredentialsFromPreferences();

        _btnLogin = (Button) findViewById(R.id.btnLogin);
        _btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AppModel is updated on every press, even when the validation below then fails.
                AppModel.username = editTextUsername.getText().toString();
                AppModel.password = editTextPassword.getText().toString();
                AppModel.remember = checkBoxRemember.isChecked();

                // Each field needs at least two characters: "a" is rejected and "ab" passes.
                if(AppModel.username.length()<2){
                    Toast.makeText(getBaseContext(), "Invalid user name!", Toast.LENGTH_LONG).show();
                }
                else if(AppModel.password.length()<2){
                    Toast.makeText(getBaseContext(), "Invalid password!", Toast.LENGTH_LONG).show();
                }
                else if(isNetAvailable(getBaseContext())){
                    startLoginProgressActivity();
                }
                else{
                    Toast.makeText(getBaseContext(), "Network connection is not available!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The progress label starts hidden.
        textViewLoginProgress.setVisibility(View.GONE);
    }

    /**
     * Fills the form only when remember was saved as true; otherwise the fields keep their layout
     * values. A failure shows a toast instead of stopping the activity.
     */
    private void loadCredentialsFromPreferences() {
        try{
            boolean rem = pref.getBoolean("remember",false);
            if(rem)
            {
                editTextUsername.setText(pref.getString("username",""));
                editTextPassword.setText(pref.getString("password",""));
                checkBoxRemember.setChecked(pref.getBoolean("remember", false));
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "loadCredentials error!", Toast.LENGTH_LONG).show();
        }
    }
    private void saveCredentials() {
        try {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("username", AppModel.username);
            // The password is kept only when remember is checked, and an empty string is stored
            // otherwise. The username is stored in both cases but is loaded back only when
            // remember is true.
            editor.putString("password", AppModel.remember ? AppModel.password : "");
            editor.putBoolean("remember", AppModel.remember);
            // commit writes synchronously, so the values are stored before onActivityResult calls
            // finish.
            editor.commit();
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "saveCredentials error!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true if the Wi-Fi or the mobile network is connected. A null NetworkInfo, such as on
     * a device without a mobile radio, throws, and the exception is caught, giving false unless
     * Wi-Fi was already found connected.
     */
    public Boolean isNetAvailable(Context con)
    {
        try
        {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) con.getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobNetInfo =   connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE);

            if(networkInfo.isConnected()||mobNetInfo.isConnected())return true;
        } catch (Exception e) {e.printStackTrace();}
        return false;
    }

    protected void  startLoginProgressActivity() {
        Intent intent = new Intent(this, LoginProgressActivity.class);
        // Request code 1 is not checked on return; onActivityResult looks only at the result code.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code leaves the form open with its input.
        if (resultCode == LoginProgressActivity.LOGIN_OK) {
            saveCredentials();
            finish();
        }
    }
}
