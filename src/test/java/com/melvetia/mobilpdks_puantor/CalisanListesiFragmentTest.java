/*
 * Robolectric tests for the employee list screen, run against a local CompanyServer that records
 * the checks it receives. Before each test the server starts and a signed-in timekeeper is stored.
 * The app opens on the check screen and switches to the list with menu item 2. One test checks in
 * a listed employee through the confirmation dialog. The other stops the server and expects the
 * list to report the failure in an error dialog with no adapter set.
 */
package com.melvetia.mobilpdks_puantor;

import static com.melvetia.mobilpdks_puantor.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import companyserver.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class CalisanListesiFragmentTest {

    @Before
    public void startServer() throws Exception {
        CompanyServer.start();
        signIn();
    }

    @After
    public void stopServer() {
        CompanyServer.stop();
    }

    private CalisanListesiFragment openList() {
        MainActivity activity = start().get();
        // Waits until the check screen's note button is enabled before the menu is used to leave
        // it.
        await(() -> shown(activity, EmployeeCheckFragment.class).btnEmpNote.isEnabled());
        Shadows.shadowOf(activity).clickMenuItem(2);
        return shown(activity, CalisanListesiFragment.class);
    }

    @Test
    public void listedEmployeeIsCheckedIn() {
        CalisanListesiFragment list = openList();
        // The adapter appears only after the server's answer, which here lists 3 employees.
        await(() -> list.lview.getAdapter() != null && list.lview.getAdapter().getCount() == 3);
        ListView lview = list.lview;
        // A ListView creates row views only during layout; without measure and layout, getChildAt
        // returns null.
        lview.measure(0, 0);
        lview.layout(0, 0, 480, 800);
        // Row 1 is the second employee: the name is in tvCalisanIsim and the job number 1002 is in
        // tvCheckStatus.
        assertEquals("Fatma Demir", ((TextView) lview.getChildAt(1).findViewById(R.id.tvCalisanIsim)).getText().toString());
        assertEquals("1002", ((TextView) lview.getChildAt(1).findViewById(R.id.tvCheckStatus)).getText().toString());

        // The click asks for confirmation with the name and job number, and the positive button
        // sends an in check for employee id 102.
        lview.performItemClick(lview.getChildAt(1), 1, 0);
        AlertDialog dialog = latestAlert();
        assertEquals("Fatma Demir - 1002", Shadows.shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        await(() -> CompanyServer.checks.size() == 1);
        Map<String, String> check = CompanyServer.checks.get(0);
        assertEquals("in", check.get("type"));
        assertEquals("102", check.get("employee_id"));
        // A new dialog, not the confirmation itself, must carry the success message.
        await(() -> latestAlert() != dialog && list.getString(R.string.str_success).equals(Shadows.shadowOf(latestAlert()).getMessage().toString()));
    }

    @Test
    public void unreachableServerShowsTheErrorDialogOnTheList() throws Exception {
        MainActivity activity = start().get();
        await(() -> shown(activity, EmployeeCheckFragment.class).btnEmpNote.isEnabled());
        CompanyServer.stop();
        // Left before the answer came.
        Shadows.shadowOf(activity).clickMenuItem(2);
        activity.getSupportFragmentManager().executePendingTransactions();
        Shadows.shadowOf(activity).clickMenuItem(1);
        activity.getSupportFragmentManager().executePendingTransactions();
        // The abandoned list's request gets time to fail while the check screen is shown.
        settle();

        // A fresh list opened with the server still down must show the error dialog itself.
        Shadows.shadowOf(activity).clickMenuItem(2);
        CalisanListesiFragment list = shown(activity, CalisanListesiFragment.class);
        await(() -> Shadows.shadowOf(latestAlert()).getTitle() != null
                && activity.getString(R.string.str_error).equals(Shadows.shadowOf(latestAlert()).getTitle().toString()));
        assertEquals(activity.getString(R.string.str_anErrorOccured), Shadows.shadowOf(latestAlert()).getMessage().toString());
        // No adapter is set when the request has failed.
        assertEquals(null, list.lview.getAdapter());
    }
}
