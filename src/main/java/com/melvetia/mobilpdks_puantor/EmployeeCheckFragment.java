/*
 * Runs an attendance screen that records a check-in or check-out for one employee, found by an NFC
 * id taken from MainActivity, a scanned barcode, or a typed registration number. The checked radio
 * button, saved in the default SharedPreferences, picks "in" or "out". Online, a GET to the check
 * endpoint returns a "result" array whose success entries fill the name, job number and photo. In
 * offline mode the check becomes a Check row written through CheckDatabase on an AsyncTask, and
 * the in and out counters are read again. onCreateView must run first, because it sets activity,
 * requestQueue and pd, which every later request and callback uses, and it loads the employee list
 * that the note dialog reads from two parallel lists.
 */
package com.melvetia.mobilpdks_puantor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.melvetia.mobilpdks_puantor.Room.Check;
import com.melvetia.mobilpdks_puantor.Room.CheckDatabase;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one screen's view references and the values copied from MainActivity when the view was
 * made, so every listener below works from that snapshot rather than reading the activity again.
 */
public class EmployeeCheckFragment extends Fragment {
    MainActivity activity;
    ProgressDialog pd;
    TextView jobNum, nameSurname, tvGiris, tvCikis, tvOfflineMod;
    ImageView imgEmp;
    FloatingActionButton myFabQR;
    DecoratedBarcodeView dbvScanner;
    /**
     * checktypea is set only by CheckInAndGetInfos, and checktypeo only by the scan and
     * manual-entry paths. Both hold "in" or "out" and are read again by the success toasts when
     * the reply arrives, so a second check started before that reply changes the text of the first
     * toast.
     */
    String company_id, checktypea = "in", checktypeo, NFCID, latlng, selectedRadio, puantor_name;
    View rootView;
    Button btnEmpNote;
    /**
     * One queue serves every request of this view. It is made in onCreateView() and stopped in
     * onDestroyView(), which also drops the answers still on their way.
     */
    RequestQueue requestQueue;
    /**
     * scripts_id and scripts_name_surname are kept in step: index i of one belongs to index i of
     * the other. Slot 0 holds the "-1" placeholder and its prompt text, and the note dialog turns
     * a spinner position into an id through this pairing.
     */
    ArrayList<String> scripts_id = new ArrayList<String>();
    ArrayList<String> scripts_name_surname = new ArrayList<String>();

    /**
     * Set to false by resumeScanner and read there only for its log line.
     */
    Boolean isScanDone;

    /**
     * Sets the fields in a fixed order: activity first, then the queue, then the views. It then
     * starts the asynchronous loads, wires the listeners, and finally runs a pending NFC check, if
     * there is one, once pd exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_employee_check, container, false);
        // The default preferences keep the id of the last checked radio button under
        // "checkedRadioButton", so the in/out choice survives between visits.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        activity = (MainActivity) getActivity();
        requestQueue = Volley.newRequestQueue(activity);
        // These activity values are read once, when the view is created. An NFC id that the
        // activity sets later is not seen until the view is made again.
        final String nfcId = activity.NFCId;
        int is_NFC = activity.is_NFC;
        company_id = activity.emp_company_id;
        // Name and surname are joined with a single space, and the URL builders below turn that
        // space into %20, so "A B" is sent as "A%20B".
        puantor_name = activity.emp_name + " " + activity.emp_surname;
        CheckDatabase.getInstance(activity.getApplicationContext()).getCheckDao();
        imgEmp = rootView.findViewById(R.id.ivEmployee);
        jobNum = rootView.findViewById(R.id.tvJobNumber);
        nameSurname = rootView.findViewById(R.id.tvNameSurname);
        tvOfflineMod = rootView.findViewById(R.id.tvOfflineMode);
        tvGiris = rootView.findViewById(R.id.tvGiris);
        tvCikis = rootView.findViewById(R.id.tvCikis);
        btnEmpNote = rootView.findViewById(R.id.btnEmpNote);
        dbvScanner = rootView.findViewById(R.id.dbv_barcode);
        // The request is made before the scanner is ever resumed. The answer comes back through
        // onRequestPermissionsResult.
        requestPermission();
        // The toast appears only when there is no network and offline mode is off, because offline
        // mode stores checks locally and needs no network.
        if (!activity.isNetworkAvailable() && !activity.offlineMode) {
            Toast.makeText(getActivity(), getString(R.string.str_noInternet), Toast.LENGTH_LONG).show();
        }
        // All three counters are hidden first and shown again only in offline mode, where the
        // photo is hidden instead, because offline checks have no server reply to show.
        tvOfflineMod.setVisibility(View.GONE);
        tvGiris.setVisibility(View.GONE);
        tvCikis.setVisibility(View.GONE);
        if (activity.offlineMode) {
            tvOfflineMod.setVisibility(View.VISIBLE);
            tvGiris.setVisibility(View.VISIBLE);
            tvCikis.setVisibility(View.VISIBLE);
            imgEmp.setVisibility(View.GONE);
            // Both counts are filled later by AsyncTasks, so the labels stay empty until the
            // database reads finish.
            getInCountNumber();
            getOutCountNumber();
        }
        if (!activity.offlineMode) {
            // Online, any stored offline rows raise a dialog that leads to SettingsFragment.
            getCheckSizeAndShowAlert();
        }
        // The lists are fields and outlive the view, so they are cleared before calisan_doldur
        // fills them. Otherwise a second onCreateView on the same instance would add a second copy
        // of every employee.
        scripts_id.clear();
        scripts_name_surname.clear();
        myFabQR = rootView.findViewById(R.id.floQR);
        // Stays disabled until calisan_doldur receives a non-empty list while online.
        btnEmpNote.setEnabled(false);
        calisan_doldur();

        final RadioGroup radGroup = rootView.findViewById(R.id.rgInOut);
        // -1 means nothing has been stored yet, and then check-in is preselected. A stored id is
        // checked as it is.
        int checkedRadioButton = sharedPreferences.getInt("checkedRadioButton", -1);
        if (checkedRadioButton == -1) {
            radGroup.check(R.id.rbGiris);
        } else {
            radGroup.check(checkedRadioButton);
        }

        myFabQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Visibility and decoding are switched together, so decoding is paused while the
                // scanner is hidden and resumed when it is shown again.
                if (dbvScanner.getVisibility() == View.VISIBLE) {
                    dbvScanner.setVisibility(View.INVISIBLE);
                    pauseScanner();
                } else {
                    dbvScanner.setVisibility(View.VISIBLE);
                    resumeScanner();
                }
            }
        });

        radGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the button that has just been checked is saved. apply() writes to storage
                // in the background.
                RadioButton radioButton = group.findViewById(checkedId);
                boolean isChecked = radioButton.isChecked();
                if (isChecked) {
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putInt("checkedRadioButton", radioButton.getId());
                    edit.apply();
                }
            }
        });

        // With no button checked, getCheckedRadioButtonId() is -1, findViewById gives null and
        // getText throws. The catch then falls back to the check-in text and checks rbGiris, which
        // fires the listener above and so also saves that choice.
        try {
            int selectedId = radGroup.getCheckedRadioButtonId();
            RadioButton radioButton = rootView.findViewById(selectedId);
            selectedRadio = radioButton.getText().toString();
        } catch (Exception ex) {
            selectedRadio = getString(R.string.str_checkIn);
            radGroup.check(R.id.rbGiris);
        }

        // One dialog is shared by every online check. Each success, parse error or network error
        // handler dismisses it.
        pd = new ProgressDialog(getActivity());
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(false);

        NFCID = NFCData.getData();
        // "N/A" marks that no tag was read. The check runs only when is_NFC is also 1, and nfcId
        // must not be null here, since equals is called on it.
        if (!nfcId.equals("N/A") && is_NFC == 1) {
            try {
                int selectedId = radGroup.getCheckedRadioButtonId();
                RadioButton radioButton = rootView.findViewById(selectedId);
                selectedRadio = radioButton.getText().toString();
            } catch (Exception ex) {
                selectedRadio = getString(R.string.str_checkIn);
                radGroup.check(R.id.rbGiris);
            }
            if (activity.offlineMode) {
                // Any label other than the check-in text counts as "out". The scan and manual
                // paths test the other way round, so there any label other than the check-out text
                // counts as "in". Both rely on the localized strings matching the radio button
                // labels exactly.
                String c_type = "in";
                if (!selectedRadio.equals(getString(R.string.str_checkIn))) {
                    c_type = "out";
                }
                // is_nfc 1 marks the row as coming from a tag. The scan and manual paths pass 0.
                insertOfflineRow(nfcId, c_type, 1, activity);
            } else {
                CheckInAndGetInfos(nfcId, selectedRadio);
            }
            // Hands the activity's NFC id back to NFCData once the check has been queued or
            // stored.
            NFCData.setData(nfcId);
        }

        // decodeContinuous calls back for each code it reads. The callback pauses first, so one
        // code gives one check until the FAB or the permission result resumes the scanner.
        dbvScanner.decodeContinuous(new BarcodeCallback() {
            public void barcodeResult(BarcodeResult result) {
                pauseScanner();
                String data = result.getText(); // Scan Result
                // Unlike the other reads of the radio group, this one has no fallback, so it needs
                // a button to be checked.
                int selectedId = radGroup.getCheckedRadioButtonId();
                RadioButton radioButton = rootView.findViewById(selectedId);
                selectedRadio = radioButton.getText().toString();
                // An empty scan only shows a toast, and the beep below still plays.
                if (data.equals("") || data == null) {
                    Toast.makeText(getActivity(), getString(R.string.str_pleaseFillIn), Toast.LENGTH_LONG).show();
                } else {

                    // Surrounding whitespace is trimmed, and Uri.encode escapes the rest for the
                    // query string, so a code such as "12 A" is sent as "12%20A".
                    String rg_name = data.trim();
                    checktypeo = "in";
                    if (selectedRadio.equals(getString(R.string.str_checkOut))) {
                        checktypeo = "out";
                    }
                    if (activity.offlineMode) {
                        dbvScanner.setVisibility(View.INVISIBLE);
                        insertOfflineRow(rg_name, checktypeo, 0, activity);
                    } else {
                        String url_scan;
                        // When the activity has both coordinates, the puantor_name parameter
                        // carries "lat,lng". Otherwise it carries the joined name with spaces as
                        // %20.
                        if (activity.lat != null && activity.lng != null) {
                            String location = activity.lat + "," + activity.lng;
                            url_scan = "https://app.attendance.example/MobilApp/Puantor/puantor_check_in_out.php?check_type=" + checktypeo + "&job_number=" + Uri.encode(rg_name) + "&company_id=" + company_id + "&puantor_name=" + location + "";
                        } else {
                            url_scan = "https://app.attendance.example/MobilApp/Puantor/puantor_check_in_out.php?check_type=" + checktypeo + "&job_number=" + Uri.encode(rg_name) + "&company_id=" + company_id + "&puantor_name=" + puantor_name.replace(" ", "%20") + "";
                        }
                        JsonObjectRequest objectRequest_scan = new JsonObjectRequest(Request.Method.GET, url_scan, null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // The scanner is hidden as soon as any reply arrives, before
                                    // parsing, so it is gone even when the parsing fails.
                                    dbvScanner.setVisibility(View.INVISIBLE);
                                    JSONArray jsonarray = response.getJSONArray("result");
                                    // Each entry gets its own toast. A state other than "success"
                                    // is shown as raw text. With several success entries, the
                                    // fields of the last one stay on screen.
                                    for (int i = 0; i < jsonarray.length(); i++) {
                                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                                        String state = jsonobject.getString("state");
                                        if (state.equals("success")) {
                                            // getInt throws a JSONException when "id" is missing
                                            // or not a number, which sends the whole reply to the
                                            // catch even though the value is not kept.
                                            jsonobject.getInt("id");
                                            String name = jsonobject.getString("name");
                                            String job_number = jsonobject.getString("job_number");
                                            String surname = jsonobject.getString("surname");
                                            String image = jsonobject.getString("image");

                                            // The photo loads on a background task, while the text
                                            // fields are set at once, so the name can appear
                                            // before the image.
                                            new DownloadImageTask(imgEmp).execute(image);
                                            jobNum.setText("" + job_number);
                                            nameSurname.setText(name + " " + surname);

                                            Toast toast = Toast.makeText(getActivity(), "Check-" + checktypeo + " " + getString(R.string.str_success), Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                            toast.show();
                                        } else {
                                            Toast.makeText(getActivity(), state, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    // Closed after the loop and in the catch, so a reply with an
                                    // empty array still closes it.
                                    pd.dismiss();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), getString(R.string.str_errorWhileConnect), Toast.LENGTH_LONG).show();
                                    Log.e("JSONException", e.toString());
                                    pd.dismiss();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("VolleyError", error.toString());
                                // The button label joins the VolleyError text with the try-again
                                // string. The button has no listener, so it only closes the
                                // dialog.
                                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.str_error)).setNegativeButton(error.toString() + getString(R.string.str_tryAgain), null).create().show();
                                pd.dismiss();
                            }
                        });
                        // Volley hands replies to the main thread, which is busy running this
                        // code, so pd.show() always runs before any handler can dismiss it.
                        requestQueue.add(objectRequest_scan);
                        pd.setMessage(getString(R.string.str_checking));
                        pd.show();
                    }
                }
                // The beep plays for every decoded code, whether it was empty, stored offline or
                // sent online, and before any server reply.
                beepSound();
            }

            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });

        // Entry by hand, for when a code cannot be scanned. It takes the same in/out choice and
        // sends the same request as the scanner.
        FloatingActionButton fabEmpSearch = rootView.findViewById(R.id.floEmpSearch);
        fabEmpSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is read when the search button is pressed, not when OK is pressed, so
                // changing the radio while the dialog is open has no effect on this check.
                try {
                    int selectedId = radGroup.getCheckedRadioButtonId();
                    RadioButton radioButton = rootView.findViewById(selectedId);
                    selectedRadio = radioButton.getText().toString();
                } catch (Exception ex) {
                    selectedRadio = getString(R.string.str_checkIn);
                }
                // The field allows several lines. trim() removes only the outer whitespace, so
                // inner line breaks reach Uri.encode and are sent encoded.
                final EditText jnumText = new EditText(getActivity());
                jnumText.setSingleLine(false);
                jnumText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                jnumText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                jnumText.setLines(3);
                jnumText.setMaxLines(10);
                jnumText.setVerticalScrollBarEnabled(true);
                jnumText.setMovementMethod(ScrollingMovementMethod.getInstance());
                jnumText.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.str_pleaseEnterRegNumber))
                        .setView(jnumText)
                        .setPositiveButton(getString(R.string.str_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String data = jnumText.getText().toString();
                                if (data.equals("") || data == null) {
                                    Toast.makeText(getActivity(), getString(R.string.str_pleaseFillIn), Toast.LENGTH_LONG).show();
                                } else {
                                    String rg_name = data.trim();
                                    checktypeo = "in";
                                    if (selectedRadio.equals(getString(R.string.str_checkOut))) {
                                        checktypeo = "out";
                                    }
                                    // Offline rows from this dialog are stored with is_nfc 0, the
                                    // same as scanned ones.
                                    if (activity.offlineMode) {
                                        insertOfflineRow(rg_name, checktypeo, 0, activity);
                                    } else {
                                        String urls;
                                        if (activity.lat != null && activity.lng != null) {
                                            String location = activity.lat + "," + activity.lng;
                                            urls = "https://app.attendance.example/MobilApp/Puantor/puantor_check_in_out.php?check_type=" + checktypeo + "&job_number=" + Uri.encode(rg_name) + "&company_id=" + company_id + "&puantor_name=" + location + "";
                                        } else {
                                            urls = "https://app.attendance.example/MobilApp/Puantor/puantor_check_in_out.php?check_type=" + checktypeo + "&job_number=" + Uri.encode(rg_name) + "&company_id=" + company_id + "&puantor_name=" + puantor_name.replace(" ", "%20") + "";
                                        }
                                        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, urls, null, new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    // Parses like the scan handler but leaves the
                                                    // scanner's visibility alone, since the scanner took
                                                    // no part in this check.
                                                    JSONArray jsonarray = response.getJSONArray("result");
                                                    for (int i = 0; i < jsonarray.length(); i++) {
                                                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                                                        String state = jsonobject.getString("state");
                                                        if (state.equals("success")) {
                                                            jsonobject.getInt("id");
                                                            String name = jsonobject.getString("name");
                                                            String job_number = jsonobject.getString("job_number");
                                                            String surname = jsonobject.getString("surname");
                                                            String image = jsonobject.getString("image");

                                                            new DownloadImageTask(imgEmp).execute(image);
                                                            jobNum.setText("" + job_number);
                                                            nameSurname.setText(name + " " + surname);

                                                            Toast toast = Toast.makeText(getActivity(), "Check-" + checktypeo + " " + getString(R.string.str_success), Toast.LENGTH_SHORT);
                                                            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                                            toast.show();
                                                        } else {
                                                            Toast.makeText(getActivity(), state, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                    pd.dismiss();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(getActivity(), getString(R.string.str_errorWhileConnect), Toast.LENGTH_LONG).show();
                                                    Log.e("JSONException", e.toString());
                                                    pd.dismiss();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                Log.e("VolleyError", error.toString());
                                                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.str_error)).setNegativeButton(error.toString() + getString(R.string.str_tryAgain), null).create().show();
                                                pd.dismiss();
                                            }
                                        });
                                        // Queued before the dialog is shown, for the same
                                        // main-thread reason as in the scan path.
                                        requestQueue.add(objectRequest);
                                        pd.setMessage(getString(R.string.str_checking));
                                        pd.show();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.str_cancel), null);

                alertDialogBuilder.create().show();
            }
        });

        btnEmpNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the note dialog: an employee spinner above a note field, stacked
                // vertically.
                LinearLayout lp = new LinearLayout(getContext());
                lp.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                lp.setOrientation(LinearLayout.VERTICAL);
                final Spinner sp = new Spinner(getActivity());

                // The adapter uses scripts_name_surname itself, so the spinner shows whatever
                // calisan_doldur has added by the time the dialog opens.
                final ArrayAdapter<String> sp_adapter = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, scripts_name_surname);
                sp.setAdapter(sp_adapter);
                InputFilter[] inputFilters = new InputFilter[1];
                // Caps the note at 999 characters.
                inputFilters[0] = new InputFilter.LengthFilter(999);
                final EditText edtInput = new EditText(getActivity());
                edtInput.setSingleLine(false);
                edtInput.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                edtInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                edtInput.setLines(3);
                edtInput.setMaxLines(10);
                edtInput.setVerticalScrollBarEnabled(true);
                edtInput.setMovementMethod(ScrollingMovementMethod.getInstance());
                edtInput.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
                edtInput.setFilters(inputFilters);
                lp.addView(sp);
                lp.addView(edtInput);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                        .setView(lp)
                        .setPositiveButton(getString(R.string.str_send), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String note = edtInput.getText().toString();
                                sp.getSelectedItem().toString();
                                // The spinner position indexes scripts_id directly. Position 0 is
                                // the "-1" placeholder, which is rejected below.
                                Integer index = sp.getSelectedItemPosition();
                                final String spbId = scripts_id.get(index);
                                // The empty-note check comes before the employee check. A note
                                // made only of spaces is not empty and passes.
                                if (note.equals("")) {
                                    Toast.makeText(getActivity(), getString(R.string.str_pleaseFillNote), Toast.LENGTH_LONG).show();
                                } else {
                                    if (spbId.equals("-1")) {
                                        Toast.makeText(getActivity(), getString(R.string.str_pleaseSelectStaff), Toast.LENGTH_LONG).show();
                                    } else {

                                        // A form POST whose fields come from getParams() below.
                                        // The reply is plain text, not JSON.
                                        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.app.attendance.example/MobilApp/employee_insert_note_android.php",
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        // Show only the first two sentences of the server reply
                                                        response = response.replaceAll("\n", "");
                                                        // The split argument is a regex, so the dot is
                                                        // escaped to match a literal ".". Example:
                                                        // "Saved.\nOK.\n" loses its newlines to "Saved.OK.",
                                                        // splits into ["Saved", "OK"] (trailing empty parts
                                                        // are dropped), and is shown as "Saved. OK.". A reply
                                                        // of one sentence is shown alone.
                                                        String[] mlines = response.split("\\.");
                                                        response = mlines[0];
                                                        response += ".";
                                                        if (mlines.length > 1) {
                                                            response += " ";
                                                            response += mlines[1];
                                                            response += ".";
                                                        }
                                                        Toast.makeText(getActivity(), "" + response, Toast.LENGTH_LONG).show();
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        error.printStackTrace();
                                                        Toast.makeText(getActivity(), getString(R.string.str_noteCouldNotSend), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                        ) {
                                            @Override
                                            protected Map<String, String> getParams()
                                            {
                                                // "secenek" is always sent as "1". The other three
                                                // values come from the dialog and from the company
                                                // id taken from the activity.
                                                Map<String, String> params = new HashMap<String, String>();
                                                params.put("employee_id", spbId);
                                                params.put("company_id", company_id);
                                                params.put("note", note);
                                                params.put("secenek", "1");
                                                return params;
                                            }
                                        };

                                        requestQueue.add(postRequest);
                                    }

                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.str_cancel), null);

                alertDialogBuilder.create().show();
            }
        });

        return rootView;
    }

    private void calisan_doldur() {
        // company_id is added to the query without encoding.
        String calisanlari_getir_url = "https://app.attendance.example/MobilApp/calisanlari_getir.php?company_id=" + company_id + "";
        try {
            JsonObjectRequest objectRequest_doldur = new JsonObjectRequest(Request.Method.GET, calisanlari_getir_url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray jsonarray = response.getJSONArray("result");
                        // An empty list shows a dialog but still gets the placeholder added below.
                        // The note button is enabled only for a non-empty list while online.
                        if (jsonarray.length() < 1) {
                            new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.str_FailedRetrieveEmployeeList)).setNegativeButton(getString(R.string.str_OK), null).create().show();
                        } else if (!activity.offlineMode) {
                            btnEmpNote.setEnabled(true);
                        }
                        // The placeholder is always added first, so the spinner opens on the
                        // prompt and position 0 maps to "-1".
                        scripts_id.add("-1");
                        scripts_name_surname.add(activity.getString(R.string.str_selectEmployee));
                        // Pairs are added in server order. A JSONException partway through leaves
                        // the entries read so far in both lists.
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                            String id = jsonobject.getString("id");
                            String name = jsonobject.getString("name");
                            String surname = jsonobject.getString("surname");
                            scripts_id.add(id);
                            scripts_name_surname.add(name + " " + surname);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("ContentValues", e.toString());
                        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.str_FailedRetrieveEmployeeList)).setNegativeButton(getString(R.string.str_OK), null).create().show();
                    }
                }
            }, new Response.ErrorListener() {
                // A network error is only logged. The lists stay empty and the note button stays
                // disabled.
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            requestQueue.add(objectRequest_doldur);
        } catch (Exception ex) {
            ex.printStackTrace();
            new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.str_FailedRetrieveEmployeeList)).setNegativeButton(getString(R.string.str_OK), null).create().show();
        }
    }

    /**
     * The NFC path. Any label other than the check-in text makes it a check-out, and the reply is
     * shown the same way as in the scan path.
     */
    private void CheckInAndGetInfos(final String nfcId, String selectedRadio) {
        checktypea = "in";
        if (!selectedRadio.equals(getString(R.string.str_checkIn))) {
            checktypea = "out";
        }
        String urls;
        if (activity.lat != null && activity.lng != null) {
            String location = activity.lat + "," + activity.lng;
            // Sends nfc_id where the other paths send job_number. The puantor_name parameter
            // follows the same coordinate-or-name rule.
            urls = "https://app.attendance.example/MobilApp/Puantor/puantor_check_in_out.php?check_type=" + checktypea + "&nfc_id=" + Uri.encode(nfcId) + "&company_id=" + company_id + "&puantor_name=" + location + "";
        } else {
            urls = "https://app.attendance.example/MobilApp/Puantor/puantor_check_in_out.php?check_type=" + checktypea + "&nfc_id=" + Uri.encode(nfcId) + "&company_id=" + company_id + "&puantor_name=" + puantor_name.replace(" ", "%20") + "";
        }
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, urls, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray jsonarray = response.getJSONArray("result");
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        String state = jsonobject.getString("state");
                        if (state.equals("success")) {
                            jsonobject.getInt("id");
                            String name = jsonobject.getString("name");
                            String job_number = jsonobject.getString("job_number");
                            String surname = jsonobject.getString("surname");
                            String image = jsonobject.getString("image");

                            new DownloadImageTask(imgEmp).execute(image);
                            jobNum.setText("" + job_number);
                            nameSurname.setText(name + " " + surname);
                            // Here the toast is long and keeps its default position, while the
                            // other two paths use a short toast at the bottom.
                            Toast.makeText(getActivity(), "Check-" + checktypea + " " + getString(R.string.str_success), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), state, Toast.LENGTH_LONG).show();
                        }
                    }
                    pd.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.str_errorWhileConnect), Toast.LENGTH_LONG).show();
                    Log.e("JSONException", e.toString());
                    pd.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                // This error dialog leaves out the VolleyError text that the other two paths add
                // to the button label.
                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.str_error)).setNegativeButton(getString(R.string.str_tryAgain), null).create().show();
                pd.dismiss();
            }
        });
        requestQueue.add(objectRequest);
        pd.setMessage("Kontrol ediliyor");
        pd.show();
    }

    /**
     * Works out the timestamp and the location text on the calling thread, then hands the row to
     * doOfflineInsert.
     */
    private void insertOfflineRow(String job_number, String check_type, int is_nfc, MainActivity activity) {
        CheckDatabase.getInstance(activity.getApplicationContext()).getCheckDao();
        Date currentLocalTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
        // A 24-hour format with seconds and no zone suffix, the text stored in the row's date
        // field.
        DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String check_date = date.format(currentLocalTime);
        // Starts from the joined name. If lat or lng is null, toString() throws before the
        // assignment, the catch logs it, and the name is kept, so the location field holds either
        // "lat,lng" or the name.
        latlng = puantor_name;
        try {
            latlng = activity.lat.toString() + "," + activity.lng.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // job_number holds an NFC id when is_nfc is 1 and a job number when it is 0.
        doOfflineInsert(check_date, check_type, job_number, latlng, is_nfc);
    }

    /**
     * The local AsyncTask captures the final parameters. The insert runs on a background thread,
     * and the toast and the counter refresh run back on the main thread.
     */
    private void doOfflineInsert(final String check_date, final String check_type, final String nfc_job_id, final String latAndlng, final int is_nfc) {
        class InsertCheck extends AsyncTask<Void, Void, long[]> {
            @Override
            protected long[] doInBackground(Void... voids) {
                // The DAO returns one id per inserted row. Only the first slot is read, and -1
                // there is treated as failure.
                return CheckDatabase.getInstance(activity.getApplicationContext()).getCheckDao().insert(
                        new Check(check_date, check_type, nfc_job_id, latAndlng, is_nfc)
                );
            }

            @Override
            protected void onPostExecute(long[] aLong) {
                super.onPostExecute(aLong);
                if (aLong[0] == -1) {
                    Toast.makeText(getActivity(), getString(R.string.str_operationFailed), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "check-" + check_type + " " + getString(R.string.str_success), Toast.LENGTH_LONG).show();
                }
                // Only the counter for the type just stored is read again. Any type other than
                // "in" refreshes the out counter.
                if (check_type.equals("in")) {
                    getInCountNumber();
                } else {
                    getOutCountNumber();
                }
            }
        }
        new InsertCheck().execute();
    }

    /**
     * Reads every stored row in the background and shows the list's toString() in a toast.
     */
    private void GetAllChecks() {
        class GetAllChecks extends AsyncTask<Void, Void, List<Check>> {

            @Override
            protected List<Check> doInBackground(Void... voids) {
                return CheckDatabase.getInstance(activity.getApplicationContext()).getCheckDao().getAllChecks();
            }

            @Override
            protected void onPostExecute(List<Check> taskList) {
                super.onPostExecute(taskList);
                Toast.makeText(getActivity(), "" + taskList.toString(), Toast.LENGTH_LONG).show();
            }
        }
        new GetAllChecks().execute();
    }

    /**
     * Counts the stored rows in the background, so the database read stays off the main thread,
     * and decides about the dialog on the main thread.
     */
    private void getCheckSizeAndShowAlert() {
        class GetAllCount extends AsyncTask<Void, Void, Integer> {

            @Override
            protected Integer doInBackground(Void... voids) {
                return CheckDatabase.getInstance(activity.getApplicationContext()).getCheckDao().getAllCount();
            }

            @Override
            protected void onPostExecute(Integer size) {
                super.onPostExecute(size);
                // With zero rows no dialog is shown.
                if (size > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.str_youHaveOfflineData));
                    builder.setPositiveButton(getString(R.string.str_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SettingsFragment settingsFragment = new SettingsFragment();
                            // Replaces this fragment in R.id.container without adding a back-stack
                            // entry.
                            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.container, settingsFragment);
                            fragmentTransaction.commit();
                        }
                    });
                    // Not cancelable, and its only button is settings, so the user must go there
                    // to close it.
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        }
        new GetAllCount().execute();
    }

    /**
     * Counts the stored "in" rows. The try guards only the task's creation and start, not the work
     * done in the background.
     */
    private void getInCountNumber() {
        try {
            class getInCount extends AsyncTask<Void, Void, Integer> {

                @Override
                protected Integer doInBackground(Void... voids) {
                    return CheckDatabase.getInstance(activity.getApplicationContext()).getCheckDao().getCheckCount("in");
                }

                @Override
                protected void onPostExecute(Integer size) {
                    super.onPostExecute(size);
                    // Builds text such as the label followed by ": 3".
                    String text = getString(R.string.str_checkInCount) + ": " + size;
                    tvGiris.setText(text);
                }
            }
            new getInCount().execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts the stored "out" rows for tvCikis, in the same way as getInCountNumber.
     */
    private void getOutCountNumber() {
        try {
            class getOutCount extends AsyncTask<Void, Void, Integer> {

                @Override
                protected Integer doInBackground(Void... voids) {
                    return CheckDatabase.getInstance(activity.getApplicationContext()).getCheckDao().getCheckCount("out");
                }

                @Override
                protected void onPostExecute(Integer size) {
                    super.onPostExecute(size);
                    String text = getString(R.string.str_checkOutCount) + ": " + size;
                    tvCikis.setText(text);
                }
            }
            new getOutCount().execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Plays the default notification sound. Any failure, such as getRingtone giving null, is only
     * logged.
     */
    protected void beepSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getActivity().getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * resume() is skipped when the view reports itself as activated. isScanDone is reset here only
     * for the log line.
     */
    protected void resumeScanner() {
        isScanDone = false;

        if (!dbvScanner.isActivated()) dbvScanner.resume();
        Log.d("pause", "paused: " + isScanDone);
    }

    /**
     * Pauses the scanner's decoding, as the FAB, the barcode callback and onPause do.
     */
    protected void pauseScanner() { // Pause the scanner
        dbvScanner.pause();
    }

    /**
     * Pauses the scanner whenever the fragment is paused. Within this code, resuming happens only
     * through the FAB or the permission result.
     */
    @Override
    public void onPause() {
        super.onPause();
        pauseScanner(); // Pause the scanner
    }

    /**
     * Drops the answers for this view, closes its progress dialog, which they would have closed,
     * and ends the queue's threads.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity.stopRequests(requestQueue);
        pd.dismiss();
    }

    /**
     * Asks only when the camera is not yet granted. The answer arrives in
     * onRequestPermissionsResult under CAMERA_REQUEST.
     */
    void requestPermission() { // Function to request camera permission
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.CAMERA}, MainActivity.CAMERA_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, meaning the request was interrupted, asks again. Any other
        // outcome, including other request codes or a denial, resumes the scanner.
        if (requestCode == MainActivity.CAMERA_REQUEST && grantResults.length < 1) { // camera request came back without a result
            requestPermission(); // re-request
        } else {
            dbvScanner.resume();
        }
    }

    /**
     * Downloads one bitmap from the first URL passed to execute on a background thread and sets it
     * on the given view on the main thread. Any failure gives null, which clears the image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            // try-with-resources closes the stream even when decoding fails.
            try (InputStream in = new URL(urls[0]).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }


}
