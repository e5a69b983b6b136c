/*
 * Hosts the app's screens in R.id.container and keeps shared state in public fields: the signed-in
 * timekeeper, the offline-mode flag, the last NFC tag id and the latest GPS position. A
 * three-entry menu swaps between the check screen, the employee list and the settings. On start
 * the timekeeper is loaded from the default SharedPreferences. If none is stored, a login dialog
 * calls the server and saves its answer. NFC tags arrive through the launching intent or
 * onNewIntent, are turned into hex, and a fresh check screen then handles them. Permissions are
 * asked in sequence, camera first and then location, and every result is forwarded to the
 * fragments shown.
 */
package com.melvetia.mobilpdks_puantor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * The signed-in timekeeper, saved in the default SharedPreferences under the same names.
     */
    public String emp_id, emp_company_id, emp_email, emp_name, emp_surname;
    /**
     * The last tag delivered to the activity in upper-case hex, "N/A" before any. is_NFC is 1
     * while that tag waits for EmployeeCheckFragment to check it.
     */
    public String NFCId = "N/A";
    public int is_NFC = 0;
    /**
     * Read from preferences only in onCreate; SettingsFragment switches it by writing both this
     * field and the preference.
     */
    public boolean offlineMode;
    /**
     * Both stay null until the first GPS fix reaches the listener set up in requestLocation; the
     * tests poll lng to know that a fix has arrived.
     */
    public Double lat, lng;

    /**
     * Request code 0 is EmployeeCheckFragment's camera request.
     */
    static final int CAMERA_REQUEST = 0, LOCATION_REQUEST = 1;
    /**
     * These item ids are the numbers the tests pass to clickMenuItem: 1 is the check screen, 2 the
     * list, 3 the settings.
     */
    private static final int MENU_CHECK = 1, MENU_EMPLOYEES = 2, MENU_SETTINGS = 3;

    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        offlineMode = sharedPreferences.getBoolean("offlineMode", false);
        // Each value stays null until a login has stored it, and emp_id alone decides below
        // whether the login dialog is shown.
        emp_id = sharedPreferences.getString("emp_id", null);
        emp_company_id = sharedPreferences.getString("emp_company_id", null);
        emp_email = sharedPreferences.getString("emp_email", null);
        emp_name = sharedPreferences.getString("emp_name", null);
        emp_surname = sharedPreferences.getString("emp_surname", null);
        // Android takes one permission request at a time: EmployeeCheckFragment's camera request
        // goes first, and the location is asked for once it is answered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        }
        // Only on first creation: a recreated activity gets back the same launching intent, and
        // reading it again would set is_NFC for a tag already handled.
        if (savedInstanceState == null) {
            readTag(getIntent());
        }
        // Without a stored id no screen is put in the container; a successful login shows the
        // check screen itself.
        if (emp_id == null) {
            showLoginDialog();
        } else if (savedInstanceState == null) {
            showFragment(new EmployeeCheckFragment());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest tag intent rather than the one that launched the
        // activity.
        setIntent(intent);
        // A tag that arrives before login still sets NFCId and is_NFC, so the check screen shown
        // after the login picks it up.
        if (readTag(intent) && emp_id != null) {
            showFragment(new EmployeeCheckFragment());
        }
    }

    /**
     * Takes the id of a discovered NFC tag, so that the next EmployeeCheckFragment checks it.
     */
    private boolean readTag(Intent intent) {
        byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        // Any other intent, such as a launcher start, leaves NFCId and is_NFC unchanged and
        // returns false.
        if (!NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) || tagId == null) {
            return false;
        }
        // Each byte becomes two upper-case hex digits, with a negative byte counted as unsigned.
        // For example, the bytes 0x04 and 0xA1 give "04A1".
        StringBuilder hex = new StringBuilder();
        for (byte b : tagId) {
            hex.append(String.format("%02X", b));
        }
        NFCId = hex.toString();
        is_NFC = 1;
        return true;
    }

    void showFragment(Fragment fragment) {
        // The old fragment is dropped and the transaction is not put on the back stack; commit
        // runs later on the main thread, which is why the tests poll for the fragment to appear.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Ends a fragment view's queue: drops the answers still on their way, which would reach a
     * fragment that has lost its view, and ends the queue's threads.
     */
    static void stopRequests(RequestQueue requestQueue) {
        // Volley skips the listeners of cancelled requests, so every request is cancelled before
        // the dispatcher threads are stopped.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        requestQueue.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_CHECK, Menu.NONE, R.string.str_checkScreen);
        menu.add(Menu.NONE, MENU_EMPLOYEES, Menu.NONE, R.string.str_employeeList);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.str_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CHECK:
                // Only a newly delivered tag is checked, not the last one again.
                is_NFC = 0;
                showFragment(new EmployeeCheckFragment());
                return true;
            case MENU_EMPLOYEES:
                showFragment(new CalisanListesiFragment());
                return true;
            case MENU_SETTINGS:
                showFragment(new SettingsFragment());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isNetworkAvailable() {
        // A missing active network gives false, and so does a network that exists but is not yet
        // connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Asks puantor_login.php for the timekeeper. The dialog stays open until the server accepts.
     */
    private void showLoginDialog() {
        LinearLayout lp = new LinearLayout(this);
        lp.setOrientation(LinearLayout.VERTICAL);
        final EditText edtEmail = new EditText(this);
        edtEmail.setHint(getString(R.string.str_email));
        edtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText edtPassword = new EditText(this);
        edtPassword.setHint(getString(R.string.str_password));
        edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        lp.addView(edtEmail);
        lp.addView(edtPassword);
        // The positive button gets a null listener here and its real one after show(). The
        // builder's listener would close the dialog on every click, and getButton returns null
        // before show. setCancelable(false) keeps back presses and outside taps from closing it.
        final AlertDialog loginDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.str_login))
                .setView(lp)
                .setPositiveButton(getString(R.string.str_login), null)
                .setCancelable(false)
                .create();
        loginDialog.show();
        loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the email is trimmed; the password is sent as typed. If either field is
                // empty, a toast is shown and the dialog stays open.
                String email = edtEmail.getText().toString().trim();
                String password = edtPassword.getText().toString();
                if (email.equals("") || password.equals("")) {
                    Toast.makeText(MainActivity.this, getString(R.string.str_pleaseFillIn), Toast.LENGTH_LONG).show();
                } else {
                    login(email, password, loginDialog);
                }
            }
        });
    }

    private void login(String email, String password, final AlertDialog loginDialog) {
        // Uri.encode escapes reserved characters, so a value such as a+b is sent as a%2Bb instead
        // of its plus being read as a space.
        String url = "https://app.attendance.example/MobilApp/Puantor/puantor_login.php?email=" + Uri.encode(email) + "&password=" + Uri.encode(password);
        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only the first object of the result array is read. A missing array or key
                    // throws JSONException, which ends in the generic connection-error toast
                    // below.
                    JSONObject jsonobject = response.getJSONArray("result").getJSONObject(0);
                    String state = jsonobject.getString("state");
                    // Any state other than success is shown as the server worded it, and the
                    // dialog stays open for another try.
                    if (!state.equals("success")) {
                        Toast.makeText(MainActivity.this, state, Toast.LENGTH_LONG).show();
                        return;
                    }
                    emp_id = jsonobject.getString("id");
                    emp_company_id = jsonobject.getString("company_id");
                    emp_email = jsonobject.getString("email");
                    emp_name = jsonobject.getString("name");
                    emp_surname = jsonobject.getString("surname");
                    // The fields are set first because apply writes the preferences in the
                    // background; the screen shown next can use the fields at once.
                    sharedPreferences.edit()
                            .putString("emp_id", emp_id)
                            .putString("emp_company_id", emp_company_id)
                            .putString("emp_email", emp_email)
                            .putString("emp_name", emp_name)
                            .putString("emp_surname", emp_surname)
                            .apply();
                    loginDialog.dismiss();
                    showFragment(new EmployeeCheckFragment());
                } catch (JSONException e) {
                    Log.e("JSONException", e.toString());
                    Toast.makeText(MainActivity.this, getString(R.string.str_errorWhileConnect), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                Toast.makeText(MainActivity.this, getString(R.string.str_errorWhileConnect), Toast.LENGTH_LONG).show();
            }
        });
        Volley.newRequestQueue(this).add(loginRequest);
    }

    private void requestLocation() {
        // Without the permission this only asks and returns; onRequestPermissionsResult calls back
        // in once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
            return;
        }
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // GPS updates come at most every 10000 ms and only after a move of at least 10 m; each
            // fix overwrites both lat and lng.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    lat = location.getLatitude();
                    lng = location.getLongitude();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            });
        } catch (Exception e) {
            // A failure to register, such as a device with no GPS provider, is only logged, and
            // lat and lng stay null.
            Log.e("Location", e.toString());
        }
    }

    /**
     * Hands every result on to the fragments shown: the camera request is made at activity level,
     * so FragmentActivity does not pass it to EmployeeCheckFragment by itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A camera answer, granted or not, moves on to the location request, which asks only if
        // still needed. A location answer calls requestLocation again only when granted, so a
        // refusal is not asked again in a loop. An empty result, as from an interrupted request,
        // does neither.
        if ((requestCode == CAMERA_REQUEST && grantResults.length > 0)
                || (requestCode == LOCATION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            requestLocation();
        }
        // The loop runs for every request code, so each fragment shown also sees location answers.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
