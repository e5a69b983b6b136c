/*
 * Settings screen with a switch for offline mode, a label counting the checks stored in the local
 * Room table, and a button that sends them all. Sending runs in stages. A background task loads
 * every row, and one Volley request per row goes out from the main thread. Each row the server
 * answers is deleted in the background, and the label is then read again. The switch keeps
 * MainActivity.offlineMode and the stored preference in step.
 */
package com.melvetia.mobilpdks_puantor;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.melvetia.mobilpdks_puantor.Room.Check;
import com.melvetia.mobilpdks_puantor.Room.CheckDatabase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    /**
     * The hosting MainActivity, whose offlineMode this screen writes and whose emp_company_id it
     * sends with each check.
     */
    MainActivity activity;
    View rootView;
    /**
     * Filled by getCheckCount when the view is created and again after each deleted row.
     */
    TextView tvCheckCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        activity = (MainActivity) getActivity();
        tvCheckCount = rootView.findViewById(R.id.tvCheckCount);

        Switch swOfflineMode = rootView.findViewById(R.id.swOfflineMode);
        // Set before the listener is attached, so showing the saved state writes nothing back.
        swOfflineMode.setChecked(activity.offlineMode);
        swOfflineMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field serves the running activity, and the preference serves the next
                // MainActivity.onCreate, which reads it from there.
                activity.offlineMode = isChecked;
                sharedPreferences.edit().putBoolean("offlineMode", isChecked).apply();
            }
        });

        Button btnSendChecks = rootView.findViewById(R.id.btnSendChecks);
        btnSendChecks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendChecks();
            }
        });

        getCheckCount();
        return rootView;
    }

    private void getCheckCount() {
        // Room needs a worker thread for the count, and onPostExecute brings the result to the
        // main thread. For example, 3 stored rows show the count string followed by ": 3".
        class GetAllCount extends AsyncTask<Void, Void, Integer> {
            @Override
            protected Integer doInBackground(Void... voids) {
                return CheckDatabase.getInstance(activity.getApplicationContext()).getCheckDao().getAllCount();
            }

            @Override
            protected void onPostExecute(Integer size) {
                super.onPostExecute(size);
                tvCheckCount.setText(getString(R.string.str_offlineCheckCount) + ": " + size);
            }
        }
        new GetAllCount().execute();
    }

    /**
     * Sends every stored check the way EmployeeCheckFragment sends one, with its stored time. A row
     * the server answered is deleted; a row whose request failed stays for the next try.
     */
    private void sendChecks() {
        class GetAllChecks extends AsyncTask<Void, Void, List<Check>> {
            @Override
            protected List<Check> doInBackground(Void... voids) {
                return CheckDatabase.getInstance(activity.getApplicationContext()).getCheckDao().getAllChecks();
            }

            @Override
            protected void onPostExecute(List<Check> checks) {
                super.onPostExecute(checks);
                // A single queue carries the whole batch, and an empty table adds no request.
                RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
                for (Check check : checks) {
                    requestQueue.add(sendCheck(check));
                }
            }
        }
        new GetAllChecks().execute();
    }

    private JsonObjectRequest sendCheck(final Check check) {
        // is_nfc 1 means nfc_job_id holds a tag id; any other value means a job number. For
        // example, a row with type out, id 1002 and is_nfc 0 is sent as
        // check_type=out&job_number=1002.
        String idParam = check.is_nfc == 1 ? "&nfc_id=" : "&job_number=";
        // The stored place and time are encoded, while check_type and the company id go in as they
        // are. The company id is the signed-in timekeeper's, not one stored with the row.
        String url = "https://app.attendance.example/MobilApp/Puantor/puantor_check_in_out.php?check_type=" + check.check_type + idParam + Uri.encode(check.nfc_job_id) + "&company_id=" + activity.emp_company_id + "&puantor_name=" + Uri.encode(check.check_company_location) + "&check_datetime=" + Uri.encode(check.check_datetime);
        return new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray jsonarray = response.getJSONArray("result");
                    // Every object whose state is not success is toasted with the row's id, yet
                    // the row is still deleted, since the server has answered for it.
                    for (int i = 0; i < jsonarray.length(); i++) {
                        String state = jsonarray.getJSONObject(i).getString("state");
                        if (!state.equals("success")) {
                            Toast.makeText(getActivity(), check.nfc_job_id + ": " + state, Toast.LENGTH_LONG).show();
                        }
                    }
                    deleteCheck(check);
                } catch (JSONException e) {
                    // An answer that cannot be read as expected leaves the row stored.
                    Log.e("JSONException", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The row stays, so pressing the button again resends it with its original time.
                Log.e("VolleyError", error.toString());
                Toast.makeText(getActivity(), getString(R.string.str_errorWhileConnect), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void deleteCheck(final Check check) {
        class DeleteCheck extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                CheckDatabase.getInstance(activity.getApplicationContext()).getCheckDao().delete(check);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The count is read again after each delete, so the label falls one row at a time
                // as answers arrive.
                getCheckCount();
            }
        }
        new DeleteCheck().execute();
    }
}
