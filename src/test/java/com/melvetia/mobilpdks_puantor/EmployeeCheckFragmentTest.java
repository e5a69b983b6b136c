/*
 * Robolectric tests for the check screen, run against CompanyServer, which records the checks and
 * notes it receives. Before each test the server starts, the Room table of offline checks is
 * emptied off the main thread, and a signed-in timekeeper with camera permission is stored.
 * Helpers call the barcode callback in place of the camera, type a job number into the search
 * dialog and fill the note dialog. The tests then compare what the server recorded, the employee
 * shown, toasts and stored rows.
 */
package com.melvetia.mobilpdks_puantor;

import static com.melvetia.mobilpdks_puantor.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.android.volley.NetworkDispatcher;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.melvetia.mobilpdks_puantor.Room.Check;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import companyserver.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class EmployeeCheckFragmentTest {
    MainActivity activity;
    EmployeeCheckFragment fragment;

    @Before
    public void startServer() throws Exception {
        CompanyServer.start();
        // Cleared on a worker thread, so rows left by an earlier test don't appear in the offline
        // counts.
        onDb(() -> {
            dao().nukeChecks();
            return null;
        });
        signIn();
    }

    @After
    public void stopServer() {
        CompanyServer.stop();
    }

    private void startApp() {
        activity = start().get();
        fragment = shown(activity, EmployeeCheckFragment.class);
    }

    /** What the camera does on a decoded code: calls the callback the fragment gave dbv_barcode. */
    private void scan(String code) throws Exception {
        // The fragment's callback is read by reflection from the BarcodeView inside dbvScanner. It
        // is called with a QR result holding the code, as a real decode would call it.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(fragment.dbvScanner.getBarcodeView()))
                .barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
    }

    private void type(String jobNumber) {
        fragment.rootView.findViewById(R.id.floEmpSearch).performClick();
        AlertDialog dialog = latestAlert();
        // The search dialog's field has no id, so it is taken as the first EditText in the
        // dialog's view tree.
        all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(jobNumber);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private Map<String, String> nextCheck(int count) {
        // count is 1-based: nextCheck(2) waits for two recorded checks and returns the second.
        await(() -> CompanyServer.checks.size() == count);
        return CompanyServer.checks.get(count - 1);
    }

    @Test
    public void scannedCodeChecksInAndShowsTheEmployee() throws Exception {
        startApp();
        scan("1001");
        Map<String, String> check = nextCheck(1);
        assertEquals("in", check.get("type"));
        assertEquals("101", check.get("employee_id"));
        // With no location fix, the timekeeper's name and surname are sent as the place.
        assertEquals("Hasan Kara", check.get("puantor_name"));
        await(() -> fragment.jobNum.getText().toString().equals("1001"));
        assertEquals("Mehmet Kaya", fragment.nameSurname.getText().toString());
        await(() -> fragment.imgEmp.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) fragment.imgEmp.getDrawable()).getBitmap() != null);
        // Counted once the first check has been answered; later checks must keep the number of
        // network threads at or below this.
        long networkThreads = networkThreads();

        scan("9999");
        // A code the server does not know gives this toast and records no check.
        await(() -> "Çalışan bulunamadı".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, CompanyServer.checks.size());
        assertTrue("each check starts no new threads", networkThreads() <= networkThreads);
    }

    private static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void locationIsSentAsThePlace() throws Exception {
        // Granted before start so that onCreate begins GPS updates at once.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startApp();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.0);
        location.setLongitude(29.5);
        Shadows.shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // lng is set only by the location listener, so this waits for the simulated fix to arrive.
        await(() -> activity.lng != null);
        scan("1003");
        // With a fix, the place is latitude and longitude in Double's text form joined by a comma,
        // and it replaces the name.
        assertEquals("41.0,29.5", nextCheck(1).get("puantor_name"));
    }

    @Test
    public void typedJobNumberChecksAndEmptyEntryIsRefused() throws Exception {
        startApp();
        // An empty entry is refused with a toast and sends nothing.
        type("");
        assertEquals(activity.getString(R.string.str_pleaseFillIn), ShadowToast.getTextOfLatestToast());

        // The spaces around the number are dropped before the lookup, which finds employee 102.
        type(" 1002 ");
        assertEquals("102", nextCheck(1).get("employee_id"));
        await(() -> fragment.nameSurname.getText().toString().equals("Fatma Demir"));
    }

    @Test
    public void chosenCheckOutIsRememberedByTheNextScreen() throws Exception {
        startApp();
        await(() -> fragment.btnEmpNote.isEnabled());
        // rbCikis selects check-out, and menu item 1 then builds a new check screen that must come
        // up with the same choice.
        fragment.rootView.findViewById(R.id.rbCikis).performClick();
        Shadows.shadowOf(activity).clickMenuItem(1);
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != fragment);
        fragment = shown(activity, EmployeeCheckFragment.class);
        assertEquals(R.id.rbCikis, ((RadioGroup) fragment.rootView.findViewById(R.id.rgInOut)).getCheckedRadioButtonId());
        type("1003");
        assertEquals("out", nextCheck(1).get("type"));
    }

    private void note(int employee, String text) {
        // Spinner position 0 is refused as no employee chosen; position 2 is employee 102.
        fragment.btnEmpNote.performClick();
        AlertDialog dialog = latestAlert();
        all(dialog.getWindow().getDecorView(), Spinner.class).get(0).setSelection(employee);
        all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(text);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void noteIsSentForTheChosenEmployee() throws Exception {
        startApp();
        await(() -> fragment.btnEmpNote.isEnabled());
        // An empty note is refused first, even when an employee is chosen.
        note(2, "");
        assertEquals(activity.getString(R.string.str_pleaseFillNote), ShadowToast.getTextOfLatestToast());
        note(0, "Geç kaldı");
        assertEquals(activity.getString(R.string.str_pleaseSelectStaff), ShadowToast.getTextOfLatestToast());

        note(2, "Geç kaldı");
        await(() -> CompanyServer.notes.size() == 1);
        assertEquals("102", CompanyServer.notes.get(0).get("employee_id"));
        assertEquals("Geç kaldı", CompanyServer.notes.get(0).get("note"));
        await(() -> "Not kaydedildi. Çalışan: Fatma Demir.".equals(ShadowToast.getTextOfLatestToast()));

        // A server that answers with one sentence.
        CompanyServer.stop();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(CompanyServer.ssl()));
        server.createContext("/", exchange -> {
            byte[] reply = "Not kaydedildi".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            note(1, "İzinli");
            // The toast must then show that reply with a full stop added.
            await(() -> "Not kaydedildi.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Stopped in finally so the port is free again whether or not the wait succeeded.
            server.stop(0);
        }
    }

    @Test
    public void offlineModeStoresScannedAndTypedChecks() throws Exception {
        // Stored before start, because MainActivity reads offlineMode only in onCreate.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("offlineMode", true).commit();
        startApp();
        scan("1001");
        // The scan is stored as check-in, the default choice; check-out is then picked for the
        // typed number.
        fragment.rootView.findViewById(R.id.rbCikis).performClick();
        type("1002");
        // Both counters reaching 1 shows that both rows were stored.
        await(() -> fragment.tvGiris.getText().toString().equals(activity.getString(R.string.str_checkInCount) + ": 1")
                && fragment.tvCikis.getText().toString().equals(activity.getString(R.string.str_checkOutCount) + ": 1"));
        List<Check> stored = onDb(() -> dao().getAllChecks());
        assertEquals(2, stored.size());
        // The first row is the scan. is_nfc is 0 for a scanned code just as for a typed one, and
        // with no fix the place is the timekeeper's name.
        assertEquals("1001 in 0 Hasan Kara", stored.get(0).nfc_job_id + " " + stored.get(0).check_type + " " + stored.get(0).is_nfc + " " + stored.get(0).check_company_location);
        assertEquals("1002 out 0", stored.get(1).nfc_job_id + " " + stored.get(1).check_type + " " + stored.get(1).is_nfc);
        assertEquals(0, CompanyServer.checks.size());
    }

    @Test
    public void noNetworkWithoutOfflineModeIsToasted() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes isNetworkAvailable false, and the check screen shows a toast
        // as soon as it starts.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        startApp();
        assertEquals(activity.getString(R.string.str_noInternet), ShadowToast.getTextOfLatestToast());
    }
}
