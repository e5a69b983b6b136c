/*
 * Loads the employee list for the signed-in user's company from a web service and shows each
 * employee's job number and full name in a list. Tapping a row shows that employee's photo and
 * lets the user send a check-in for them. onCreateView copies identity fields from the host
 * activity, builds the request queue and progress dialog, then starts the list request. Its
 * response refills the parallel lists, and createList binds them to the adapter. onItemClick and
 * the long-click handler read the same lists by row position, and doCheckIn reports the server's
 * state in a dialog.
 */
package com.melvetia.mobilpdks_puantor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.melvetia.mobilpdks_puantor.ListViewAdapter.CalisanListesiListViewAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalisanListesiFragment extends Fragment implements ListView.OnItemClickListener {

    /**
     * Shared by both requests. It is shown right after a request is queued and dismissed by each
     * of that request's callbacks, and also by onDestroyView.
     */
    ProgressDialog pd;
    View rootView;
    /**
     * One queue serves every request of this view. It is made in onCreateView() and stopped in
     * onDestroyView(), which also drops the answers still on their way.
     */
    RequestQueue requestQueue;

    ListView lview;
    CalisanListesiListViewAdapter lviewAdapter;

    /**
     * Copied from MainActivity in onCreateView. Only pnt_company_id is used in the requests here.
     */
    public String pnt_company_id;
    public String pnt_email;
    public String pnt_id;
    public String pnt_name;
    public String pnt_surname;

    /**
     * Parallel lists filled by the list response: index i of each one holds a field of the i-th
     * record. The adapter rows have the same order, so a row position indexes every list directly.
     */
    ArrayList<String> scripts_id = new ArrayList<>();
    ArrayList<String> scripts_name = new ArrayList<>();
    ArrayList<String> scripts_surname = new ArrayList<>();
    ArrayList<String> scripts_jnumber = new ArrayList<>();
    ArrayList<String> scripts_phone = new ArrayList<>();
    ArrayList<String> scripts_email = new ArrayList<>();
    ArrayList<String> scripts_image = new ArrayList<>();
    ArrayList<String> scripts_name_surname = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_calisan_listesi, container, false);

        // The host must be a MainActivity; any other host makes this cast throw
        // ClassCastException.
        MainActivity ma = (MainActivity) getActivity();
        // The queue has to exist before calisanListesi runs, because that method adds its request
        // to it.
        requestQueue = Volley.newRequestQueue(ma);

        // Progress Dialog
        pd = new ProgressDialog(getActivity());
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(false);

        lview = rootView.findViewById(R.id.lvCalisanListesi);

        pnt_company_id = ma.emp_company_id;
        pnt_email = ma.emp_email;
        pnt_id = ma.emp_id;
        pnt_name = ma.emp_name;
        pnt_surname = ma.emp_surname;

        // The view is returned before the answer arrives, so the list stays empty until createList
        // runs in the response callback.
        calisanListesi();

        return rootView;
    }

    /**
     * Sends a GET with the company id as a query parameter, queues it, then shows the wait dialog.
     * The outer try only covers building and queuing the request. Failures in the answer are
     * handled inside the listeners, which Volley calls on the main thread.
     */
    public void calisanListesi() {
        try {
            String url = "https://api.example/MobilApp/Puantor/puantor_employee_list.php?company_id=" + pnt_company_id;

            JsonObjectRequest calisanListesiObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                // Clearing first makes a reload replace the rows instead of
                                // appending to them, which keeps positions aligned with the new
                                // adapter.
                                scripts_id.clear();
                                scripts_name.clear();
                                scripts_surname.clear();
                                scripts_jnumber.clear();
                                scripts_image.clear();
                                scripts_name_surname.clear();
                                // Expects an object whose "result" array holds records with id,
                                // name, surname, job_number, image and email. A missing key throws
                                // JSONException. All six reads run before any add, so a failing
                                // record adds nothing and the lists stay the same length. In that
                                // case createList is skipped and the view keeps its earlier
                                // adapter.
                                JSONArray calisanListesiJsonArray = jsonObject.getJSONArray("result");
                                for (int i = 0; i < calisanListesiJsonArray.length(); i++) {
                                    JSONObject calisanListesiJsonObject = calisanListesiJsonArray.getJSONObject(i);

                                    String id = calisanListesiJsonObject.getString("id");
                                    String name = calisanListesiJsonObject.getString("name");
                                    String surname = calisanListesiJsonObject.getString("surname");
                                    String job_number = calisanListesiJsonObject.getString("job_number");
                                    String image = calisanListesiJsonObject.getString("image");
                                    String email = calisanListesiJsonObject.getString("email");

                                    scripts_id.add(id);
                                    scripts_name.add(name);
                                    scripts_surname.add(surname);
                                    scripts_jnumber.add(job_number);
                                    scripts_image.add(image);
                                    // The two names are joined with one space, for example "Ada"
                                    // and "Lovelace" give "Ada Lovelace".
                                    scripts_name_surname.add(name +" "+surname);
                                }
                                String[] scripts_jnumber_ = scripts_jnumber.toArray(new String[scripts_jnumber.size()]);
                                String[] scripts_name_surname_ = scripts_name_surname.toArray(new String[scripts_name_surname.size()]);

                                // createList takes job numbers first, but it hands the adapter
                                // names first.
                                createList(scripts_jnumber_ , scripts_name_surname_);

                                // The wait dialog closes only after the new adapter is bound.
                                pd.dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();

                                Log.e("ContentValues", "ERROR");
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setTitle(getString(R.string.str_error));
                                alertDialogBuilder
                                        .setMessage(getString(R.string.str_anErrorOccured))
                                        .setPositiveButton(getString(R.string.str_OK), null)
                                        .create()
                                        .show();
                                pd.dismiss();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("ContentValues", "ERROR");
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle(getString(R.string.str_error));
                            alertDialogBuilder
                                    .setMessage(getString(R.string.str_anErrorOccured))
                                    .setPositiveButton(getString(R.string.str_OK), null)
                                    .create()
                                    .show();
                            pd.dismiss();
                        }
                    }
            );
            // The callbacks run on the main thread after this method returns, so the show below
            // always happens before any dismiss from the callbacks.
            requestQueue.add(calisanListesiObjectRequest);

            pd.setMessage(getString(R.string.str_pleaseWait));
            pd.show();

        } catch (Exception e) {
            Log.e("ContentValues", "ERROR");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(getString(R.string.str_error));
            alertDialogBuilder
                    .setMessage(getString(R.string.str_anErrorOccured))
                    .setPositiveButton(getString(R.string.str_OK), null)
                    .create()
                    .show();
        }
    }

    /**
     * Drops the answers for this view, closes its progress dialog, which they would have closed,
     * and ends the queue's threads.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity.stopRequests(requestQueue);
        // Answers dropped by the queue never reach their dismiss calls, so the dialog is closed
        // here instead.
        pd.dismiss();
    }

    /**
     * Each call replaces the earlier adapter and rebinds both click listeners. Taps go to this
     * fragment's onItemClick.
     */
    public void createList(String[] jnumbers,String[] namesurname){
        lviewAdapter = new CalisanListesiListViewAdapter(getActivity(), namesurname,jnumbers);

        lview.setAdapter(lviewAdapter);
        lview.setOnItemClickListener(this);
        lview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {

                // Rebuilt from scripts_id on every long click, indexed by the same position as the
                // row. Returning true consumes the long click, so onItemClick does not also fire
                // for it.
                String[] ids = scripts_id.toArray(new String[scripts_id.size()]);
                Log.v(ids[position],"");

                return true;
            }
        });
    }
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
                            long arg3) {
        // The arrays are rebuilt from the current lists on every tap. The position stays valid as
        // long as the lists match the adapter's rows.
        String[] ids = scripts_id.toArray(new String[scripts_id.size()]);
        String[] names = scripts_name.toArray(new String[scripts_name.size()]);
        String[] jnumbers = scripts_jnumber.toArray(new String[scripts_jnumber.size()]);
        String[] images = scripts_image.toArray(new String[scripts_image.size()]);
        String[] names_surname_ = scripts_name_surname.toArray(new String[scripts_name_surname.size()]);

        // These are final so the button listener below can capture them.
        final String personelid=ids[position];
        final String namesurname=names_surname_[position];

        Toast.makeText(getActivity(), names[position], Toast.LENGTH_LONG).show();

        final ImageView img = new ImageView(getActivity());
        // The image field is Base64 text of an encoded picture. Base64.decode throws
        // IllegalArgumentException on malformed text. If the bytes are not a decodable image,
        // decodeByteArray returns null and the dialog shows no picture.
        byte[] decodedString = Base64.decode(images[position], Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        img.setImageBitmap(decodedByte);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setMessage(names_surname_[position]+" - "+jnumbers[position])
                .setPositiveButton("CHECK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        doCheckIn(personelid);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                })
                .setView(img)
                .create()
                .show();
    }

    /**
     * Appends the id to the query string with check_type=in. It reuses the fragment's queue and
     * progress dialog, so it relies on onCreateView having run.
     */
    public void doCheckIn(String id) {
        String url = "https://api.example/MobilApp/Puantor/puantor_just_check_in_out.php?check_type=in&employee_id=" + id;

        JsonObjectRequest didCheckInObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // Each element of "result" gets its own dialog. A "success" state
                            // shows the localized success text, and any other state is shown
                            // verbatim with a try-again button. Two elements give two stacked
                            // dialogs, and an empty array shows none.
                            JSONArray didCheckInJsonArray = jsonObject.getJSONArray("result");
                            for (int i = 0; i < didCheckInJsonArray.length(); i++) {
                                JSONObject didCheckInJsonObject = didCheckInJsonArray.getJSONObject(i);
                                final String didCheckInState = didCheckInJsonObject.getString("state");

                                AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(getActivity());
                                if (didCheckInState.equals("success")) {
                                    alertDialogBuilder2
                                            .setMessage(getString(R.string.str_success))
                                            .setNegativeButton(getString(R.string.str_OK), null)
                                            .create()
                                            .show();

                                } else {
                                    alertDialogBuilder2
                                            .setMessage(didCheckInState)
                                            .setNegativeButton(getString(R.string.str_tryAgain), null)
                                            .create()
                                            .show();
                                }
                            }
                            // Runs once, after every result dialog has been opened.
                            pd.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();

                            AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder2
                                    .setMessage(getString(R.string.str_error))
                                    .setNegativeButton(getString(R.string.str_tryAgain), null)
                                    .create()
                                    .show();
                            Log.e("JSONException", e.toString());
                            pd.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VolleyError", error.toString());

                        AlertDialog.Builder alertDialogBuilder3 = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder3
                                .setMessage(getString(R.string.str_error))
                                .setNegativeButton(getString(R.string.str_tryAgain), null)
                                .create()
                                .show();
                        pd.dismiss();
                    }
                }
        );
        requestQueue.add(didCheckInObjectRequest);

        // The wait dialog is reused with the checking message. It is shown after queuing for the
        // same ordering reason as in calisanListesi.
        pd.setMessage(getString(R.string.str_checking));
        pd.show();
    }
}
